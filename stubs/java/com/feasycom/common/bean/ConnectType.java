// Stand-in for the unavailable Feasycom Bluetooth SDK (com.feasycom): the kind of link.
package com.feasycom.common.bean;

/**
 * The kind of link a connect opened; this stand-in opens serial (SPP) links only.
 */
public enum ConnectType {
    SPP
}

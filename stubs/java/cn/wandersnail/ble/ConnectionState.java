// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): the states of a connection.
package cn.wandersnail.ble;

/**
 * The states of a connection: CONNECTING until its services are found, then SERVICE_DISCOVERED,
 * DISCONNECTED before, after and on failure.
 */
public enum ConnectionState {
    DISCONNECTED, CONNECTING, SERVICE_DISCOVERED
}

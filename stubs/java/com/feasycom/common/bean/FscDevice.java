// Stand-in for the unavailable Feasycom Bluetooth SDK (com.feasycom): a device found by discovery.
package com.feasycom.common.bean;

/**
 * A device found by discovery: address, name (may be null) and signal strength.
 */
public class FscDevice {
    private final String address;
    private final String name;
    private final int rssi;

    public FscDevice(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return name + " " + address + " " + rssi;
    }
}

// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): a device found by the scan.
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth LE device: its name as advertised (may be null), address, signal strength and
 * connection state.
 */
public class Device {
    final BluetoothDevice originDevice;
    private final String name;
    private final int rssi;
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public Device(BluetoothDevice originDevice, String name, int rssi) {
        this.originDevice = originDevice;
        this.name = name;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return originDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    void setConnectionState(ConnectionState state) {
        connectionState = state;
    }
}

// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): scan events.
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Device;

/**
 * Scan events, all on the main thread. Error codes: 0 no location permission, 1 Bluetooth off,
 * 2 the scanner could not start, 3 no BLUETOOTH_SCAN permission, 4 no BLUETOOTH_CONNECT
 * permission, 5 location services off.
 */
public interface ScanListener {
    void onScanStart();

    void onScanStop();

    /**
     * A device seen by the scan; the same device comes again with each advertisement.
     */
    void onScanResult(Device device, boolean isConnectedBySys);

    void onScanError(int errorCode, String errorMsg);
}

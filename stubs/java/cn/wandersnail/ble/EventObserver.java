// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): connection and request events.
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Connection and request events, all delivered on the main thread. Every method does nothing unless
 * overridden.
 */
public interface EventObserver {
    /**
     * The device's connection state changed; read it with device.getConnectionState().
     */
    default void onConnectionStateChanged(Device device) {
    }

    default void onConnectFailed(Device device, int errorCode) {
    }

    default void onNotificationChanged(Request request, boolean isSuccess) {
    }

    default void onIndicationChanged(Request request, boolean isSuccess) {
    }

    /**
     * A write request finished: every package of value was written.
     */
    default void onCharacteristicWrite(Request request, byte[] value) {
    }

    /**
     * The device notified value on a characteristic.
     */
    default void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
    }

    /**
     * A request failed. failType: 1 not connected, 2 no such characteristic, 3 refused by GATT,
     * 4 GATT error status, 5 timed out. status is the GATT status (6 is GATT_REQUEST_NOT_SUPPORTED,
     * also given when the characteristic is missing) or -1; value is the device.
     */
    default void onRequestFailed(Request request, int failType, int status, Object value) {
    }
}

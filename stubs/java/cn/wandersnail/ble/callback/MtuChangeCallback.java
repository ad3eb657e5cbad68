// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): the result of an MTU request.
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

/**
 * The result of an MTU request, on the main thread.
 */
public interface MtuChangeCallback {
    void onMtuChanged(Request request, int mtu);

    /**
     * The fail type (see EventObserver.onRequestFailed), the GATT status or -1, and the device.
     */
    void onRequestFailed(Request request, int failType, int status, Object value);
}

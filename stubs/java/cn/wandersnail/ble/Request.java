// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): one GATT request.
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;

/**
 * One GATT request: a characteristic write, a notification switch or an MTU change. Made by the
 * builders of RequestBuilderFactory.
 */
public class Request {
    static final int WRITE = 0;
    static final int NOTIFY = 1;
    static final int MTU = 2;

    final int type;
    final UUID service;
    final UUID characteristic;
    final byte[] value;
    final boolean enable;
    final int mtu;
    final String tag;
    final WriteOptions options;
    final MtuChangeCallback callback;

    Request(RequestBuilder b) {
        type = b.type;
        service = b.service;
        characteristic = b.characteristic;
        value = b.value;
        enable = b.enable;
        mtu = b.mtu;
        tag = b.tag;
        options = b.options != null ? b.options : new WriteOptions.Builder().build();
        callback = b.callback;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Queues this request on the connection.
     */
    public void execute(Connection connection) {
        connection.execute(this);
    }
}

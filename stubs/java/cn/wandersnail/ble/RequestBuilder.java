// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): builds a Request.
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;

/**
 * Builds a Request; made by RequestBuilderFactory.
 */
public class RequestBuilder {
    final int type;
    final UUID service;
    final UUID characteristic;
    final byte[] value;
    final boolean enable;
    final int mtu;
    String tag;
    WriteOptions options;
    MtuChangeCallback callback;

    RequestBuilder(int type, UUID service, UUID characteristic, byte[] value, boolean enable, int mtu) {
        this.type = type;
        this.service = service;
        this.characteristic = characteristic;
        this.value = value;
        this.enable = enable;
        this.mtu = mtu;
    }

    /**
     * A tag handed back by Request.getTag, e.g. in EventObserver.onCharacteristicWrite.
     */
    public RequestBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Receives the result of an MTU request instead of the observers.
     */
    public RequestBuilder setCallback(MtuChangeCallback callback) {
        this.callback = callback;
        return this;
    }

    public Request build() {
        return new Request(this);
    }
}

// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): makes request builders.
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Makes the builders of the three kinds of request.
 */
public class RequestBuilderFactory {

    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        return new WriteCharacteristicBuilder(service, characteristic, value);
    }

    /**
     * Switches notifications of the characteristic on or off, locally and in its CCCD descriptor.
     */
    public RequestBuilder getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        return new RequestBuilder(Request.NOTIFY, service, characteristic, null, enable, 0);
    }

    public RequestBuilder getChangeMtuBuilder(int mtu) {
        return new RequestBuilder(Request.MTU, null, null, null, false, mtu);
    }
}

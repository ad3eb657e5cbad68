// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): builds a characteristic write.
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Builds a characteristic write.
 */
public class WriteCharacteristicBuilder extends RequestBuilder {
    WriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        super(Request.WRITE, service, characteristic, value, false, 0);
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions options) {
        this.options = options;
        return this;
    }
}

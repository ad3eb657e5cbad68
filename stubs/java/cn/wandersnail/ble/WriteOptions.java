// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): how a write request is cut and paced.
package cn.wandersnail.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * How a write request goes out: packages of packageSize bytes (0: MTU - 3), a pause after each
 * package and after the request, whether each package waits for its GATT write result, and the
 * GATT write type.
 */
public class WriteOptions {
    final int packageSize;
    final int packageWriteDelayMillis;
    final int requestWriteDelayMillis;
    final boolean waitWriteResult;
    final int writeType;

    private WriteOptions(Builder b) {
        packageSize = b.packageSize;
        packageWriteDelayMillis = b.packageWriteDelayMillis;
        requestWriteDelayMillis = b.requestWriteDelayMillis;
        waitWriteResult = b.waitWriteResult;
        writeType = b.writeType;
    }

    public static class Builder {
        private int packageSize;
        private int packageWriteDelayMillis;
        private int requestWriteDelayMillis;
        private boolean waitWriteResult = true;
        private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

        public Builder setPackageSize(int size) {
            packageSize = size;
            return this;
        }

        public Builder setPackageWriteDelayMillis(int millis) {
            packageWriteDelayMillis = millis;
            return this;
        }

        public Builder setRequestWriteDelayMillis(int millis) {
            requestWriteDelayMillis = millis;
            return this;
        }

        public Builder setWaitWriteResult(boolean wait) {
            waitWriteResult = wait;
            return this;
        }

        public Builder setWriteType(int type) {
            writeType = type;
            return this;
        }

        public WriteOptions build() {
            return new WriteOptions(this);
        }
    }
}

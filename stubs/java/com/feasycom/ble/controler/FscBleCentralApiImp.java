// Stand-in for the unavailable Feasycom Bluetooth SDK (com.feasycom): the LE API is not provided; every call throws.
package com.feasycom.ble.controler;

import java.io.FileInputStream;

/**
 * Not provided: the app uses the serial (SPP) API only, so every call here throws.
 */
public class FscBleCentralApiImp implements FscBleCentralApi {
    private static final FscBleCentralApiImp instance = new FscBleCentralApiImp();

    public static FscBleCentralApi getInstance() {
        return instance;
    }

    @Override
    public void connect(String address, boolean autoConnect) {
        throw new UnsupportedOperationException("Feasycom LE link not provided");
    }

    @Override
    public boolean send(byte[] data) {
        throw new UnsupportedOperationException("Feasycom LE link not provided");
    }

    @Override
    public void sendFile(FileInputStream in) {
        throw new UnsupportedOperationException("Feasycom LE link not provided");
    }

    @Override
    public void stopSend() {
        throw new UnsupportedOperationException("Feasycom LE link not provided");
    }
}

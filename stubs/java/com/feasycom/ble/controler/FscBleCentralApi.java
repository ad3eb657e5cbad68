// Stand-in for the unavailable Feasycom Bluetooth SDK (com.feasycom): the LE API, which the app never selects.
package com.feasycom.ble.controler;

import java.io.FileInputStream;

/**
 * The LE link of the module. The app only reaches it when SPP is switched off, which nothing does.
 */
public interface FscBleCentralApi {
    void connect(String address, boolean autoConnect);

    boolean send(byte[] data);

    void sendFile(FileInputStream in);

    void stopSend();
}

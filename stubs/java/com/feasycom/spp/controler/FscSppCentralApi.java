// Stand-in for the unavailable Feasycom Bluetooth SDK (com.feasycom): the serial (SPP) API.
package com.feasycom.spp.controler;

import java.io.FileInputStream;

/**
 * A classic Bluetooth serial link to one module at a time.
 */
public interface FscSppCentralApi {
    /**
     * Replaces the callbacks that receive every event from now on.
     */
    void setCallbacks(FscSppCentralCallbacksImp callbacks);

    void isShowLog(boolean show);

    void startScan();

    void stopScan();

    /**
     * Connects in the background: sppPeripheralConnected, or sppPeripheralDisconnected on failure.
     */
    void connect(String address);

    void disconnect(String address);

    boolean isConnected();

    boolean send(byte[] data);

    boolean send(String text);

    /**
     * Sends the whole file in packets and closes it.
     */
    void sendFile(FileInputStream in);

    /**
     * Ends any send or sendFile under way.
     */
    void stopSend();

    /**
     * Connects to the module if needed and sends it the firmware image.
     */
    void connectToOTAWithFactory(String address, byte[] image, boolean factory);
}

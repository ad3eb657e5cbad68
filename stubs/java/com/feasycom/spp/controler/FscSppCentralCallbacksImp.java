// Stand-in for the unavailable Feasycom Bluetooth SDK (com.feasycom): the serial API's callbacks.
package com.feasycom.spp.controler;

import android.bluetooth.BluetoothDevice;

import com.feasycom.common.bean.ConnectType;
import com.feasycom.common.bean.FscDevice;

/**
 * The serial API's events; each does nothing unless overridden. packetSend comes on the thread that
 * wrote the packet, all others on the main thread.
 */
public class FscSppCentralCallbacksImp {

    public void sppPeripheralFound(FscDevice device, int rssi) {
    }

    public void sppPeripheralConnected(BluetoothDevice device, ConnectType type) {
    }

    /**
     * The link closed or could not be opened.
     */
    public void sppPeripheralDisconnected(String address) {
    }

    /**
     * A packet was written; text is the bytes in the default charset, hex the same in hex.
     */
    public void packetSend(String address, String text, String hex, byte[] data) {
    }

    /**
     * Bytes arrived, as one read from the link returned them.
     */
    public void packetReceived(String address, String text, String hex, byte[] data) {
    }

    /**
     * Firmware sending: percent from 0 to 100, and the bytes of the image sent so far.
     */
    public void otaProgressUpdate(String address, float percent, int sentBytes) {
    }
}

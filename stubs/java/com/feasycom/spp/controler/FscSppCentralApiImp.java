// Stand-in for the unavailable Feasycom Bluetooth SDK (com.feasycom): discovery and an RFCOMM serial link on android.bluetooth.
package com.feasycom.spp.controler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.feasycom.common.bean.ConnectType;
import com.feasycom.common.bean.FscDevice;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds devices with classic discovery and talks to one over an RFCOMM socket on the serial port
 * profile UUID. A reader thread hands on every read as packetReceived; writes go out in packets of
 * up to 512 bytes. The module's own firmware protocol is not known here, so a firmware update sends
 * the image as it is over the serial link, reporting progress, and then closes the link.
 */
public class FscSppCentralApiImp implements FscSppCentralApi {
    private static final String TAG = "FscSpp";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int PACKET_SIZE = 512;
    private static final FscSppCentralApiImp instance = new FscSppCentralApiImp();
    private static volatile Context context;

    private volatile FscSppCentralCallbacksImp callbacks = new FscSppCentralCallbacksImp();
    private volatile boolean showLog;
    private volatile BluetoothSocket socket;
    private volatile BluetoothSocket connecting;
    private volatile String address;
    private Thread reader;
    private BroadcastReceiver receiver;
    private final Object writeLock = new Object();
    /** stopSend moves this on; a send ends when it changes under it. */
    private final AtomicInteger sendGeneration = new AtomicInteger();

    public static FscSppCentralApi getInstance() {
        return instance;
    }

    /**
     * Takes the application context, which discovery needs.
     */
    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    @Override
    public void setCallbacks(FscSppCentralCallbacksImp callbacks) {
        this.callbacks = callbacks != null ? callbacks : new FscSppCentralCallbacksImp();
    }

    @Override
    public void isShowLog(boolean show) {
        showLog = show;
    }

    @Override
    public synchronized void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || context == null) {
            return;
        }
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    if (device == null) {
                        return;
                    }
                    if (name == null) {
                        try {
                            name = device.getName();
                        } catch (SecurityException ignored) {
                        }
                    }
                    callbacks.sppPeripheralFound(new FscDevice(device.getAddress(), name, rssi), rssi);
                }
            };
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        try {
            adapter.cancelDiscovery();
            adapter.startDiscovery();
        } catch (SecurityException e) {
            Log.w(TAG, "discovery not allowed", e);
        }
    }

    @Override
    public synchronized void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException ignored) {
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void connect(String address) {
        new Thread(() -> open(address)).start();
    }

    @Override
    public void disconnect(String address) {
        BluetoothSocket pending = connecting;
        if (pending != null) {
            closeQuietly(pending);
        }
        BluetoothSocket s = socket;
        if (s != null && (address == null || address.equals(this.address))) {
            closeLink(s);
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null;
    }

    @Override
    public boolean send(byte[] data) {
        return write(new ByteArrayInputStream(data), sendGeneration.get());
    }

    @Override
    public boolean send(String text) {
        return send(text.getBytes());
    }

    @Override
    public void sendFile(FileInputStream in) {
        try {
            write(in, sendGeneration.get());
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    public void stopSend() {
        sendGeneration.incrementAndGet();
    }

    /**
     * Sends the image in packets with otaProgressUpdate after each, then closes the link as the
     * module restarts; the factory flag changes nothing here.
     */
    @Override
    public void connectToOTAWithFactory(String address, byte[] image, boolean factory) {
        new Thread(() -> {
            if (!open(address)) {
                return;
            }
            BluetoothSocket s = socket;
            if (s == null) {
                return;
            }
            int generation = sendGeneration.get();
            synchronized (writeLock) {
                try {
                    OutputStream out = s.getOutputStream();
                    int sent = 0;
                    while (sent < image.length && sendGeneration.get() == generation) {
                        int n = Math.min(PACKET_SIZE, image.length - sent);
                        out.write(image, sent, n);
                        out.flush();
                        sent += n;
                        final float percent = sent * 100f / image.length;
                        final int sentBytes = sent;
                        post(() -> callbacks.otaProgressUpdate(address, percent, sentBytes));
                    }
                } catch (IOException e) {
                    Log.w(TAG, "firmware not sent", e);
                }
            }
            closeLink(s);
        }).start();
    }

    /**
     * Opens the link on the calling thread, unless it is already open to this address. True once
     * open; on failure sppPeripheralDisconnected follows.
     */
    private boolean open(String address) {
        if (socket != null && address.equals(this.address)) {
            return true;
        }
        BluetoothSocket s = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            connecting = s;
            s.connect();
            InputStream in = s.getInputStream();
            BluetoothSocket opened = s;
            synchronized (this) {
                connecting = null;
                socket = s;
                this.address = address;
                reader = new Thread(() -> read(opened, in, address));
                reader.start();
            }
            post(() -> callbacks.sppPeripheralConnected(device, ConnectType.SPP));
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "connect to " + address + " failed", e);
            connecting = null;
            if (s != null) {
                closeQuietly(s);
            }
            post(() -> callbacks.sppPeripheralDisconnected(address));
            return false;
        }
    }

    private void read(BluetoothSocket s, InputStream in, String address) {
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                byte[] data = Arrays.copyOf(buffer, n);
                String text = new String(data);
                if (showLog) {
                    Log.d(TAG, "received " + text);
                }
                post(() -> callbacks.packetReceived(address, text, hex(data), data));
            }
        } catch (IOException ignored) {
        }
        closeLink(s);
    }

    /**
     * Writes everything the stream holds in packets, each reported by packetSend, until stopSend.
     */
    private boolean write(InputStream in, int generation) {
        synchronized (writeLock) {
            BluetoothSocket s = socket;
            String to = address;
            if (s == null) {
                return false;
            }
            byte[] buffer = new byte[PACKET_SIZE];
            try {
                OutputStream out = s.getOutputStream();
                int n;
                while (sendGeneration.get() == generation && (n = in.read(buffer)) != -1) {
                    byte[] data = Arrays.copyOf(buffer, n);
                    out.write(data);
                    out.flush();
                    String text = new String(data);
                    if (showLog) {
                        Log.d(TAG, "sent " + text);
                    }
                    callbacks.packetSend(to, text, hex(data), data);
                }
                return sendGeneration.get() == generation;
            } catch (IOException e) {
                closeLink(s);
                return false;
            }
        }
    }

    /**
     * Closes the link once, whoever notices first, and reports sppPeripheralDisconnected.
     */
    private void closeLink(BluetoothSocket s) {
        Thread r;
        String closed;
        synchronized (this) {
            if (s == null || s != socket) {
                return;
            }
            socket = null;
            closed = address;
            r = reader;
            reader = null;
        }
        closeQuietly(s);
        if (r != null && r != Thread.currentThread()) {
            r.interrupt();
        }
        post(() -> callbacks.sppPeripheralDisconnected(closed));
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): one GATT link with its serial request queue.
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A GATT link to one device. It connects, finds the services, and then runs the queued requests one
 * at a time on the main thread: each write is cut into packages that wait for their GATT write result,
 * a notification switch waits for its CCCD write, an MTU change for onMtuChanged. Every GATT event is
 * handled on the main thread.
 */
public class Connection {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int FAIL_NOT_CONNECTED = 1;
    static final int FAIL_NO_CHARACTERISTIC = 2;
    static final int FAIL_REFUSED = 3;
    static final int FAIL_STATUS = 4;
    static final int FAIL_TIMEOUT = 5;
    /** onConnectFailed codes: no services within the connect timeout, link failed, no permission. */
    static final int CONNECT_FAIL_TIMEOUT = 1;
    static final int CONNECT_FAIL_LOST = 2;
    static final int CONNECT_FAIL_PERMISSION = 3;

    private final EasyBLE easyBLE;
    private final Context context;
    private final Device device;
    private final ConnectionConfiguration configuration;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConcurrentLinkedQueue<Request> queue = new ConcurrentLinkedQueue<>();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback extraCallback;
    private volatile int mtu = 23;
    /** The running request and how many of its bytes went out; main thread only. */
    private Request current;
    private int offset;
    private boolean released;

    Connection(EasyBLE easyBLE, Context context, Device device, ConnectionConfiguration configuration) {
        this.easyBLE = easyBLE;
        this.context = context;
        this.device = device;
        this.configuration = configuration;
        connect();
    }

    /**
     * Queues the request; it runs when those before it have finished.
     */
    public void execute(Request request) {
        queue.add(request);
        main.post(runNext);
    }

    /**
     * Drops the requests that have not started.
     */
    public void clearRequestQueue() {
        queue.clear();
    }

    /**
     * Closes the link and connects again.
     */
    public void reconnect() {
        main.post(() -> {
            released = false;
            closeGatt();
            dropRequests();
            connect();
        });
    }

    public int getMtu() {
        return mtu;
    }

    public boolean hasProperty(UUID service, UUID characteristic, int property) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        return c != null && (c.getProperties() & property) != 0;
    }

    /**
     * Another callback that sees every GATT event first, on the thread GATT calls it.
     */
    public void setBluetoothGattCallback(BluetoothGattCallback callback) {
        extraCallback = callback;
    }

    /**
     * Closes the link at the user's wish, ending in DISCONNECTED.
     */
    void disconnect() {
        main.post(() -> {
            released = true;
            closeGatt();
            dropRequests();
            if (device.getConnectionState() != ConnectionState.DISCONNECTED) {
                setState(ConnectionState.DISCONNECTED);
            }
        });
    }

    /**
     * Closes the link quietly, when a new connection to the device replaces this one.
     */
    void release() {
        main.post(() -> {
            released = true;
            closeGatt();
            dropRequests();
        });
    }

    private void connect() {
        mtu = 23;
        setState(ConnectionState.CONNECTING);
        main.postDelayed(connectTimeout, configuration.connectTimeoutMillis);
        try {
            gatt = device.originDevice.connectGatt(context, configuration.useAutoConnect, gattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            main.post(() -> connectFailed(CONNECT_FAIL_PERMISSION));
        }
    }

    private final Runnable connectTimeout = this::onConnectTimeout;

    private void onConnectTimeout() {
        if (device.getConnectionState() == ConnectionState.CONNECTING) {
            connectFailed(CONNECT_FAIL_TIMEOUT);
        }
    }

    private void connectFailed(int code) {
        closeGatt();
        dropRequests();
        setState(ConnectionState.DISCONNECTED);
        easyBLE.dispatch(o -> o.onConnectFailed(device, code));
    }

    private void setState(ConnectionState state) {
        device.setConnectionState(state);
        easyBLE.dispatch(o -> o.onConnectionStateChanged(device));
    }

    private void closeGatt() {
        main.removeCallbacks(connectTimeout);
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (SecurityException ignored) {
            }
        }
    }

    private void dropRequests() {
        queue.clear();
        current = null;
        main.removeCallbacks(requestTimeout);
        main.removeCallbacks(nextPackage);
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        BluetoothGatt g = gatt;
        BluetoothGattService s = g == null ? null : g.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    // ---- GATT events, handed to the main thread ----

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback extra = extraCallback;
            if (extra != null) extra.onConnectionStateChange(g, status, newState);
            main.post(() -> onLinkChanged(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCallback extra = extraCallback;
            if (extra != null) extra.onServicesDiscovered(g, status);
            main.post(() -> onServices(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            BluetoothGattCallback extra = extraCallback;
            if (extra != null) extra.onCharacteristicWrite(g, c, status);
            main.post(() -> onWritten(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCallback extra = extraCallback;
            if (extra != null) extra.onDescriptorWrite(g, d, status);
            main.post(() -> onCccdWritten(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            BluetoothGattCallback extra = extraCallback;
            if (extra != null) extra.onMtuChanged(g, newMtu, status);
            main.post(() -> onMtu(g, newMtu, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            BluetoothGattCallback extra = extraCallback;
            if (extra != null) extra.onCharacteristicChanged(g, c, value);
            notified(g, c, value.clone());
        }

        /** Before Android 13 the value comes in the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            BluetoothGattCallback extra = extraCallback;
            if (extra != null) extra.onCharacteristicChanged(g, c);
            notified(g, c, c.getValue().clone());
        }
    };

    private void notified(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        UUID service = c.getService().getUuid();
        main.post(() -> {
            if (g == gatt) {
                easyBLE.dispatch(o -> o.onCharacteristicChanged(device, service, c.getUuid(), value));
            }
        });
    }

    private void onLinkChanged(BluetoothGatt g, int status, int newState) {
        if (g != gatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!g.discoverServices()) {
                connectFailed(CONNECT_FAIL_LOST);
            }
        } else if (device.getConnectionState() == ConnectionState.SERVICE_DISCOVERED) {
            closeGatt();
            dropRequests();
            setState(ConnectionState.DISCONNECTED);
            if (configuration.autoReconnect && !released) {
                connect();
            }
        } else {
            connectFailed(CONNECT_FAIL_LOST);
        }
    }

    private void onServices(BluetoothGatt g, int status) {
        if (g != gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed(CONNECT_FAIL_LOST);
            return;
        }
        main.removeCallbacks(connectTimeout);
        setState(ConnectionState.SERVICE_DISCOVERED);
        runNext.run();
    }

    private void onWritten(BluetoothGatt g, int status) {
        Request r = current;
        if (g != gatt || r == null || r.type != Request.WRITE || !r.options.waitWriteResult) {
            return;
        }
        main.removeCallbacks(requestTimeout);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failed(r, FAIL_STATUS, status);
        } else {
            main.postDelayed(nextPackage, r.options.packageWriteDelayMillis);
        }
    }

    private void onCccdWritten(BluetoothGatt g, int status) {
        Request r = current;
        if (g != gatt || r == null || r.type != Request.NOTIFY) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failed(r, FAIL_STATUS, status);
            return;
        }
        done(0);
        easyBLE.dispatch(o -> o.onNotificationChanged(r, true));
    }

    private void onMtu(BluetoothGatt g, int newMtu, int status) {
        if (g != gatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mtu = newMtu;
        }
        Request r = current;
        if (r == null || r.type != Request.MTU) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failed(r, FAIL_STATUS, status);
            return;
        }
        done(0);
        if (r.callback != null) {
            r.callback.onMtuChanged(r, newMtu);
        }
    }

    // ---- the request queue, main thread only ----

    private final Runnable runNext = () -> {
        while (current == null && !queue.isEmpty()) {
            Request r = queue.poll();
            if (r == null) {
                return;
            }
            current = r;
            offset = 0;
            int fail;
            try {
                fail = start(r);
            } catch (SecurityException e) {
                fail = FAIL_REFUSED;
            }
            if (fail != 0) {
                failed(r, fail, fail == FAIL_NO_CHARACTERISTIC ? BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED : -1);
            }
        }
    };

    /**
     * Starts the request; 0, or why it could not start.
     */
    private int start(Request r) {
        BluetoothGatt g = gatt;
        if (g == null || device.getConnectionState() != ConnectionState.SERVICE_DISCOVERED) {
            return FAIL_NOT_CONNECTED;
        }
        armTimeout();
        if (r.type == Request.MTU) {
            return g.requestMtu(r.mtu) ? 0 : FAIL_REFUSED;
        }
        BluetoothGattCharacteristic c = characteristic(r.service, r.characteristic);
        if (c == null) {
            return FAIL_NO_CHARACTERISTIC;
        }
        if (r.type == Request.NOTIFY) {
            BluetoothGattDescriptor d = c.getDescriptor(CCCD);
            if (d == null || !g.setCharacteristicNotification(c, r.enable)) {
                return FAIL_REFUSED;
            }
            d.setValue(r.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(d) ? 0 : FAIL_REFUSED;
        }
        return writePackage(g, c) ? 0 : FAIL_REFUSED;
    }

    /**
     * Writes the next package with the legacy setValue + writeCharacteristic, so that the
     * characteristic holds the package when onCharacteristicWrite comes.
     */
    private boolean writePackage(BluetoothGatt g, BluetoothGattCharacteristic c) {
        Request r = current;
        int size = r.options.packageSize > 0 ? r.options.packageSize : mtu - 3;
        byte[] pkg = Arrays.copyOfRange(r.value, offset, Math.min(r.value.length, offset + size));
        offset += pkg.length;
        c.setValue(pkg);
        c.setWriteType(r.options.writeType);
        if (!g.writeCharacteristic(c)) {
            return false;
        }
        armTimeout();
        if (!r.options.waitWriteResult) {
            main.postDelayed(nextPackage, r.options.packageWriteDelayMillis);
        }
        return true;
    }

    private final Runnable nextPackage = new Runnable() {
        @Override
        public void run() {
            Request r = current;
            BluetoothGatt g = gatt;
            if (r == null || g == null) {
                return;
            }
            if (offset >= r.value.length) {
                done(r.options.requestWriteDelayMillis);
                easyBLE.dispatch(o -> o.onCharacteristicWrite(r, r.value));
                return;
            }
            BluetoothGattCharacteristic c = characteristic(r.service, r.characteristic);
            boolean ok;
            try {
                ok = c != null && writePackage(g, c);
            } catch (SecurityException e) {
                ok = false;
            }
            if (!ok) {
                failed(r, FAIL_REFUSED, -1);
            }
        }
    };

    private final Runnable requestTimeout = () -> {
        Request r = current;
        if (r != null) {
            failed(r, FAIL_TIMEOUT, -1);
        }
    };

    private void armTimeout() {
        main.removeCallbacks(requestTimeout);
        main.postDelayed(requestTimeout, configuration.requestTimeoutMillis);
    }

    /**
     * Ends the running request and starts the next one after the pause.
     */
    private void done(int pauseMillis) {
        current = null;
        main.removeCallbacks(requestTimeout);
        main.removeCallbacks(nextPackage);
        main.postDelayed(runNext, pauseMillis);
    }

    private void failed(Request r, int failType, int status) {
        done(0);
        if (r.callback != null) {
            r.callback.onRequestFailed(r, failType, status, device);
        } else {
            easyBLE.dispatch(o -> o.onRequestFailed(r, failType, status, device));
        }
    }
}

// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): LE scan, connections and event dispatch on android.bluetooth.
package cn.wandersnail.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.util.ToastUtils;

/**
 * The entry point: scans for LE devices with BluetoothLeScanner, keeps one Connection per device
 * address and hands every event to the observers and scan listeners on the main thread. Usable once
 * initialize has been given the application.
 */
public class EasyBLE {
    private static final EasyBLE instance = new EasyBLE();
    private static final String[] SCAN_ERRORS = {"location permission missing", "Bluetooth is off",
            "scanner unavailable", "BLUETOOTH_SCAN permission missing", "BLUETOOTH_CONNECT permission missing",
            "location services off"};

    private volatile Context context;
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private BluetoothLeScanner scanner;

    public static EasyBLE getInstance() {
        return instance;
    }

    /**
     * Takes the application, which connections and toasts use.
     */
    public void initialize(Application application) {
        context = application;
        ToastUtils.init(application);
    }

    public boolean isInitialized() {
        return context != null;
    }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void addScanListener(ScanListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    /**
     * Starts an LE scan, or reports on onScanError why it cannot (see ScanListener).
     */
    public synchronized void startScan() {
        if (scanner != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        int error = -1;
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            error = 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_SCAN)) {
            error = 3;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_CONNECT)) {
            error = 4;
        } else if (adapter == null || !adapter.isEnabled()) {
            error = 1;
        } else if (!locationEnabled()) {
            error = 5;
        } else if (leScanner == null) {
            error = 2;
        }
        if (error < 0) {
            try {
                leScanner.startScan(scanCallback);
                scanner = leScanner;
            } catch (SecurityException e) {
                error = 2;
            }
        }
        final int code = error;
        for (ScanListener l : scanListeners) {
            runOnMain(() -> {
                if (code < 0) {
                    l.onScanStart();
                } else {
                    l.onScanError(code, SCAN_ERRORS[code]);
                }
            });
        }
    }

    public void stopScan() {
        if (stop()) {
            for (ScanListener l : scanListeners) {
                runOnMain(l::onScanStop);
            }
        }
    }

    /**
     * Stops the scan without onScanStop.
     */
    public void stopScanQuietly() {
        stop();
    }

    /**
     * Connects to the device, replacing any earlier connection to it.
     */
    public Connection connect(Device device, ConnectionConfiguration configuration) {
        Connection old = connections.remove(device.getAddress());
        if (old != null) {
            old.release();
        }
        Connection connection = new Connection(this, context, device,
                configuration != null ? configuration : new ConnectionConfiguration());
        connections.put(device.getAddress(), connection);
        return connection;
    }

    public Connection getConnection(Device device) {
        return connections.get(device.getAddress());
    }

    /**
     * Closes the connection to the device; observers then see DISCONNECTED.
     */
    public void disconnectConnection(Device device) {
        Connection connection = connections.remove(device.getAddress());
        if (connection != null) {
            connection.disconnect();
        }
    }

    interface Call {
        void on(EventObserver observer);
    }

    /**
     * Calls every observer on the main thread.
     */
    void dispatch(Call call) {
        runOnMain(() -> {
            for (EventObserver o : observers) {
                call.on(o);
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private synchronized boolean stop() {
        BluetoothLeScanner s = scanner;
        scanner = null;
        if (s == null) {
            return false;
        }
        try {
            s.stopScan(scanCallback);
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            String name = record == null ? null : record.getDeviceName();
            if (name == null) {
                try {
                    name = result.getDevice().getName();
                } catch (SecurityException ignored) {
                }
            }
            Device device = new Device(result.getDevice(), name, result.getRssi());
            for (ScanListener l : scanListeners) {
                runOnMain(() -> l.onScanResult(device, false));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (EasyBLE.this) {
                scanner = null;
            }
            for (ScanListener l : scanListeners) {
                runOnMain(() -> l.onScanError(2, "scan failed: " + errorCode));
            }
        }
    };
}

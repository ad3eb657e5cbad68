/*
 * Drives NewConnectActivity under Robolectric through three links: Wi-Fi, where NettyClient dials
 * EngraverStandIn or a plain ServerSocket, and two Bluetooth modes picked by the BLEMode
 * preference. One Bluetooth mode uses an LE scan with GATT shadows, the other classic discovery
 * broadcasts with an RFCOMM socket shadow. open() stores the screen in the shared activity field
 * that shown, click and rows read, so each test calls it before using them. Link state lives in
 * static singletons and Constants, which setUp and tearDown reset between tests. click and found
 * idle the main looper so posted UI work has run before the assertions.
 */
package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.UUID;

import cn.wandersnail.ble.Device;
import com.feasycom.spp.controler.FscSppCentralApiImp;
import engraver.EngraverStandIn;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.netty.NettyClient;

/**
 * The connect screen: link type, Wi-Fi to the engraver stand-in on TCP 8080, and the two
 * Bluetooth modes over Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
    /**
     * Service UUID of the GATT service given to the scanned device in mode 1; mode 2 reuses it as
     * the RFCOMM service record to reach the socket shadow.
     */
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Writable characteristic placed under UART, so the GATT shadow has somewhere to record the
     * bytes the app writes.
     */
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * A fresh directory for each test, used as EngraverStandIn's file root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadowed default adapter; bluetoothReady switches it on and device() makes
     * remote devices from it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Replaced on each open(); every view helper reads whichever screen was opened last.
     */
    private NewConnectActivity activity;

    @Before
    public void setUp() {
        // Clears the Bluetooth connected flag so a link left by an earlier test does not make the
        // screen start as connected.
        BluetoothService.getInstance(null).isConnect = false;
    }

    @After
    public void tearDown() {
        // Every link type is dropped, whichever one the test used; the Feasycom disconnect runs
        // only when that service reports a connection.
        NettyClient.getInstance(null).handleDisconnect();
        if (BluetoothFeasyService.getInstance().getConnectStatus()) {
            BluetoothFeasyService.getInstance().disConnect();
        }
        FscSppCentralApiImp.getInstance().stopScan();
        // The reconnect count is set to -1 before disConnect is called, so the disconnect runs
        // with that count in place.
        BluetoothService.getInstance(NewConnectActivity.mMainHandler).setReConnectCounts(-1);
        BluetoothService.getInstance(NewConnectActivity.mMainHandler).disConnect();
        // Runs the main-looper work the disconnects posted while this test still owns the looper.
        idle();
    }

    /** The Bluetooth button takes the module type from the BLEMode setting. */
    @Test
    public void linkTypeFollowsSetting() {
        // Across this test, ESP32 gives CONNECT_MODE 1, Feasycom gives 2 and Wi-Fi gives 0.
        PrefUtil.getInstance().put("BLEMode", "ESP32");
        Constants.IS_WIFI = false;
        // IS_WIFI is false at open, so the Bluetooth layout shows before any tap.
        ActivityController<NewConnectActivity> controller = open();
        assertEquals(1, Constants.CONNECT_MODE);
        assertTrue(shown(R.id.ble_mode_layout) && !shown(R.id.wifi_mode_layout));

        click(R.id.wifiMode);
        assertTrue(Constants.IS_WIFI);
        assertEquals(0, Constants.CONNECT_MODE);
        assertTrue(shown(R.id.wifi_mode_layout) && !shown(R.id.ble_mode_layout));
        assertTrue(activity.findViewById(R.id.wifiMode).isSelected());

        // The setting changes while the screen is open; a pause/resume cycle runs before the
        // Bluetooth tap, and the tap then yields mode 2.
        PrefUtil.getInstance().put("BLEMode", "Feasycom");
        controller.pause().resume();
        click(R.id.bleMode);
        assertFalse(Constants.IS_WIFI);
        assertEquals(2, Constants.CONNECT_MODE);
        // Only the Feasycom layout is asserted to show ble_search here.
        assertTrue(shown(R.id.ble_mode_layout) && shown(R.id.ble_search) && !shown(R.id.wifi_mode_layout));
    }

    /** Wi-Fi connect to the typed address on 8080, mode change refused, disconnect. */
    @Test
    public void wifiConnectAndDisconnect() throws Exception {
        // Port 8080 is where the screen dials the typed address.
        try (EngraverStandIn engraver = new EngraverStandIn(8080, 0, tmp.getRoot())) {
            Constants.IS_WIFI = true;
            open();
            assertTrue(shown(R.id.connect_btn));
            ((EditText) activity.findViewById(R.id.connect_ip)).setText("127.0.0.1");
            click(R.id.connect_btn);
            // The connect completes on a network thread, so the test polls for the connected
            // layout.
            waitFor(() -> shown(R.id.wifi_mode_layout_connect));
            assertEquals(activity.getString(R.string.connectSuccess), ShadowToast.getTextOfLatestToast());
            assertEquals("127.0.0.1", PrefUtil.getInstance().get("ipAddress", ""));
            // The address field stays locked while connected and unlocks again after the
            // disconnect.
            assertFalse(activity.findViewById(R.id.connect_ip).isEnabled());
            assertTrue(NettyClient.getInstance(null).getConnectStatus());

            // Switching to Bluetooth while linked is refused: the mode stays 0 and the toast text
            // below appears.
            click(R.id.bleMode);
            assertEquals(0, Constants.CONNECT_MODE);
            assertEquals("请先断开连接", ShadowToast.getTextOfLatestToast());

            // Job state is seeded so that the disconnect can be seen resetting it: currentFiles to
            // "", engravingName to "UNKNOW", currentProgress to "0" and isgettingFiles to false.
            PrefUtil.getInstance().put("currentFiles", "a.nc#$");
            PrefUtil.getInstance().put("engravingName", "a.nc");
            PrefUtil.getInstance().put("isgettingFiles", true);
            click(R.id.disconnect_btn);
            waitFor(() -> shown(R.id.connect_btn));
            assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
            assertFalse(NettyClient.getInstance(null).getConnectStatus());
            // The default "x" tells a value cleared to "" apart from one that was removed.
            assertEquals("", PrefUtil.getInstance().get("currentFiles", "x"));
            assertEquals("UNKNOW", PrefUtil.getInstance().get("engravingName", ""));
            assertEquals("0", PrefUtil.getInstance().get("currentProgress", ""));
            assertFalse(PrefUtil.getInstance().get("isgettingFiles", true));
            assertTrue(activity.findViewById(R.id.connect_ip).isEnabled());
        }
    }

    /** A screen opened again is the one told when the engraver drops the link. */
    @Test
    public void reopenedScreenSeesLinkDrop() throws Exception {
        // The first screen is destroyed before any link exists, so the second one has to find the
        // live link by itself.
        Constants.IS_WIFI = true;
        open().pause().stop().destroy();
        // Port 0 lets the system pick a free port; holding the raw socket lets the test cut the
        // link from the engraver side.
        try (ServerSocket engraver = new ServerSocket(0)) {
            NettyClient.getInstance(null).connect("127.0.0.1", engraver.getLocalPort());
            // accept blocks until the Netty client has dialled in.
            Socket link = engraver.accept();
            waitFor(() -> NettyClient.getInstance(null).getConnectStatus());
            open();
            assertTrue(shown(R.id.wifi_mode_layout_connect));
            // Closing the engraver side drops the link; the connect button coming back shows the
            // reopened screen heard about it.
            link.close();
            waitFor(() -> shown(R.id.connect_btn));
        }
    }

    /** Mode 1: scan (first refused without permission), connect by tap, ping, disconnect. */
    @Test
    public void easyBleScanConnectPingDisconnect() {
        PrefUtil.getInstance().put("BLEMode", "ESP32");
        Constants.IS_WIFI = false;
        open();
        // Without permissions the scan is refused with ScanError1 and fine location is requested.
        click(R.id.ble_search);
        assertEquals(activity.getString(R.string.ScanError1), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        bluetoothReady();
        click(R.id.ble_search);
        // The screen's LE scan callback is taken from the scanner shadow and fed results directly.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice other = device("00:00:00:00:00:01", "Speaker");
        BluetoothDevice far = device("00:00:00:00:00:02", "MKS_BLE");
        BluetoothDevice near = device("00:00:00:00:00:03", "MKS_BLE");
        // Speaker -30, far -70, near -50, far again -40; the expected rows put both MKS_BLE
        // devices above the stronger Speaker and near above far, so far's second report at -40
        // adds no row and does not move it up.
        for (ScanResult r : new ScanResult[]{new ScanResult(other, null, -30, 0), new ScanResult(far, null, -70, 0),
                new ScanResult(near, null, -50, 0), new ScanResult(far, null, -40, 0)}) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
        idle();
        assertEquals("[MKS_BLE, MKS_BLE, Speaker]", rows());
        ListView list = activity.findViewById(R.id.new_devices);
        assertEquals(near.getAddress(), ((Device) list.getAdapter().getItem(0)).getAddress());
        assertTrue(shown(R.id.new_devices));

        // Tapping row 0 (near) opens a GATT connection, which the device shadow records.
        list.performItemClick(null, 0, 0);
        assertFalse(Constants.IS_WIFI);
        BluetoothGatt gatt = shadowOf(near).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service becomes discoverable before the connection change, so the discovery that
        // follows can find it.
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(near).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertTrue(shown(R.id.ble_disconnect) && !shown(R.id.ble_search));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connectSuccess)));

        // Whatever was last written before the tap, or null when nothing was, is not "?", so the
        // "?" seen afterwards comes from ble_connect.
        assertNotEquals("?", written(gatt));
        assertTrue(shown(R.id.ble_connect));
        click(R.id.ble_connect);
        assertEquals("?", written(gatt));

        click(R.id.ble_disconnect);
        assertTrue(shown(R.id.ble_search) && !shown(R.id.ble_disconnect));
        assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        // The disconnect opens no new GATT; the device still has exactly one.
        assertEquals(1, shadowOf(near).getBluetoothGatts().size());
        assertFalse(BluetoothService.getInstance(null).getConnectStatus());
    }

    /**
     * Mode 2: the connect starts the foreground service, which posts its
     * notification, and the disconnect stops it.
     */
    @Test
    public void sppScanConnectDisconnect() throws Exception {
        PrefUtil.getInstance().put("BLEMode", "Feasycom");
        Constants.IS_WIFI = false;
        open();
        bluetoothReady();
        click(R.id.ble_search);
        // Mode 2 starts classic discovery instead of an LE scan.
        assertTrue(adapter.isDiscovering());
        // Laser -60, an unnamed device -50, Laser again -40, MKS_BLE -70; the expected rows drop
        // the unnamed device, list Laser once, and put MKS_BLE first despite the weakest signal.
        found(device("00:00:00:00:00:04", "Laser"), -60);
        found(device("00:00:00:00:00:05", null), -50);
        found(device("00:00:00:00:00:04", "Laser"), -40);
        found(device("00:00:00:00:00:06", "MKS_BLE"), -70);
        assertEquals("[MKS_BLE, Laser]", rows());

        ListView list = activity.findViewById(R.id.new_devices);
        list.performItemClick(null, 0, 0);
        // Robolectric only records started services, so the test builds the service from the
        // captured intent and creates it itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BluetoothFeasyService.class.getName(), started.getComponent().getClassName());
        BluetoothFeasyService service = Robolectric.buildService(BluetoothFeasyService.class, started).create().get();
        assertEquals("Bluetooth Service", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> shown(R.id.ble_disconnect));
        assertEquals(activity.getString(R.string.connectSuccess), ShadowToast.getTextOfLatestToast());
        // The writes are read from the sink of the RFCOMM socket for ...:06, the MKS_BLE device in
        // row 0 that was tapped.
        BluetoothSocket socket = adapter.getRemoteDevice("00:00:00:00:00:06").createRfcommSocketToServiceRecord(UART);
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Writes arrive from another thread; the first three bytes must be "$I\n".
        waitFor(() -> sink.available() >= 3);
        byte[] first = new byte[3];
        assertEquals(3, sink.read(first));
        assertArrayEquals("$I\n".getBytes(), first);

        // With status polling held (its looper clock stands still), the ping is the only "?".
        BluetoothFeasyService.getInstance().setGetStatus(false);
        // The pause lets writes already in flight land, and skip drains them so that the next byte
        // read comes from the tap.
        Thread.sleep(300);
        sink.skip(sink.available());
        activity.findViewById(R.id.ble_connect).performClick();
        // Polls for up to 5 s in 10 ms steps until a byte arrives.
        for (long end = System.currentTimeMillis() + 5000; sink.available() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // -1 stands for no byte at all, so a silent link fails as -1 against '?'.
        assertEquals('?', sink.available() > 0 ? sink.read() : -1);

        click(R.id.ble_disconnect);
        waitFor(() -> shown(R.id.ble_search));
        assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothFeasyService.getInstance().getConnectStatus());
        // The disconnect also stopped the foreground service.
        assertEquals(BluetoothFeasyService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    private ActivityController<NewConnectActivity> open() {
        // setup() runs create, start, resume and makes the screen visible.
        ActivityController<NewConnectActivity> controller = Robolectric.buildActivity(NewConnectActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    /** Permissions granted, Bluetooth and location on. */
    private void bluetoothReady() {
        // Scanning needs all three permissions, an adapter in STATE_ON and GPS enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Classic discovery reports the device. */
    private void found(BluetoothDevice device, int rssi) {
        // EXTRA_RSSI is put as a short, the type the platform uses for this extra.
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so it is idled before the list is read.
        idle();
    }

    /** The names the device list shows, in order. */
    private String rows() {
        ListView list = activity.findViewById(R.id.new_devices);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, so the names can be read even when
            // the list has no layout.
            View row = list.getAdapter().getView(i, null, list);
            names.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.name)).getText());
        }
        return "[" + names + "]";
    }

    private static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Returns null when nothing was written, which assertNotEquals treats as different from
        // "?".
        return bytes == null ? null : new String(bytes);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // idleFor moves the clock forward 100 ms, so work delayed up to that point also runs, not
        // just work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

/*
 * Exercises the BluetoothService singleton over BLE, with Robolectric's GATT shadows standing in
 * for the engraver. connect() gives the shadow GATT a UART service with a write characteristic and
 * a notify characteristic. It then simulates the link coming up and waits for code 6. Incoming
 * text is delivered by calling the GATT callback's onCharacteristicChanged directly, and outgoing
 * data is checked through the shadow's latest written bytes. The main looper is advanced by hand,
 * so each step idles it before asserting. Handler messages are copied into a list whose codes the
 * tests check: 6 connected, 5 status, 4 file entry, and 20 and 22 for a file upload.
 */
package evbenor.com.mkslaser.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.wandersnail.ble.Device;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Utils.PrefUtil;

/**
 * BluetoothService over the EasyBLE stand-in, with Robolectric's GATT shadows as the engraver.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * The UART service that is offered to the service for discovery.
     */
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The characteristic the service writes commands and file data to.
     */
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The characteristic whose changes carry the engraver's replies.
     */
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds copies rather than the dispatched Message objects, which the Looper recycles once
     * handled.
     */
    private final List<Message> messages = new ArrayList<>();
    private BluetoothService service;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    @Before
    public void connect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Constants.currentLaserInfo = new LaserInfo();
        service = BluetoothService.getInstance(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        service.setReConnectCounts(0);
        service.connect(new Device(device, "MKS_BLE", -40));
        service.setGetStatus(false);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT in the shadow list is the one opened by the connect call just made.
        gatt = gatts.get(gatts.size() - 1);

        BluetoothGattService uart = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The notify characteristic carries a CCCD so that enabling notifications has a descriptor
        // to write.
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(uart);
        // Without this the shadow would refuse notification setup on the characteristic.
        shadowOf(gatt).allowCharacteristicNotification(notify);

        // Code 6 is absent until the simulated connection change, which proves it comes from that
        // change.
        assertFalse(codes().contains(6));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the callbacks and the posted handler messages for up to 100 ms of looper time.
        idle();
        assertTrue(codes().contains(6));
        assertTrue(service.getConnectStatus());
    }

    @Test
    public void writesCommandsAndReadsReplies() {
        service.writeData("M5\n");
        idle();
        // writeData sends the text as raw bytes on the write characteristic once the looper has
        // run.
        assertArrayEquals("M5\n".getBytes(), written());

        receive("<Idle|MPos:1.000,2.000,0.000|FS:0,0|WCO:0,0,0>\r\n");
        assertTrue(codes().contains(5));
        assertEquals("IDLE", Constants.currentLaserInfo.getStatus());
        assertEquals("1.000", Constants.currentLaserInfo.getxPos());

        receive("<Alarm|MPos:0.000,0.000,0.000|FS:0,0>\r\n");
        // The service answers an Alarm report on its own by writing $X\n.
        assertArrayEquals("$X\n".getBytes(), written());

        // Setting this preference makes the service treat incoming FILE lines as a listing.
        PrefUtil.getInstance().put("isgettingFiles", true);
        messages.clear();
        receive("[FILE:/a.nc|SIZE:1.2 KB]\r\n");
        receive("[FILE:/b.txt|SIZE:3 B]\r\n[SD Free:1.2 MB]\r\n");
        // Each of the two chunks holds one FILE entry, and there are two code-4 messages across
        // them.
        assertEquals(2, codes().stream().filter(c -> c == 4).count());
        // The stored list ends up as a.nc#$, so b.txt from the second chunk is not in it.
        assertEquals("a.nc#$", PrefUtil.getInstance().get("currentFiles", ""));
        // The default of true means a false here shows the SD Free line cleared the flag.
        assertFalse(PrefUtil.getInstance().get("isgettingFiles", true));
    }

    @Test
    public void sendsFileOneItemPerOk() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        try (FileOutputStream out = new FileOutputStream(new File(dir, "t.nc"))) {
            out.write("G0 X1 Y1\n".getBytes());
        }
        service.sendFile_new("t.nc");
        // The upload header is 0x1a 0xa2 followed by a two-byte length, 0 and 9, which matches the
        // 9 bytes of G0 X1 Y1 followed by a newline.
        byte[] header = {0x1a, (byte) 0xa2, 0, 9};
        // The send starts asynchronously, so this polls up to 200 times at 10 ms, idling the
        // looper each time, until the header appears.
        for (int i = 0; i < 200 && !java.util.Arrays.equals(header, written()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertArrayEquals(header, written());
        Thread.sleep(100);

        receive("ok\r\n");
        assertArrayEquals("G0 X1 Y1\n".getBytes(), written());
        // The first ok releases the file's single line and raises code 20.
        assertTrue(codes().contains(20));
        receive("ok\r\n");
        // The next ok brings the end marker 0xa0 0x0a.
        assertArrayEquals(new byte[]{(byte) 0xa0, 0x0a}, written());
        // Code 22 does not come with the end marker; it waits for the ok that follows it.
        assertFalse(codes().contains(22));
        receive("ok\r\n");
        assertTrue(codes().contains(22));
    }

    private void receive(String text) {
        // Invokes the callback as if the notify characteristic had changed to this text, then
        // idles so the service's reaction has run before any assert.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, text.getBytes());
        idle();
    }

    private byte[] written() {
        // Only the most recent write is visible, so each check must come right after the write it
        // targets.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Message m : messages) {
            codes.add(m.what);
        }
        return codes;
    }

    private static void idle() {
        // idleFor advances the main looper's clock by 100 ms and runs everything due within that
        // span, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

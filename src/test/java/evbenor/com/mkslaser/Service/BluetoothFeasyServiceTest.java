/*
 * Drives the BluetoothFeasyService singleton through connecting, reading replies, uploading a file
 * and disconnecting. The engraver's side is played through the RFCOMM socket shadow: reply writes
 * what the engraver says into the socket's input feeder, and sent reads back what the service
 * wrote to it. The service's Handler records each message code, and the tests wait on codes. Code
 * 6 follows a connect, 7 a disconnect, 5 a status report and 8 an error line, while 20 and 22
 * bracket an upload. waitFor polls because the service reads and writes off the test's own flow.
 */
package evbenor.com.mkslaser.Service;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.feasycom.common.bean.FscDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;

/**
 * BluetoothFeasyService over the Feasycom stand-in, with Robolectric's RFCOMM socket shadow as the
 * engraver: its feeder is what the engraver says, its sink what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFeasyServiceTest {
    /**
     * The same address serves for the socket built in connect() and for the FscDevice handed to
     * the service.
     */
    private static final String ADDRESS = "00:11:22:33:44:66";

    /**
     * The handler callback adds codes while waitFor reads them, and copy-on-write lets reads run
     * during adds without a ConcurrentModificationException.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private BluetoothFeasyService service;
    private BluetoothSocket socket;

    @Before
    public void connect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A fresh LaserInfo means values parsed in an earlier test cannot satisfy this test's
        // waits.
        Constants.currentLaserInfo = new LaserInfo();
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        service = BluetoothFeasyService.getInstance(new Handler(Looper.getMainLooper(), m -> codes.add(m.what)));
        service.connect(new FscDevice(ADDRESS, "MKS_BLE", -40));
        waitFor(() -> codes.contains(6));
        assertTrue(service.getConnectStatus());
        // Once connected, the service's first write is the three bytes $I\n, and they must be
        // drained here so later reads of sent start after them.
        assertEquals("$I\n", new String(sent(3)));
    }

    @After
    public void disconnect() throws Exception {
        service.disConnect();
        waitFor(() -> codes.contains(7));
        // The connection flag must drop once code 7 has arrived.
        assertFalse(service.getConnectStatus());
    }

    @Test
    public void readsStatusVersionAndBusy() throws Exception {
        // A complete status line raises code 5 and fills the shared LaserInfo.
        reply("<Idle|MPos:1.000,2.000,0.000|FS:0,0|WCO:0,0,0>\r\n");
        waitFor(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        assertTrue(codes.contains(5));
        assertEquals("1.000", Constants.currentLaserInfo.getxPos());

        // The bracketed BT_VER line is stored as the BLE version with its brackets removed.
        reply("[BT_VER:BT986_V2.1]\r\n");
        waitFor(() -> "BT_VER:BT986_V2.1".equals(Constants.currentLaserInfo.getBleVersion()));

        // Code 8 is absent before the error line, so its later arrival comes from that line.
        assertFalse(codes.contains(8));
        reply("error:67\r\n");
        waitFor(() -> codes.contains(8));
    }

    @Test
    public void uploadsFileInSteps() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        // 4099 bytes is one full 4096-byte chunk plus a 3-byte remainder.
        byte[] data = new byte[4099];
        Arrays.fill(data, (byte) 'G');
        try (FileOutputStream out = new FileOutputStream(new File(dir, "t.nc"))) {
            out.write(data);
        }
        service.sendFile_new_v3_start("t.nc");
        // The header is 0x0a 0xa0 followed by the length in four big-endian bytes: 0x00001003 =
        // 4099.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xa0, 0, 0, 0x10, 0x03}, sent(6));
        waitFor(() -> codes.contains(20));
        // Pause so the first ok is written only after the upload has begun.
        Thread.sleep(100);

        reply("ok\r\n");
        // Each ok releases the next chunk, and the first chunk holds 4096 bytes.
        assertArrayEquals(Arrays.copyOf(data, 4096), sent(4096));
        // The last chunk is only 3 bytes, fewer than the header's 6.
        reply("ok\r\n");
        assertEquals("GGG", new String(sent(3)));
        reply("ok\r\n");
        // After the last chunk the next ok brings the end marker 0xa0 0x0a, which is the header's
        // first two bytes in reverse.
        assertArrayEquals(new byte[]{(byte) 0xa0, 0x0a}, sent(2));
        // The "ok" after the end marker completes the transfer.
        reply("ok\r\n");
        waitFor(() -> codes.contains(22));
    }

    private void reply(String text) throws Exception {
        // Whatever is written to the feeder is what the service reads as coming from the engraver.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
    }

    /** The next n bytes the engraver was sent. */
    private byte[] sent(int n) throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[n];
        // The condition, then the wait, then the read run in that order on each pass, and got
        // advances by the count each read returns until n bytes are in.
        for (int got = 0; got < n; got += sink.read(bytes, got, n - got)) {
            waitFor(() -> sink.available() > 0);
        }
        return bytes;
    }
}

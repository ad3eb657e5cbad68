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
    private static final String ADDRESS = "00:11:22:33:44:66";

    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private BluetoothFeasyService service;
    private BluetoothSocket socket;

    @Before
    public void connect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Constants.currentLaserInfo = new LaserInfo();
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        service = BluetoothFeasyService.getInstance(new Handler(Looper.getMainLooper(), m -> codes.add(m.what)));
        service.connect(new FscDevice(ADDRESS, "MKS_BLE", -40));
        waitFor(() -> codes.contains(6));
        assertTrue(service.getConnectStatus());
        assertEquals("$I\n", new String(sent(3)));
    }

    @After
    public void disconnect() throws Exception {
        service.disConnect();
        waitFor(() -> codes.contains(7));
        assertFalse(service.getConnectStatus());
    }

    @Test
    public void readsStatusVersionAndBusy() throws Exception {
        reply("<Idle|MPos:1.000,2.000,0.000|FS:0,0|WCO:0,0,0>\r\n");
        waitFor(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        assertTrue(codes.contains(5));
        assertEquals("1.000", Constants.currentLaserInfo.getxPos());

        reply("[BT_VER:BT986_V2.1]\r\n");
        waitFor(() -> "BT_VER:BT986_V2.1".equals(Constants.currentLaserInfo.getBleVersion()));

        assertFalse(codes.contains(8));
        reply("error:67\r\n");
        waitFor(() -> codes.contains(8));
    }

    @Test
    public void uploadsFileInSteps() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        try (FileOutputStream out = new FileOutputStream(new File(dir, "t.nc"))) {
            out.write("G0 X1 Y1\n".getBytes());
        }
        service.sendFile_new_v3_start("t.nc");
        assertArrayEquals(new byte[]{0x0a, (byte) 0xa0, 0, 0, 0, 9}, sent(6));
        waitFor(() -> codes.contains(20));
        Thread.sleep(100);

        reply("ok\r\n");
        assertEquals("G0 X1 Y1\n", new String(sent(9)));
        reply("ok\r\n");
        assertArrayEquals(new byte[]{(byte) 0xa0, 0x0a}, sent(2));
        // The end marker's own thread arms completion, so 22 comes with this "ok" or the next.
        reply("ok\r\n");
        waitFor(() -> codes.contains(22));
    }

    private void reply(String text) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
    }

    /** The next n bytes the engraver was sent. */
    private byte[] sent(int n) throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        waitFor(() -> sink.available() >= n);
        byte[] bytes = new byte[n];
        assertEquals(n, sink.read(bytes));
        return bytes;
    }
}

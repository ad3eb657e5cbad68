package evbenor.com.mkslaser.netty;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Utils.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class NettyClientTest {
    private final List<Message> messages = new ArrayList<>();
    private NettyClient client;

    @Before
    public void setUp() {
        Constants.currentLaserInfo = new LaserInfo();
        client = NettyClient.getInstance(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        client.handleDisconnect();
    }

    /**
     * Alarm clears with $X, a frame trace ends with M5 on Jog then Idle, error:67 is busy, and
     * however often polling is started, one loop polls once a second.
     */
    @Test
    public void replyRules() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            client.connect("localhost", server.getLocalPort());
            Socket device = server.accept();
            device.setSoTimeout(5000);
            waitFor(() -> received(6, "") != null);
            InputStream in = device.getInputStream();
            OutputStream out = device.getOutputStream();

            out.write("<Alarm|MPos:0.000,0.000,0.000>\r\n".getBytes());
            assertEquals("$X", readLine(in));

            PrefUtil.getInstance().put("isclosingLight", true);
            out.write("<Jog|MPos:5.000,0.000,0.000>\r\n<Idle|MPos:5.000,0.000,0.000>\r\n".getBytes());
            assertEquals("M5", readLine(in));
            waitFor(() -> !PrefUtil.getInstance().get("isclosingLight", true));

            out.write("error:67\r\n".getBytes());
            waitFor(() -> received(8, "error:67") != null);

            client.getStatusThead();
            client.getStatusThead();
            // Three polls in a row span two one-second pauses of a single loop; more loops would
            // send them closer together. A slow machine only makes the span longer.
            in.skip(in.available());
            while (in.read() != '?') {
                // up to the next poll
            }
            long first = System.currentTimeMillis();
            for (int polls = 0; polls < 2; polls += in.read() == '?' ? 1 : 0) {
                // the next two polls
            }
            assertTrue(System.currentTimeMillis() - first >= 1500);
        }
    }

    /** The next line the device receives, without the status polls ("?"). */
    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b != '?') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private Message received(int what, String text) {
        for (Message m : messages) {
            if (m.what == what && String.valueOf(m.obj).contains(text)) {
                return m;
            }
        }
        return null;
    }
}

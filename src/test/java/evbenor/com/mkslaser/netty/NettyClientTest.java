package evbenor.com.mkslaser.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import engraver.EngraverStandIn;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;

@RunWith(RobolectricTestRunner.class)
public class NettyClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Message> messages = new ArrayList<>();
    private EngraverStandIn engraver;
    private NettyClient client;

    @Before
    public void setUp() throws Exception {
        engraver = new EngraverStandIn(0, 0, tmp.getRoot());
        Constants.currentLaserInfo = new LaserInfo();
        client = NettyClient.getInstance(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        client.handleDisconnect();
        engraver.close();
    }

    @Test
    public void connectPollJogAndDisconnect() {
        client.setReconnectNum(0);
        client.connect("localhost", engraver.tcpPort());
        waitFor(() -> received(6, "") != null);
        assertTrue(client.getConnectStatus());
        assertEquals("localhost", client.getHost());
        waitFor(() -> received(5, "<Idle|") != null);
        assertEquals("IDLE", Constants.currentLaserInfo.getStatus());
        waitFor(() -> "IDLE".equals(PrefUtil.getInstance().get("currentStatus", "")));

        CommandSetInfo jog = new CommandSetInfo();
        jog.setOption("x_add");
        jog.setDistance("10");
        jog.setSpeed("1000");
        client.sendMsgToServer(engraveUtils.string2Command(jog).getBytes(), null);
        waitFor(() -> "10.000".equals(Constants.currentLaserInfo.getxPos()));
        assertEquals("0.000", Constants.currentLaserInfo.getyPos());

        client.handleDisconnect();
        waitFor(() -> received(7, "") != null);
        assertFalse(client.getConnectStatus());
        client.sendMsgToServer("M5\n".getBytes(), null);
    }

    @Test
    public void fileListing() throws Exception {
        Files.write(new File(tmp.getRoot(), "a.nc").toPath(), "G0 X1 Y1\n".getBytes());
        Files.write(new File(tmp.getRoot(), "b.txt").toPath(), "x".getBytes());
        client.connect("localhost", engraver.tcpPort());
        waitFor(() -> received(6, "") != null);
        client.clearEspFileString();
        PrefUtil.getInstance().put("isgettingFiles", true);
        client.sendMsgToServer("[ESP210]\n".getBytes(), null);
        waitFor(() -> listing().contains("[SD Free:"));

        List<PrinterFiles> files = GcodeHelper.decodeFileListForESP(listing());
        assertEquals(2, files.size());
        assertEquals("a.nc", files.get(0).getFileName());
        assertEquals("a.nc#$", PrefUtil.getInstance().get("currentFiles", ""));
        assertFalse(PrefUtil.getInstance().get("isgettingFiles", true));
    }

    @Test
    public void refusedConnectPostsZero() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        client.connect("localhost", port);
        waitFor(() -> received(0, "") != null);
        assertFalse(client.getConnectStatus());
    }

    /** Alarm clears with $X, a frame trace ends with M5 on Jog then Idle, error:67 is busy. */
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
            long end = System.currentTimeMillis() + 2200;
            int polls = 0;
            while (System.currentTimeMillis() < end) {
                polls += in.read() == '?' ? 1 : 0;
            }
            assertTrue("polls: " + polls, polls >= 2 && polls <= 4);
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

    /** The file-list chunks (message 4) received so far, joined. */
    private String listing() {
        StringBuilder chunks = new StringBuilder();
        for (Message m : messages) {
            if (m.what == 4) {
                chunks.append(m.obj);
            }
        }
        return chunks.toString();
    }

    private Message received(int what, String text) {
        for (Message m : messages) {
            if (m.what == what && String.valueOf(m.obj).contains(text)) {
                return m;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

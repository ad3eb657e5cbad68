package evbenor.com.mkslaser.Activitys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Passes the app's TCP link on to the engraver stand-in and keeps what the app sent, status polls
 * ("?") left out, so that tests can read the commands a screen gave.
 */
public final class EngraverTap implements Closeable {
    private final ServerSocket server = new ServerSocket(0);
    private final StringBuffer sent = new StringBuffer();

    EngraverTap(int engraverPort) throws IOException {
        new Thread(() -> {
            try (Socket app = server.accept(); Socket engraver = new Socket("127.0.0.1", engraverPort)) {
                new Thread(() -> pump(engraver, app, null)).start();
                pump(app, engraver, sent);
            } catch (IOException ignored) {
                // closed
            }
        }).start();
    }

    int port() {
        return server.getLocalPort();
    }

    String sent() {
        return sent.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void pump(Socket from, Socket to, StringBuffer log) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                if (log != null) {
                    log.append(new String(buf, 0, n, "ISO-8859-1").replace("?", ""));
                }
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    /**
     * Runs the main looper, its clock in step with the wall clock, until the condition holds (5 s
     * at most), then a little longer for what the link posts just after the change the condition
     * saw.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

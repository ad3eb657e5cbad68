/*
 * Runs the TCP link on one daemon event-loop thread: connect swaps in a new channel, whose Reader
 * feeds each chunk to dealMessage, which cuts the stream into lines, hands bracketed status
 * reports to dealESPMassage and collects SD listings while the isgettingFiles pref is set. Results
 * leave both as Handler messages and as prefs (currentStatus, currentProgress, engravingName,
 * currentFiles, ReturnValue). Callbacks compare their channel with the current one, so a replaced
 * or closed connection reports nothing. A separate thread polls with "?" while isConnect and
 * getStatus are both true.
 */
package evbenor.com.mkslaser.netty;

import android.os.Handler;

import java.nio.charset.Charset;
import java.util.List;

import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * The Wi-Fi link to the engraver: a TCP connection (port 8080) that sends commands and reads the
 * replies with the same rules as the Bluetooth services. Messages go to the last handler given:
 * 0 connect failed, 4 file-list chunk, 5 device text, 6 connected, 7 disconnected, 8 busy.
 */
public class NettyClient {

    private static NettyClient nettyClient;
    private static Handler handler;

    /**
     * One thread, created with the client and reused by every connect; daemon, so it does not keep
     * the process alive.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("netty", true));
    /**
     * Null when there is no link; callbacks compare against it to ignore events from a replaced
     * connection.
     */
    private volatile Channel channel;
    /**
     * Volatile because the polling thread and the event loop read these flags without the lock.
     */
    private volatile boolean isConnect = false;
    private volatile boolean getStatus = true;
    /**
     * Guarded by this client's monitor; true while a status loop thread is alive.
     */
    private boolean polling = false;
    /**
     * Written only after a successful connect.
     */
    private String host = "";

    /**
     * Text after the last "\r\n" seen, carried into the next chunk so a line split over two reads
     * is parsed whole.
     */
    private String bleString = "";
    /**
     * File-listing text gathered across chunks until "[SD Free:" arrives.
     */
    private String espFileString = "";
    /**
     * Set when a Jog report arrives during a frame trace, so the next Idle report ends the trace.
     */
    private boolean isJob = false;

    /**
     * Every call with a handler replaces the shared one; a null handler keeps the last.
     */
    public static synchronized NettyClient getInstance(Handler newHandler) {
        if (newHandler != null) {
            handler = newHandler;
        }
        // Created under the class lock, so concurrent first calls share one client.
        if (nettyClient == null) {
            nettyClient = new NettyClient();
        }
        return nettyClient;
    }

    /**
     * The link does not reconnect by itself; the connect screen's 0 is the only count it is given.
     */
    public void setReconnectNum(int num) {
    }

    /**
     * Connects without blocking; the result is message 6 or 0.
     */
    public void connect(final String host, final int port) {
        // The old channel is detached before it closes, so its channelInactive sees a different
        // channel and posts no 7.
        Channel old = channel;
        channel = null;
        if (old != null) {
            old.close();
        }
        // Each new channel gets its own Reader; a host that does not answer in 5 s fails the
        // future.
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new Reader());
                    }
                });
        final ChannelFuture future;
        // Held so the listener, which takes the same lock, cannot compare against channel before
        // this attempt's channel is stored.
        synchronized (this) {
            try {
                // An exception thrown here, rather than a failed future, is also reported as 0.
                future = bootstrap.connect(host, port);
            } catch (Exception e) {
                isConnect = false;
                post(0, null);
                return;
            }
            channel = future.channel();
        }
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                synchronized (NettyClient.this) {
                    // A newer connect or a disconnect replaced the channel; this result is stale
                    // and posts nothing.
                    if (f.channel() != channel) {
                        return;
                    }
                    if (!f.isSuccess()) {
                        // Clearing the channel makes later sends drop instead of writing to a dead
                        // socket.
                        channel = null;
                        isConnect = false;
                        post(0, null);
                        return;
                    }
                    NettyClient.this.host = host;
                    // Drops partial text left from an earlier link.
                    bleString = "";
                }
                // Must be set before the loop starts, because the loop exits at once while
                // isConnect is false.
                isConnect = true;
                // Clears a frame-trace flag that a previous link may have left set.
                PrefUtil.getInstance().put("isclosingLight", false);
                // The loop also needs getStatus true, which handleDisconnect clears.
                setGetStatus(true);
                getStatusThead();
                post(6, null);
            }
        });
    }

    /**
     * Closes the link at the user's request: polling stops, message 7.
     */
    public void handleDisconnect() {
        // Cleared first so the polling loop exits on its next check.
        getStatus = false;
        isConnect = false;
        Channel old = channel;
        // Nulled before closing so Reader.channelInactive ignores this channel and 7 is posted
        // once, here.
        channel = null;
        if (old != null) {
            old.close();
        }
        post(7, null);
    }

    public boolean getConnectStatus() {
        return isConnect;
    }

    /**
     * The host of the last connection, without port; "" before the first.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sends the bytes as they are; dropped when not connected.
     */
    public void sendMsgToServer(byte[] data, ChannelFutureListener listener) {
        // Read once, since another thread may swap the channel between the check and the write.
        Channel ch = channel;
        // Also drops while the socket is still opening or already closed.
        if (!isConnect || ch == null || !ch.isActive()) {
            return;
        }
        // wrappedBuffer shares the array rather than copying it, and the write completes later on
        // the event-loop thread.
        ChannelFuture future = ch.writeAndFlush(Unpooled.wrappedBuffer(data));
        if (listener != null) {
            future.addListener(listener);
        }
    }

    public void setGetStatus(boolean value) {
        getStatus = value;
    }

    /**
     * Sends "?" every second while connected and getStatus is set. Only one loop runs however
     * often this is called.
     */
    public synchronized void getStatusThead() {
        // Checked under the monitor, so a second call while a loop is alive returns without
        // starting another.
        if (polling) {
            return;
        }
        polling = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The exit test and clearing polling share the lock with getStatusThead,
                        // so a call that finds polling true can rely on the loop still running.
                        synchronized (NettyClient.this) {
                            if (!isConnect || !getStatus) {
                                polling = false;
                                return;
                            }
                        }
                        // Sent outside the lock so the one-second sleep never holds the monitor.
                        sendMsgToServer("?".getBytes(), null);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    synchronized (NettyClient.this) {
                        // An interrupt ends the loop and frees the slot for the next
                        // getStatusThead.
                        polling = false;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends "?" count times at 500 ms spacing, while a frame is traced.
     */
    public void getStatusTheadIsclosingLight(final int count) {
        // Independent of polling and getStatus, so it may run beside the one-second loop; sends
        // are dropped if the link is down.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < count; i++) {
                        sendMsgToServer("?".getBytes(), null);
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Locked like dealMessage, which appends to this on the event-loop thread.
     */
    public synchronized void clearEspFileString() {
        espFileString = "";
    }

    private void post(int what, Object obj) {
        // Copied once because getInstance may replace the static handler from another thread.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Reply text, split into lines: status reports, device text (5), busy (8) and file listings (4).
     */
    private synchronized void dealMessage(String reply) {
        // Example: buffer "" and chunk "<Idle|MPos:1,2,0>\r\nok\r\n<Ru" split into the report,
        // "ok" and "<Ru"; "<Ru" is kept and two lines are handled.
        bleString += reply;
        // Taken from this chunk alone, so the ok, error and busy tests below look only at what
        // just arrived.
        String lower = reply.toLowerCase();
        if (bleString.contains("\r\n")) {
            // split drops trailing empty strings, so a buffer ending in "\r\n" yields only
            // complete lines.
            String[] arr = bleString.split("\r\n");
            int complete = arr.length;
            if (bleString.endsWith("\r\n")) {
                bleString = "";
            } else {
                bleString = arr[--complete];
            }
            for (int i = 0; i < complete; i++) {
                // Only lines framed in angle brackets are status reports; "ok" and error lines
                // reach the handler through the chunk below.
                if (arr[i].startsWith("<") && arr[i].endsWith(">")) {
                    dealESPMassage(arr[i]);
                }
            }
            if (lower.contains("ok") || lower.contains("error") || lower.contains("bounds")) {
                post(5, reply);
            }
        } else {
            // No line break yet: the whole buffer is parsed and posted, so a report split as
            // "<Idle|" then "MPos:1,2,0>" is posted twice, the second time complete.
            ToolUtil.getLaserInfoFromString(bleString);
            post(5, bleString);
        }
        // Matched in this chunk only.
        if (lower.contains("error:67")) {
            post(8, reply);
        }
        if (PrefUtil.getInstance().get("isgettingFiles", false)) {
            // Tested before this chunk is appended, so collection stops one chunk after an error
            // text arrives; this chunk is still appended and posted as 4.
            if (espFileString.contains("error 120") || espFileString.contains("error:60") || espFileString.contains("No SD Card")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
            }
            espFileString = espFileString + reply;
            if (espFileString.contains("[SD Free:")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
                dealFliesList(GcodeHelper.decodeFileListForESP(espFileString));
                espFileString = "";
            }
            // Posted for every chunk while collecting, including the one that ends the listing.
            post(4, reply);
        }
        if (lower.contains("ok")) {
            // The whole chunk is stored, not just the "ok" line.
            PrefUtil.getInstance().put("ReturnValue", reply);
        }
    }

    /**
     * One "<State|MPos:...|...>" report: Constants.currentLaserInfo and the status prefs, "$X" on
     * alarm, and "M5" when a frame trace (isclosingLight) goes from Jog back to Idle.
     */
    private void dealESPMassage(String result) {
        String lower = result.toLowerCase();
        boolean closingLight = PrefUtil.getInstance().get("isclosingLight", false);
        // isJob is only set while a frame trace is active.
        if (lower.contains("jog") && closingLight) {
            isJob = true;
        } else if (lower.contains("idle") && closingLight && isJob) {
            sendMsgToServer("M5\n".getBytes(), null);
            PrefUtil.getInstance().put("isclosingLight", false);
            isJob = false;
        }
        ToolUtil.getLaserInfoFromString(result);
        post(5, result);
        // fields[0] still carries the "<", which the contains tests below ignore.
        String[] fields = result.split("\\|");
        String state = fields[0].toLowerCase();
        if (state.contains("idle")) {
            PrefUtil.getInstance().put("currentStatus", "IDLE");
        } else if (state.contains("jog")) {
            PrefUtil.getInstance().put("currentStatus", "JOG");
        } else if (state.contains("run")) {
            PrefUtil.getInstance().put("currentStatus", "PRINTING");
        } else if (state.contains("hold")) {
            PrefUtil.getInstance().put("currentStatus", "PAUSE");
        } else if (state.contains("alarm")) {
            // Sent for every alarm report, so once per poll while the alarm lasts; currentStatus
            // is left unchanged.
            sendMsgToServer("$X\n".getBytes(), null);
        }
        // The last field may be "SD:45.20,/name.nc>": progress and the name of the running file.
        String last = fields[fields.length - 1];
        // For "SD:45.20,/name.nc>": comma is 8, progress is "45.20", and name is "name.nc>" before
        // its last character is cut.
        int comma = last.indexOf(',');
        if (last.startsWith("SD:") && comma > 0 && last.indexOf('/', comma) > 0) {
            PrefUtil.getInstance().put("currentProgress", last.substring(3, comma));
            String name = last.substring(last.indexOf('/', comma) + 1);
            // Dropping the last character is safe because dealMessage passes only lines ending in
            // '>'.
            PrefUtil.getInstance().put("engravingName", name.substring(0, name.length() - 1));
        }
    }

    /**
     * Keeps the ".nc" names as "a.nc#$b.nc#$" in pref currentFiles.
     */
    private void dealFliesList(List<PrinterFiles> printerFiles) {
        StringBuilder espFiles = new StringBuilder();
        for (PrinterFiles file : printerFiles) {
            // Matched case-insensitively, but the name is stored as received.
            if (file.getFileName().toLowerCase().endsWith(".nc")) {
                espFiles.append(file.getFileName()).append("#$");
            }
        }
        // Overwrites the previous list; "" when no name ends in ".nc", and every kept name is
        // followed by "#$".
        PrefUtil.getInstance().put("currentFiles", espFiles.toString());
    }

    /**
     * Hands each received chunk to the parser; a closed link posts 7 unless it was closed on
     * purpose.
     */
    private class Reader extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf buf = (ByteBuf) msg;
            try {
                dealMessage(buf.toString(Charset.defaultCharset()));
            } finally {
                // Released in finally because this handler ends the pipeline and the ByteBuf is
                // reference-counted.
                buf.release();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // A channel already replaced by connect or handleDisconnect posts nothing.
            if (ctx.channel() != channel) {
                return;
            }
            channel = null;
            isConnect = false;
            post(7, null);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Closing fires channelInactive, which posts 7 if this is still the current channel.
            ctx.close();
        }
    }
}

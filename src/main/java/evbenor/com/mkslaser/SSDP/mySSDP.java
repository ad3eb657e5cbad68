/*
 * Finds engravers on the local network with SSDP. SendMSearchMessage sends one M-SEARCH for root
 * devices and then reads replies on the calling thread. It keeps replies whose text contains
 * "arduino" and posts each device not seen before to a Handler. All state is held in static
 * fields, so one search at a time is assumed. The isstop flag ends the loop, and closeSSDP closes
 * the socket and releases the Wi-Fi multicast lock that is held for the whole search.
 */
package evbenor.com.mkslaser.SSDP;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Models.SsdpIpInfo;

public class mySSDP {

    public static List<String> listReceive = new ArrayList<>();
    /**
     * Collects devices across all searches and is never cleared here, so a device already in the
     * list is not reported again in later searches. Duplicates are detected through
     * SsdpIpInfo.equals.
     */
    public static List<SsdpIpInfo> listdp = new ArrayList<>();
    private static SSDPSocket sock;
    /**
     * This starts as true. A caller must set it to false before searching, or the loop returns
     * after the first packet.
     */
    public static boolean isstop = true;
    private static WifiManager.MulticastLock multicastLock;
    private static Handler handler;

    /**
     * Blocks until stopped or until the socket throws, so it must not run on the main thread. Each
     * newly found device posts what=1 with its IP string to the given handler. Either way the
     * socket is closed and the multicast lock released.
     */
    public static void SendMSearchMessage(Handler mhandler) {
        handler = mhandler;
        acquireMultiLock();
        SSDPSearchMsg msg = new SSDPSearchMsg("ST:upnp:rootdevice");
        try {
            sock = new SSDPSocket();
            sock.send(msg.toString());
            listReceive.clear();
            while (true) {
                DatagramPacket receivePacket = sock.receive();
                // getData returns the whole receive buffer, and trim strips the trailing zero
                // characters left past the reply.
                String response = new String(receivePacket.getData()).trim();
                String ip = receivePacket.getAddress().toString().trim();
                int port = receivePacket.getPort();
                // The flag is only checked after a packet arrives, so a stop request takes effect
                // at the next reply.
                if (isstop) {
                    sock.close();
                    releaseMultiLock();
                    return;
                } else {
                    if (response.toLowerCase().contains("arduino")) {
                        String[] lines = response.split("\n");
                        for (int i = 0; i < lines.length; i++) {
                            if (lines[i].contains("USN: uuid:") && lines[i].contains("-")) {
                                // The device id is the text after the last hyphen of the USN line.
                                // For example, "USN: uuid:ab-cd-1234" gives "1234".
                                String[] usnParts = lines[i].split("-");
                                SsdpIpInfo ssdpIpInfo = new SsdpIpInfo(ip, port, usnParts[usnParts.length - 1]);
                                if (!listdp.contains(ssdpIpInfo)) {
                                    listdp.add(ssdpIpInfo);
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = ip;
                                    handler.sendMessage(message);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A socket error ends the search. The socket is closed and the lock released, just as
            // on a normal stop.
            closeSSDP();
        }
    }

    public static void closeSSDP() {
        if (sock != null) {
            sock.close();
            releaseMultiLock();
        }
    }


    private static void acquireMultiLock() {

        WifiManager wifiManager = (WifiManager) AppContext.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A new lock object is created for each search and replaces the field, so releaseMultiLock
        // only ever releases the latest one.
        multicastLock = wifiManager.createMulticastLock("multicastLock");
        // With reference counting, each acquire needs its own release before Wi-Fi stops
        // delivering multicast packets.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    private static void releaseMultiLock() {
        if (multicastLock != null) {
            try {
                // Releasing a lock that is not held throws. Catching it here lets closeSSDP be
                // called again after a stop without failing.
                multicastLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

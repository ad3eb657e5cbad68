package evbenor.com.mkslaser.SSDP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * The UDP socket of an SSDP search: sends to the SSDP multicast group and receives the answers.
 * Closing it makes a blocked receive throw, which ends the search.
 */
public class SSDPSocket {
    public static final String ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;

    private final MulticastSocket socket;

    public SSDPSocket() throws IOException {
        socket = new MulticastSocket();
    }

    public void send(String data) throws IOException {
        byte[] bytes = data.getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ADDRESS), PORT));
    }

    /**
     * Blocks until a datagram arrives, in a fresh buffer each time.
     */
    public DatagramPacket receive() throws IOException {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        return packet;
    }

    public void close() {
        socket.close();
    }
}

/*
 * Builds the text of one multicast search to SSDPSocket's group and port.
 */
package evbenor.com.mkslaser.SSDP;

/**
 * An SSDP M-SEARCH request for the given search-target line, e.g. "ST:upnp:rootdevice".
 */
public class SSDPSearchMsg {
    private static final String NEWLINE = "\r\n";
    private final String stLine;

    public SSDPSearchMsg(String stLine) {
        this.stLine = stLine;
    }

    @Override
    public String toString() {
        // Lines end in CRLF, and the final extra one is the blank line closing the request; stLine
        // must carry none of its own.
        return "M-SEARCH * HTTP/1.1" + NEWLINE
                + "HOST: " + SSDPSocket.ADDRESS + ":" + SSDPSocket.PORT + NEWLINE
                + "MAN: \"ssdp:discover\"" + NEWLINE
                + "MX: 3" + NEWLINE
                + stLine + NEWLINE
                + NEWLINE;
    }
}

package evbenor.com.mkslaser.Models;

/**
 * A device answering the SSDP search. Two answers are the same device when their device ids match.
 */
public class SsdpIpInfo {
    private String ip;
    private int port;
    private String deviceId;

    public SsdpIpInfo(String ip, int port, String deviceId) {
        this.ip = ip;
        this.port = port;
        this.deviceId = deviceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SsdpIpInfo && deviceId.equals(((SsdpIpInfo) o).deviceId);
    }

    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }
}

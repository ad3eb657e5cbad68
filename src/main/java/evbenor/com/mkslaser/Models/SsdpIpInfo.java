package evbenor.com.mkslaser.Models;

/**
 * A device answering the SSDP search. Two answers are the same device when their device ids match;
 * only the id is kept.
 */
public class SsdpIpInfo {
    private String deviceId;

    public SsdpIpInfo(String ip, int port, String deviceId) {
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

package evbenor.com.mkslaser.Models;

/**
 * The engraver's last reported state: status (IDLE, JOG, PRINTING, PAUSE or another state, "" before
 * the first report), work position, and the Bluetooth module's version and id.
 */
public class LaserInfo {
    private String status = "";
    private String xPos = "";
    private String yPos = "";
    private String bleVersion = "";
    private String UUID = "";
    private String deviceID = "";

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getxPos() {
        return xPos;
    }

    public void setxPos(String xPos) {
        this.xPos = xPos;
    }

    public String getyPos() {
        return yPos;
    }

    public void setyPos(String yPos) {
        this.yPos = yPos;
    }

    public String getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(String bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getDeviceID() {
        return deviceID;
    }
}

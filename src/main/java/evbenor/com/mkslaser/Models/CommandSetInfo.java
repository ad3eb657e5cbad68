package evbenor.com.mkslaser.Models;

/**
 * One controller command to build: the option names the action (a jog, home, coolant, or
 * checkAndEngraving of a file), the other fields carry its arguments.
 */
public class CommandSetInfo {
    private String option = "";
    private String printFileName = "";
    private String speed = "";
    private String distance = "";

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getPrintFileName() {
        return printFileName;
    }

    public void setPrintFileName(String printFileName) {
        this.printFileName = printFileName;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}

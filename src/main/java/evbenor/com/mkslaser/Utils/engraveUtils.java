package evbenor.com.mkslaser.Utils;

import evbenor.com.mkslaser.Models.CommandSetInfo;

/**
 * Builds the controller's command lines and tells which commands the controller answers with "ok".
 */
public class engraveUtils {

    /**
     * The command for a CommandSetInfo, each line ending in "\n", or "" for an unknown option.
     * Jogs move by distance (mm) at speed (mm/min); home returns to the work origin, hard_home runs
     * the homing cycle, locat makes the current position the work origin, oncool/offcool switch air
     * assist, and checkAndEngraving runs a file from the SD card.
     */
    public static String string2Command(CommandSetInfo info) {
        String speed = info.getSpeed();
        String distance = info.getDistance();
        switch (info.getOption()) {
            case "x_add":
                return "$J=G91 G21 X" + distance + " F" + speed + "\n";
            case "x_sub":
                return "$J=G91 G21 X-" + distance + " F" + speed + "\n";
            case "y_add":
                return "$J=G91 G21 Y" + distance + " F" + speed + "\n";
            case "y_sub":
                return "$J=G91 G21 Y-" + distance + " F" + speed + "\n";
            case "home":
                return "$J=G90 G21 X0 Y0 F" + speed + "\n";
            case "hard_home":
                return "$H\n";
            case "locat":
                return "G92 X0 Y0\n";
            case "oncool":
                return "M8\n";
            case "offcool":
                return "M9\n";
            case "checkAndEngraving":
                return "[ESP220]/" + info.getPrintFileName() + "\n";
            default:
                return "";
        }
    }

    /**
     * True for what the controller does not answer with "ok": nothing at all, and the single-byte
     * real-time commands ("?", "!", "~", Ctrl-X and bytes from 0x80).
     */
    public static boolean CMDWithoutOK(byte[] cmd) {
        if (cmd == null || cmd.length == 0) {
            return true;
        }
        if (cmd.length != 1) {
            return false;
        }
        int b = cmd[0] & 0xFF;
        return b == '?' || b == '!' || b == '~' || b == 0x18 || b >= 0x80;
    }
}

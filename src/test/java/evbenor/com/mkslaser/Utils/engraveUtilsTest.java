package evbenor.com.mkslaser.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import evbenor.com.mkslaser.Models.CommandSetInfo;

public class engraveUtilsTest {

    private static String command(String option, String speed, String distance, String file) {
        CommandSetInfo info = new CommandSetInfo();
        info.setOption(option);
        info.setSpeed(speed);
        info.setDistance(distance);
        info.setPrintFileName(file);
        return engraveUtils.string2Command(info);
    }

    @Test
    public void string2Command() {
        assertEquals("$J=G91 G21 X10 F1000\n", command("x_add", "1000", "10", ""));
        assertEquals("$J=G91 G21 Y-50 F2000\n", command("y_sub", "2000", "50", ""));
        assertEquals("$J=G90 G21 X0 Y0 F500\n", command("home", "500", "1", ""));
        assertEquals("$H\n", command("hard_home", "500", "1", ""));
        assertEquals("G92 X0 Y0\n", command("locat", "500", "1", ""));
        assertEquals("M8\n", command("oncool", "500", "1", ""));
        assertEquals("M9\n", command("offcool", "500", "1", ""));
        assertEquals("[ESP220]/DLC32001.nc\n", command("checkAndEngraving", "", "", "DLC32001.nc"));
        assertEquals("", command("unknown", "500", "1", ""));
    }

    @Test
    public void cmdWithoutOk() {
        assertTrue(engraveUtils.CMDWithoutOK("?".getBytes()));
        assertTrue(engraveUtils.CMDWithoutOK(((char) 0x18 + "").getBytes()));
        assertTrue(engraveUtils.CMDWithoutOK(new byte[0]));
        assertFalse(engraveUtils.CMDWithoutOK("M5\n".getBytes()));
        assertFalse(engraveUtils.CMDWithoutOK("[ESP210]\n".getBytes()));
    }
}

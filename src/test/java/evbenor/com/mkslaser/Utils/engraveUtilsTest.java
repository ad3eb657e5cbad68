/*
 * Checks which raw command byte arrays CMDWithoutOK flags: a lone "?", a lone 0x18 and an empty
 * array are flagged, while newline-ended lines such as M5 or [ESP210] are not.
 */
package evbenor.com.mkslaser.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class engraveUtilsTest {

    @Test
    public void cmdWithoutOk() {
        assertTrue(engraveUtils.CMDWithoutOK("?".getBytes()));
        assertTrue(engraveUtils.CMDWithoutOK(((char) 0x18 + "").getBytes()));
        assertTrue(engraveUtils.CMDWithoutOK(new byte[0]));
        assertFalse(engraveUtils.CMDWithoutOK("M5\n".getBytes()));
        assertFalse(engraveUtils.CMDWithoutOK("[ESP210]\n".getBytes()));
    }
}

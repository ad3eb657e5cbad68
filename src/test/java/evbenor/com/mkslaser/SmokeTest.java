package evbenor.com.mkslaser;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evbenor.com.mkslaser.Utils.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void prefs() {
        PrefUtil.getInstance().put("a", "b");
        assertEquals("b", PrefUtil.getInstance().get("a", ""));
        assertEquals("MKS Laser", AppContext.getInstance().getString(R.string.app_name));
    }
}

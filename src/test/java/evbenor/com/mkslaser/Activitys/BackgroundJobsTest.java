/*
 * Runs the control screen against an engraver played by Robolectric's Bluetooth socket shadow in
 * connect mode 2. The test feeds status replies into the socket's input, reads what the app wrote
 * from its output, and waits on labels, toasts and preferences for each reaction: position
 * display, alarm reset, light off after a frame, and the drop after unanswered commands. tearDown
 * disconnects whatever is still linked.
 */
package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.TextView;

import com.feasycom.common.bean.FscDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.util.UUID;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Utils.PrefUtil;

/**
 * The background rules of the Feasycom link (mode 2) that its service test leaves out, as the
 * control screen meets them: status polling, alarm and frame-end recovery, and a silent engraver.
 * Robolectric's RFCOMM socket shadow stands for the engraver.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Address of the pretend engraver; the test looks up its shadow socket by it.
     */
    private static final String ADDRESS = "00:11:22:33:44:77";
    /**
     * Tail of a status report: prefixing a state such as Idle gives a full <State|MPos...> line
     * with machine position x 3, y 4, z 0.
     */
    private static final String AT = "|MPos:3.000,4.000,0.000|FS:0,0|WCO:0.000,0.000,0.000>\r\n";

    private final StringBuilder received = new StringBuilder();
    private BluetoothSocket socket;
    private NewControlActivity activity;

    @After
    public void tearDown() {
        // Disconnect only while linked, then run the main looper's queued messages before the next
        // test.
        if (BluetoothFeasyService.getInstance().getConnectStatus()) {
            BluetoothFeasyService.getInstance().disConnect();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mode 2: polls reach the screen, $X on alarm, M5 after a frame; unanswered commands drop the link. */
    @Test
    public void feasyPollingRecoveryAndSilentEngraver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Constants.CONNECT_MODE = 2;
        Constants.currentLaserInfo = new LaserInfo();
        activity = Robolectric.buildActivity(NewControlActivity.class).setup().get();
        BluetoothFeasyService.getInstance(NewControlActivity.mMainHandler).connect(new FscDevice(ADDRESS, "Laser", -40));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.connectSuccess)));
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());

        waitFor(() -> received().equals("$I\n?"));
        reply("<Idle" + AT);
        waitFor(() -> "3.000mm".equals(text(R.id.control_x)) && "4.000mm".equals(text(R.id.control_y)));

        // An alarm state must make the app send $X.
        reply("<Alarm" + AT);
        waitFor(() -> received().endsWith("$X\n"));
        PrefUtil.getInstance().put("isclosingLight", true);
        // With the light flag set, a Jog then Idle ends a frame: the app sends M5 and clears the
        // flag.
        reply("<Jog" + AT);
        reply("<Idle" + AT);
        waitFor(() -> received().endsWith("M5\n"));
        assertFalse(PrefUtil.getInstance().get("isclosingLight", true));

        // Eleven right-move clicks with no reply lead the app to drop the link and toast
        // disconnect; a later click only asks to connect first.
        for (int i = 0; i < 11; i++) {
            activity.findViewById(R.id.btn_control_right).performClick();
        }
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.disconnect)));
        assertFalse(BluetoothFeasyService.getInstance().getConnectStatus());
        activity.findViewById(R.id.btn_control_right).performClick();
        assertEquals(activity.getString(R.string.connectFirst), ShadowToast.getTextOfLatestToast());
    }

    private void reply(String text) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
    }

    /** All the engraver was sent so far, the status polls after the first left out. */
    private String received() throws Exception {
        // Drains every byte written so far; a ? is kept only while none has been kept, so later
        // polls cannot break the endsWith checks.
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        while (sink.available() > 0) {
            char c = (char) sink.read();
            if (c != '?' || received.indexOf("?") < 0) {
                received.append(c);
            }
        }
        return received.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Drives NewControlActivity over Wi-Fi: NettyClient connects to an EngraverTap built on
 * EngraverStandIn's TCP port, and tap.sent() returns the text the app sent. setUp makes a new
 * engraver, tap and LaserInfo for each test and sets mode 0 before the screen is built; tearDown
 * drops the link first, then closes the tap and the engraver. Each test taps controls, waits for
 * the engraver's status replies to reach the screen or a toast, and compares the full sent text.
 */
package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import engraver.EngraverStandIn;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

/**
 * Manual control over Wi-Fi against the engraver stand-in, reached through EngraverTap.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EngraverStandIn engraver;
    private EngraverTap tap;
    private NewControlActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 where ConnectJobsTest uses 8080; the port actually in use is read back through
        // tcpPort().
        engraver = new EngraverStandIn(0, 0, tmp.getRoot());
        tap = new EngraverTap(engraver.tcpPort());
        // Mode and laser info are static, so they are reset before the screen reads them, removing
        // anything a previous test left.
        Constants.CONNECT_MODE = 0;
        Constants.currentLaserInfo = new LaserInfo();
        activity = Robolectric.buildActivity(NewControlActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        NettyClient.getInstance(null).handleDisconnect();
        tap.close();
        engraver.close();
    }

    /** Sends are refused before a connection and while the engraver runs a job. */
    @Test
    public void refusedWhenNotConnectedOrBusy() throws Exception {
        // Before any link, a jog is refused with connectFirst.
        click(R.id.btn_control_up);
        assertEquals(activity.getString(R.string.connectFirst), ShadowToast.getTextOfLatestToast());

        connect();
        // The job file goes in the engraver's root, and the job command is sent directly until the
        // status reads PRINTING.
        Files.write(new File(tmp.getRoot(), "a.nc").toPath(), "G0 X5 Y5\n".getBytes());
        NettyClient.getInstance(null).sendMsgToServer("[ESP220]/a.nc\n".getBytes(), null);
        waitFor(() -> "PRINTING".equals(Constants.currentLaserInfo.getStatus()));
        // A diagonal jog, home and test fire are each refused while busy; the toast is reset so
        // each assertion reads only that tap's toast.
        for (int id : new int[]{R.id.btn_control_right, R.id.btn_control_leftup, R.id.control_home, R.id.control_light_on}) {
            ShadowToast.reset();
            click(id);
            assertEquals(activity.getString(R.string.deviceBusy), ShadowToast.getTextOfLatestToast());
        }
        // Only the job command went out, so none of the refused taps sent anything.
        assertEquals("[ESP220]/a.nc\n", tap.sent());
    }

    /** Jog pad with step and feed, position, home and hard home; the position follows the status polls. */
    @Test
    public void jogHomeAndPositionFollowStatus() throws Exception {
        // step0/1/2 give 1, 10 or 50 mm and speed0/1/2 give F500/1000/2000; right with 10 mm at
        // F1000 sends "X10 F1000" relative and moves the position to 10,0.
        connect();
        click(R.id.control_step1);
        click(R.id.control_speed1);
        click(R.id.btn_control_right);
        waitForPosition("10.000mm", "0.000mm");
        click(R.id.control_speed2);
        // A diagonal moves each axis by 7.07 per 10 mm step and is sent as absolute:
        // 10+7.07=17.07, 0+7.07=7.07.
        click(R.id.btn_control_rightup);
        waitForPosition("17.070mm", "7.070mm");
        // The position button sends "G92 X0 Y0", which zeroes the shown position without a jog.
        click(R.id.control_position);
        waitForPosition("0.000mm", "0.000mm");
        click(R.id.control_step2);
        click(R.id.btn_control_up);
        waitForPosition("0.000mm", "50.000mm");
        click(R.id.control_step0);
        click(R.id.control_speed0);
        // From 0,50 with 1 mm steps, each axis moves 0.71: Y becomes 49.29, while X, which would
        // be -0.71, is sent as 0.0.
        click(R.id.btn_control_leftdown);
        waitForPosition("0.000mm", "49.290mm");
        click(R.id.control_home);
        waitForPosition("0.000mm", "0.000mm");
        // $H is sent; the -17.07/-7.07 position shown afterwards is what the engraver reports
        // after homing.
        click(R.id.btn_control_allhome);
        waitForPosition("-17.070mm", "-7.070mm");
        click(R.id.btn_control_left);
        click(R.id.btn_control_down);
        // Sends are asynchronous, so the test waits for the last jog before comparing the whole
        // text.
        waitFor(() -> tap.sent().endsWith("Y-1 F500\n"));
        assertEquals("$J=G91 G21 X10 F1000\n$J=G90 G21 X17.07 Y7.07 F2000\nG92 X0 Y0\n$J=G91 G21 Y50 F2000\n"
                + "$J=G90 G21 X0.0 Y49.29 F500\n$J=G90 G21 X0 Y0 F500\n$H\n$J=G91 G21 X-1 F500\n$J=G91 G21 Y-1 F500\n",
                tap.sent());
    }

    /** The power wheel sets the test fire, air assist swaps its buttons, "ok" is shown. */
    @Test
    public void testFireAndAirAssist() throws Exception {
        connect();
        // The first power tap opens the wheel; the second closes it and shows the selected 50%.
        click(R.id.control_power);
        assertTrue(shown(R.id.control_wheel_layout));
        ((WheelView) activity.findViewById(R.id.wheelview)).setSelection(50);
        click(R.id.control_power);
        assertEquals("50%", text(R.id.control_power));
        ShadowToast.reset();
        click(R.id.control_light_on);
        // The success toast appears only after the engraver answers, hence the wait.
        waitFor(() -> activity.getString(R.string.optSuccess).equals(ShadowToast.getTextOfLatestToast()));

        // Air assist swaps its on and off buttons on each tap.
        click(R.id.control_coolon);
        assertTrue(shown(R.id.control_cooloff) && !shown(R.id.control_coolon));
        click(R.id.control_cooloff);
        assertTrue(shown(R.id.control_coolon) && !shown(R.id.control_cooloff));
        waitFor(() -> tap.sent().endsWith("M9\n"));
        // A 50% power is sent as "S500.0".
        assertEquals("M3 S500.0\nG1 F1000\nM8\nM9\n", tap.sent());
    }

    /** Connects the link as the connect screen does, and waits for the first status on screen. */
    private void connect() throws Exception {
        // Dials the tap directly, as the connect screen would, without opening that screen.
        NettyClient.getInstance(null).connect("127.0.0.1", tap.port());
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.connectSuccess)));
        // Waiting for the first status at 0,0 gives the later position waits a known starting
        // point.
        waitForPosition("0.000mm", "0.000mm");
    }

    private void waitForPosition(String x, String y) throws Exception {
        waitFor(() -> x.equals(text(R.id.control_x)) && y.equals(text(R.id.control_y)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle() runs only tasks already due, unlike ConnectJobsTest's idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

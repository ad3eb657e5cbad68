package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import engraver.EngraverStandIn;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.netty.NettyClient;

/**
 * The Files tab of the main screen against the engraver stand-in over Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private EngraverStandIn engraver;
    private EngraverTap tap;

    /**
     * Resets the shared singletons and static flags so the next test starts unconnected in
     * Bluetooth module mode; tap and engraver exist only once the test has got past its first
     * half.
     */
    @After
    public void tearDown() throws Exception {
        NettyClient.getInstance(null).handleDisconnect();
        NewMainActivity.mMainHandler = null;
        Constants.CONNECT_MODE = 2;
        Constants.IS_WIFI = false;
        tap.close();
        engraver.close();
    }

    /** The file list laid out, or null before the tab shows. */
    private static RecyclerView list(NewMainActivity main) {
        RecyclerView list = main.findViewById(R.id.file_list_recyclerView);
        if (list != null) {
            // RecyclerView creates its row views only during layout, so a fixed 720 by 1200 pass
            // is needed before rows can be counted or read.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1200);
        }
        return list;
    }

    private static int rows(NewMainActivity main) {
        RecyclerView list = list(main);
        // A list that is not shown yet counts as zero rows, so waitFor can poll this before the
        // tab exists.
        return list == null ? 0 : list.getChildCount();
    }

    private static String cell(NewMainActivity main, int row, int id) {
        return ((TextView) list(main).getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Whether the link's status polling is on. */
    private static boolean polling() throws Exception {
        // The private getStatus flag of the connected NettyClient instance is read by reflection.
        Field getStatus = NettyClient.class.getDeclaredField("getStatus");
        getStatus.setAccessible(true);
        return getStatus.getBoolean(NettyClient.getInstance(null));
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pd_title)).getText().toString();
    }

    /**
     * List the SD files, frame one from its bounds, engrave it, busy device: the
     * dialog's Retry lists again.
     */
    @Test
    public void listFrameEngraveAndRetry() throws Exception {
        // a.nc's moves span X5 to X25 and Y5 to Y15; those are the bounds the frame must trace.
        File a = new File(tmp.getRoot(), "a.nc");
        Files.write(a.toPath(), "G0 X5 Y5\nG1 X25 Y15\n".getBytes());
        Files.write(new File(tmp.getRoot(), "b.nc").toPath(), "G0 X1 Y1\n".getBytes());
        // An accepted disclaimer keeps the gate dialog from covering the screen.
        app.getSharedPreferences("MKSLASER", 0).edit().putString("ACCEPT", "true").commit();
        // Before any connection (Bluetooth module mode, as on a fresh start) the tab lists nothing.
        Constants.CONNECT_MODE = 2;
        // This first activity is built before any link exists, so its list must stay empty.
        NewMainActivity fresh = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ((BottomNavigationView) fresh.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_files);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(fresh));
        Constants.currentLaserInfo = new LaserInfo();
        Constants.CONNECT_MODE = 0;
        Constants.IS_WIFI = true;
        engraver = new EngraverStandIn(0, 0, tmp.getRoot());
        tap = new EngraverTap(engraver.tcpPort());
        NettyClient.getInstance(new Handler(Looper.getMainLooper())).connect("127.0.0.1", tap.port());
        waitFor(() -> NettyClient.getInstance(null).getConnectStatus());
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // The activity is built only after the link is up, and waits for the first status reply
        // before using the tab.
        waitFor(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));

        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_files);
        waitFor(() -> rows(main) == 2);
        assertEquals("[ESP210]\n", tap.sent());
        assertEquals("a.nc", cell(main, 0, R.id.file_list_fileName));
        // The size cell shows the byte count of the file on disk, as a plain number.
        assertEquals(String.valueOf(a.length()), cell(main, 0, R.id.file_list_fileSize));
        assertEquals("b.nc", cell(main, 1, R.id.file_list_fileName));

        // A row tap asks for confirmation with the file name appended to the confirm_grave text.
        list(main).getChildAt(0).performClick();
        assertEquals(app.getString(R.string.confirm_grave) + "a.nc?", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bound_btn).performClick();
        // Framing asks for the bounds with [ESP801], turns the laser on and marks isclosingLight
        // while it moves.
        waitFor(() -> tap.sent().contains("M03"));
        assertTrue(PrefUtil.getInstance().get("isclosingLight", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !PrefUtil.getInstance().get("isclosingLight", true) && tap.sent().endsWith("M5\n"));
        // Traced with a.nc: M03 S20, jog to the corner X5 Y5, then X25, Y15, X5, back to X5 Y5,
        // and M5 once the flag clears.
        assertEquals("[ESP210]\n[ESP801]/a.nc\nM03 S20\n$J=G90 X5.0Y5.0 F3000\n$J=G90 X25.0 F3000\n$J=G90 Y15.0 F3000\n"
                + "$J=G90 X5.0 F3000\n$J=G90 X5.0Y5.0 F3000\nM5\n", tap.sent());
        // Advancing the looper clock two seconds lets a second M5 be sent after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> tap.sent().endsWith("M5\nM5\n"));

        // Other bounds replies: one that does not parse and error:20 close the dialog and resume
        // polling, and bounds after "ok" on the same line are framed.
        for (String reply : new String[]{"bounds:(1,2),(3,x)", "error:20", "ok bounds:(4,4),(24,14)"}) {
            list(main).getChildAt(0).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bound_btn).performClick();
            // Each reply goes straight to the handler as a code 5 message, as a bounds answer from
            // the link would.
            NewMainActivity.mMainHandler.dispatchMessage(Message.obtain(null, 5, reply));
            assertFalse(reply, ShadowDialog.getLatestDialog().isShowing());
            assertTrue(reply, polling());
        }
        waitFor(() -> !PrefUtil.getInstance().get("isclosingLight", true) && tap.sent().endsWith("M5\n"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> tap.sent().endsWith("M5\nM5\n"));
        // The third reply, (4,4),(24,14), must have been framed starting at X4 Y4 and then X24,
        // right after a 0x18 byte and its bounds request.
        assertTrue(tap.sent().contains("\u0018[ESP801]/a.nc\nM03 S20\n$J=G90 X4.0Y4.0 F3000\n$J=G90 X24.0 F3000\n"));

        list(main).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Confirming starts the job with [ESP220]/a.nc and the status turns to PRINTING.
        waitFor(() -> "PRINTING".equals(Constants.currentLaserInfo.getStatus()));
        assertTrue(tap.sent().endsWith("[ESP220]/a.nc\n"));
        list(main).getChildAt(1).performClick();
        // While printing, a tap on another row only shows the busy toast.
        assertEquals(app.getString(R.string.deviceBusy), ShadowToast.getTextOfLatestToast());

        main.sendCommand("[ESP220]/b.nc\n");
        waitFor(() -> app.getString(R.string.deviceBusy).equals(dialogTitle()));
        // c.nc is written before Retry, so the new listing must show three rows and end with
        // another [ESP210].
        Files.write(new File(tmp.getRoot(), "c.nc").toPath(), "G0 X2 Y2\n".getBytes());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> rows(main) == 3);
        assertTrue(tap.sent().endsWith("[ESP210]\n"));
    }
}

package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Locale;

import engraver.EngraverStandIn;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

/**
 * The launcher and the running-job screen, over Wi-Fi to the engraver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EngraverStandIn engraver;
    private EngraverTap tap;

    /**
     * CONNECT_MODE 0 is the Wi-Fi mode the NettyClient tests use; tearDown sets it back to 2.
     */
    @Before
    public void setUp() throws Exception {
        engraver = new EngraverStandIn(0, 0, tmp.getRoot());
        Constants.CONNECT_MODE = 0;
        Constants.currentLaserInfo = new LaserInfo();
    }

    /**
     * Only runningJobPromptAndPrintingScreen creates a tap, hence the null check.
     */
    @After
    public void tearDown() throws Exception {
        NettyClient.getInstance(null).handleDisconnect();
        if (tap != null) {
            tap.close();
        }
        engraver.close();
        Constants.CONNECT_MODE = 2;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MKSLASER", Context.MODE_PRIVATE);
    }

    /** The saved language is applied at start; the disclaimer gate reads, agrees, disagrees. */
    @Test
    public void languageAndDisclaimerGate() {
        // Stored before startup so the activity applies German on creation.
        prefs().edit().putString("LANGUAGE", "de").commit();
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();
        assertEquals(Locale.GERMAN, main.get().getResources().getConfiguration().locale);

        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // The gate cannot be dismissed by cancelling, only through its buttons.
        assertFalse(shadowOf(gate).isCancelable());
        // The neutral button opens the disclaimer text without answering the gate.
        gate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent read = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), read.getComponent().getClassName());
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, read).setup().get();
        String text = ((TextView) disclaimer.findViewById(R.id.tv_disclaimer_intro)).getText().toString();
        assertTrue(text.startsWith(disclaimer.getString(R.string.disclaimer_1)));
        assertTrue(text.contains(disclaimer.getString(R.string.disclaimer_23)));
        disclaimer.findViewById(R.id.re_back_btn).performClick();
        assertTrue(disclaimer.isFinishing());

        // ACCEPT is still unset, so coming back to the screen shows the gate again.
        main.pause().resume();
        gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // The positive button stores "true", after which a resume shows no gate.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", prefs().getString("ACCEPT", ""));
        main.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the answer removed a new activity asks again; the negative button stores "false"
        // and closes the app.
        prefs().edit().remove("ACCEPT").commit();
        NewMainActivity second = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", prefs().getString("ACCEPT", ""));
        assertTrue(second.isFinishing());
    }

    /** Tabs; link events reach the home tab's connect button through the view model. */
    @Test
    public void tabsAndConnectionRelay() throws Exception {
        prefs().edit().putString("ACCEPT", "true").commit();
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigationView);
        assertTrue(home(main).getView().findViewById(R.id.connect_btn).isShown());

        // No tap is needed here; the test only watches which connect button the home tab shows.
        NettyClient.getInstance(null).connect("127.0.0.1", engraver.tcpPort());
        waitFor(() -> home(main).getView().findViewById(R.id.hasconnect_btn).isShown());
        assertFalse(home(main).getView().findViewById(R.id.connect_btn).isShown());
        home(main).getView().findViewById(R.id.hasconnect_btn).performClick();
        assertEquals(NewConnectActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        nav.setSelectedItemId(R.id.nav_files);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof LaserFileFragment);
        nav.setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof MineFragment);
        // Returning to home makes a new fragment, which must still show the connected button.
        nav.setSelectedItemId(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        // A new home tab shows the live link state pushed again on the switch.
        assertTrue(home(main).getView().findViewById(R.id.hasconnect_btn).isShown());

        NettyClient.getInstance(null).handleDisconnect();
        waitFor(() -> home(main).getView().findViewById(R.id.connect_btn).isShown());
        assertEquals(main.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());

        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connect below fails.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        NettyClient.getInstance(null).connect("127.0.0.1", closed);
        // A failed connect shows the connectFail toast and leaves the plain connect button.
        waitFor(() -> main.getString(R.string.connectFail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(home(main).getView().findViewById(R.id.connect_btn).isShown());
    }

    private static androidx.fragment.app.Fragment fragment(NewMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static HomeFragment home(NewMainActivity main) {
        return (HomeFragment) fragment(main);
    }

    /**
     * The running-job prompt and screen: a job on the engraver brings the prompt, which opens the
     * screen; it shows the job, and stop sends Ctrl-X, after which the next status report (code 5)
     * finds the engraver idle and the screen ends.
     */
    @Test
    public void runningJobPromptAndPrintingScreen() throws Exception {
        Files.write(new File(tmp.getRoot(), "job.nc").toPath(), "G0 X0 Y0\nG1 X10 Y0\nG1 X10 Y10\n".getBytes());
        prefs().edit().putString("ACCEPT", "true").commit();
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();
        tap = new EngraverTap(engraver.tcpPort());
        NettyClient.getInstance(null).connect("127.0.0.1", tap.port());
        waitFor(() -> NettyClient.getInstance(null).getConnectStatus());
        // The job is started from the app while the launcher is in front, which brings the
        // running-job prompt.
        main.get().sendCommand("[ESP220]/job.nc\n");

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NormalDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.gravingChange),
                ((TextView) prompt.findViewById(R.id.pd_title)).getText().toString());
        // The link stores the job's name and progress just after it reports the status.
        waitFor(() -> "job.nc".equals(PrefUtil.getInstance().get("engravingName", "")));
        prompt.findViewById(R.id.confirm_btn).performClick();
        assertFalse(prompt.isShowing());
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PrintingActivity.class.getName(), intent.getComponent().getClassName());
        // The printing screen gets no extras; it reads the job's name and progress from what the
        // link stored.
        assertNull(intent.getExtras());

        // The launcher is paused and stopped, as it would be behind the printing screen.
        main.pause().stop();
        PrintingActivity printing = Robolectric.buildActivity(PrintingActivity.class, intent).setup().get();
        assertEquals("job.nc", ((TextView) printing.findViewById(R.id.printing_name)).getText().toString());
        assertEquals("PRINTING", ((TextView) printing.findViewById(R.id.printing_status)).getText().toString());
        ProgressBar bar = printing.findViewById(R.id.printing_progressbar);
        // The percentage starts with the bar's whole progress, e.g. progress 37 needs text like
        // "37.5%".
        assertTrue(((TextView) printing.findViewById(R.id.printing_progress)).getText().toString()
                .matches(bar.getProgress() + "\\.\\d+%"));

        printing.findViewById(R.id.printing_stop).performClick();
        Dialog stop = ShadowDialog.getLatestDialog();
        assertEquals(printing.getString(R.string.confirm_stop),
                ((TextView) stop.findViewById(R.id.pd_title)).getText().toString());
        // Nothing reaches the engraver before the stop is confirmed.
        assertFalse(tap.sent().contains("\u0018"));
        stop.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> tap.sent().contains("\u0018"));
        // The screen ends only after the next status report finds the engraver idle.
        waitFor(printing::isFinishing);
        assertEquals("IDLE", Constants.currentLaserInfo.getStatus());
    }
}

package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import cn.wandersnail.ble.Device;
import engraver.EngraverStandIn;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Service.SliceService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;
import evbenor.com.mkslaser.views.mksdraw.DrawStorage;
import evbenor.com.mkslaser.views.mksdraw.ProjectInfo;

/**
 * The engrave settings screen with a saved design, against the engraver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SliceJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private EngraverStandIn engraver;
    private EngraverTap tap;

    /**
     * Every test starts from Wi-Fi mode with an empty LaserInfo; the Bluetooth test switches to
     * mode 1 itself.
     */
    @Before
    public void setUp() {
        Constants.currentLaserInfo = new LaserInfo();
        Constants.CONNECT_MODE = 0;
        Constants.IS_WIFI = true;
        // The singleton is created here with a main-looper handler, so later getInstance(null)
        // calls use it.
        NettyClient.getInstance(new Handler(Looper.getMainLooper()));
        // What the system does on bindService: hand over the running service's binder.
        SliceService service = Robolectric.buildService(SliceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SliceService.class), service.onBind(null));
    }

    /**
     * Shared statics go back to Bluetooth module mode; the activity handler is cleared so the next
     * activity sets its own.
     */
    @After
    public void tearDown() throws Exception {
        NettyClient.getInstance(null).handleDisconnect();
        NewSliceSettingsActivity.mMainHandler = null;
        Constants.CONNECT_MODE = 2;
        Constants.IS_WIFI = false;
        // Only startConnected sets tap and engraver, and it sets both together.
        if (tap != null) {
            tap.close();
            engraver.close();
        }
    }

    /**
     * A design saved as the editor saves it: the 400 mm canvas at 4 px/mm, white with a black
     * 20 mm square whose top left is at 10 mm, 370 mm; the screen's extras point at it.
     */
    private Intent design() {
        Bitmap canvas = Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888);
        canvas.eraseColor(Color.WHITE);
        int[] black = new int[80 * 80];
        Arrays.fill(black, Color.BLACK);
        // Pixels 40 to 119 across and 1480 to 1559 down: divided by 4 px/mm that is X10 to X30 mm
        // and 370 to 390 mm from the top.
        canvas.setPixels(black, 0, 80, 40, 1480, 80, 80);
        // The project p1 is stored the way the editor stores it, with an empty list as its second
        // part.
        DrawStorage.saveProject(app, new DrawProject(new ProjectInfo("p1", ToolUtil.saveBitmapToFile(app, canvas)), new ArrayList<>()));
        // The screen opens on a JPEG copy of the canvas at quality 100 and names project p1.
        return new Intent(app, NewSliceSettingsActivity.class).putExtra("from", "0")
                .putExtra("path", ToolUtil.saveImage(app, canvas, 100)).putExtra("projectName", "p1");
    }

    /** The screen, then its Wi-Fi link to the stand-in, which reports that it is idle. */
    private NewSliceSettingsActivity startConnected() throws Exception {
        // The screen is built before the link exists and receives the idle status once the link is
        // up.
        NewSliceSettingsActivity activity = Robolectric.buildActivity(NewSliceSettingsActivity.class, design()).setup().get();
        engraver = new EngraverStandIn(0, 0, tmp.getRoot());
        tap = new EngraverTap(engraver.tcpPort());
        // Going through the tap lets tests compare every byte the app sent.
        NettyClient.getInstance(null).connect("127.0.0.1", tap.port());
        waitFor(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        return activity;
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pd_title)).getText().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** Without a link: mode and direction popups, then connect first. */
    @Test
    public void optionsAndConnectFirst() {
        NewSliceSettingsActivity activity = Robolectric.buildActivity(NewSliceSettingsActivity.class, design()).setup().get();
        // The screen starts with laser mode M4 stored.
        assertEquals("M4", PrefUtil.getInstance().get("LaserMode", ""));

        click(activity, R.id.option_laser_mode_line);
        // The first choice stores M3 and the popup closes.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_choice_1).performClick();
        assertEquals("M3", PrefUtil.getInstance().get("LaserMode", ""));
        assertEquals("M3", ((TextView) activity.findViewById(R.id.option_laser_mode_text)).getText().toString());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        click(activity, R.id.option_laser_direction_line);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_choice_2).performClick();
        assertEquals("V", PrefUtil.getInstance().get("LaserDirection", ""));
        // The label is checked against a fixed literal rather than a string resource.
        assertEquals("垂直", ((TextView) activity.findViewById(R.id.option_laser_direction)).getText().toString());

        // With no link, engraving asks to connect first and the confirm button opens the connect
        // screen.
        click(activity, R.id.setting_grave);
        assertEquals(text(R.string.connectFirst), dialogTitle());
        clickDialog(R.id.confirm_btn);
        assertEquals(NewConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * On a German phone: the content box found on the design is traced at frame power,
     * then the laser goes off.
     */
    @Test
    @Config(qualifiers = "de")
    public void frameDesign() throws Exception {
        // Under the "de" qualifier numbers would format with decimal commas, which the commands
        // must not carry.
        NewSliceSettingsActivity activity = startConnected();
        click(activity, R.id.setting_frame);
        waitFor(() -> tap.sent().contains("M03"));
        assertTrue(PrefUtil.getInstance().get("isclosingLight", false));
        waitFor(() -> !PrefUtil.getInstance().get("isclosingLight", true) && tap.sent().endsWith("M5\n"));
        // Traced with the square: Y is measured up from the bottom of the 400 mm canvas, so 370
        // and 390 mm from the top become Y30 and Y10; the frame jogs to X10 Y30, turns on at
        // S50.00 and goes X30, Y10, X10 and back.
        assertEquals("$J=G90 X10 Y30 F3000\nM03 S50.00\n$J=G90 X30 F3000\n$J=G90 Y10 F3000\n$J=G90 X10 F3000\n"
                + "$J=G90 X10 Y30 F3000\nM5\n", tap.sent());
        // Advancing the looper two seconds lets the second M5 follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> tap.sent().endsWith("M5\nM5\n"));
    }

    /** The fields keep their limits and an engrave with a missing or zero value is refused. */
    @Test
    public void parametersAreChecked() throws Exception {
        NewSliceSettingsActivity activity = startConnected();
        EditText name = activity.findViewById(R.id.param_name);
        EditText speed = activity.findViewById(R.id.param_speed);
        EditText power = activity.findViewById(R.id.param_power);
        EditText counts = activity.findViewById(R.id.param_counts);
        EditText linespace = activity.findViewById(R.id.param_linespace);

        // Each refusal must be reached in order, so every field is set right again before the next
        // check.
        name.setText("");
        click(activity, R.id.setting_grave);
        assertEquals(text(R.string.input_fileName), ShadowToast.getTextOfLatestToast());
        name.setText("Box");

        // While focused the speed shows 1000 with no unit.
        speed.requestFocus();
        assertEquals("1000", speed.getText().toString());
        // Values above 8000 are cut to 8000 as they are typed.
        speed.setText("9000");
        assertEquals("8000", speed.getText().toString());
        // A zero speed is refused with input_speed_invalid when engraving.
        speed.setText("0");
        click(activity, R.id.setting_grave);
        assertEquals(text(R.string.input_speed_invalid), ShadowToast.getTextOfLatestToast());
        speed.requestFocus();
        speed.setText("1200");
        speed.clearFocus();
        // Losing focus adds the mm/min unit to the text.
        assertEquals("1200mm/min", speed.getText().toString());

        power.requestFocus();
        power.setText("150");
        // Power is capped at 100.
        assertEquals("100", power.getText().toString());
        power.setText("12.34");
        // Only one decimal place is kept, so 12.34 becomes 12.3.
        assertEquals("12.3", power.getText().toString());
        power.setText("");
        click(activity, R.id.setting_grave);
        assertEquals(text(R.string.input_power), ShadowToast.getTextOfLatestToast());
        power.requestFocus();
        power.setText("0");
        power.clearFocus();
        // A power of 0 becomes 0.1 and gains a percent sign on losing focus.
        assertEquals("0.1%", power.getText().toString());

        counts.setText("12");
        // Pass count is capped at 10 and line spacing at 20.
        assertEquals("10", counts.getText().toString());
        counts.setText("0");
        click(activity, R.id.setting_grave);
        // The zero-count and zero-spacing refusals are fixed literals, not string resources.
        assertEquals("雕刻次数不能为0", ShadowToast.getTextOfLatestToast());
        counts.setText("2");

        linespace.setText("25");
        assertEquals("20", linespace.getText().toString());
        linespace.setText("0");
        click(activity, R.id.setting_grave);
        assertEquals("线条间隔不能为0", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Over Wi-Fi: an upload cancelled while the host takes it, then slicing,
     * upload to port 80 and the job started; the running job offers its screen and can be stopped.
     * A German phone writes decimal commas, which the G-code must not take.
     */
    @Test
    @Config(qualifiers = "de")
    public void engraveOverWifi() throws Exception {
        NewSliceSettingsActivity activity = startConnected();
        ((Switch) activity.findViewById(R.id.param_cool)).setChecked(true);
        ((EditText) activity.findViewById(R.id.param_counts)).setText("2");
        ((EditText) activity.findViewById(R.id.param_linespace)).setText("20");
        // This socket on port 80 takes the upload but never answers, holding it open long enough
        // to press Cancel; the 5 s timeout makes accept fail instead of hanging if no upload
        // comes.
        try (ServerSocket silent = new ServerSocket(80)) {
            silent.setSoTimeout(5000);
            click(activity, R.id.setting_grave);
            Socket upload = silent.accept();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.CancelBtn).getVisibility() == View.VISIBLE);
            clickDialog(R.id.CancelBtn);
            waitFor(() -> text(R.string.upload_canceled).equals(dialogTitle()));
            clickDialog(R.id.confirm_btn);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            upload.close();
        }
        // A cancelled upload must never start a job.
        assertFalse(tap.sent().contains("[ESP220]"));

        try (EngraverStandIn http = new EngraverStandIn(0, 80, tmp.getRoot())) {
            click(activity, R.id.setting_grave);
            waitFor(() -> text(R.string.uploadSuccess).equals(dialogTitle()));
            String gcode = new String(Files.readAllBytes(new File(tmp.getRoot(), "DLC32001.nc").toPath()));
            // The first line is traced along X from X10 to X30 at S50; the next starts back at X30
            // 0.2 mm lower, so lines alternate direction.
            assertTrue(gcode, gcode.startsWith("; MKS Bounds: X10 Y10.0 to X30 Y30.0\nG90\nM4 S0\nM8\nF1000\n"
                    + "G0 X10.0 Y30.0 S0\nG1 X30.0 S50\nG0 X30.0 Y29.8 S0\nG1 X10.0 S50\n"));
            // Two passes repeat the start move, so splitting on it gives 3 parts.
            assertEquals(3, gcode.split("G0 X10.0 Y30.0 S0").length);
            // The last line sits at Y10.2 and runs back to X10, then the laser goes off and the
            // head returns to X0 Y0; the cooling switch is on, and the program opens with M8 and
            // closes with M9.
            assertTrue(gcode.endsWith("G0 X30.0 Y10.2 S0\nG1 X10.0 S50\nM5\nG90\nG0 X0 Y0\nM9\n"));
            clickDialog(R.id.confirm_btn);
            waitFor(() -> "PRINTING".equals(Constants.currentLaserInfo.getStatus()));
            // Confirming the upload starts the job on the uploaded file.
            assertTrue(tap.sent().endsWith("[ESP220]/DLC32001.nc\n"));

            waitFor(() -> text(R.string.gravingChange).equals(dialogTitle()));
            clickDialog(R.id.confirm_btn);
            Intent printing = shadowOf(activity).getNextStartedActivity();
            assertEquals(PrintingActivity.class.getName(), printing.getComponent().getClassName());
            // The printing screen gets an image of the square alone: 20 mm at 4 px/mm is 80 px
            // wide.
            assertEquals(80, BitmapFactory.decodeFile(Uri.parse(printing.getStringExtra("path")).getPath()).getWidth());

            // While printing, the engrave button asks to stop; confirming sends 0x18 and the
            // status returns to IDLE.
            click(activity, R.id.setting_grave);
            assertEquals(text(R.string.confirm_stop), dialogTitle());
            clickDialog(R.id.confirm_btn);
            waitFor(() -> tap.sent().endsWith("\u0018"));
            waitFor(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        }
    }

    /**
     * Over Bluetooth (the EasyBLE link on Robolectric's GATT shadows): the sliced file
     * is announced with [ESP486], sent after the engraver's "ok", and the transfer can be cancelled.
     */
    @Test
    public void engraveOverBluetooth() throws Exception {
        // Mode 1 routes commands through the BLE link rather than Wi-Fi.
        Constants.CONNECT_MODE = 1;
        Constants.IS_WIFI = false;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothService ble = BluetoothService.getInstance(new Handler(Looper.getMainLooper()));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Reconnect count 0 is set before connecting; -1 is set at the end before disconnecting.
        ble.setReConnectCounts(0);
        ble.connect(new Device(device, "MKS_BLE", -40));
        // The newest GATT object made for the device is the one the link uses.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The UART-style service has a write characteristic and a notify characteristic whose
        // 0x2902 descriptor is the standard client configuration one that turns notifications on.
        BluetoothGattService uart = new BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reporting the connection after the service is added lets discovery find it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        bleWait(ble::getConnectStatus);
        ble.setGetStatus(false);

        NewSliceSettingsActivity activity = Robolectric.buildActivity(NewSliceSettingsActivity.class, design()).setup().get();
        // A status report fed as a notification is what sets the status to IDLE.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, "<Idle|MPos:0.000,0.000,0.000>\r\n".getBytes());
        bleWait(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        ((EditText) activity.findViewById(R.id.param_name)).setText("B");
        // Vertical scanning runs the lines along Y, one column per line spacing.
        click(activity, R.id.option_laser_direction_line);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_choice_2).performClick();
        click(activity, R.id.setting_grave);
        // Slicing ends with the file announced by [ESP486] and its name, written to the write
        // characteristic.
        bleWait(() -> Arrays.equals("[ESP486]/B.nc\n".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));

        File file = new File(app.getExternalFilesDirs(null)[0], "B.nc");
        String gcode = new String(Files.readAllBytes(file.toPath()));
        // Vertical scanning moves each line along Y, from Y30 down to Y10, then steps X by 0.1 and
        // comes back up.
        assertTrue(gcode, gcode.contains("F1000\nG0 X10.0 Y30.0 S0\nG1 Y10.0 S50\nG0 X10.1 Y10.0 S0\nG1 Y30.0 S50\n"));
        long size = file.length();
        // Over 5000 bytes means the file is still being sent when Cancel is pressed below.
        assertTrue(size > 5000);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, "ok\r\n".getBytes());
        // After the engraver's "ok" the next bytes written must be exactly these four.
        bleWait(() -> Arrays.equals(new byte[]{0x0a, (byte) 0xa0, 0x13, (byte) 0x88}, shadowOf(gatt).getLatestWrittenBytes()));

        clickDialog(R.id.CancelBtn);
        // Cancel may be seen only between writes, so at most 12 "ok" replies are fed until the
        // title shows upload_canceled.
        for (int i = 0; i < 12 && !text(R.string.upload_canceled).equals(dialogTitle()); i++) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, "ok\r\n".getBytes());
            bleWait(() -> true);
        }
        assertEquals(text(R.string.upload_canceled), dialogTitle());
        ble.setReConnectCounts(-1);
        ble.disConnect();
        bleWait(() -> !ble.getConnectStatus());
    }

    /**
     * n must be a single digit for the UUID's first group to keep 8 hex characters.
     */
    private static UUID uuid(int n) {
        return UUID.fromString("6e40000" + n + "-b5a3-f393-e0a9-e50e24dcca9e");
    }

    /** Runs the main looper with its clock, as the Bluetooth link's paced writes need. */
    private static void bleWait(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms real sleep and 50 ms of looper time: about 5 s of wall time
        // and 12.5 s of looper clock.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One more 50 ms step runs even when the condition already holds, so bleWait(() -> true)
        // just advances the clock once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(condition.getAsBoolean());
    }
}

package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.feasycom.common.bean.FscDevice;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import engraver.EngraverStandIn;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.network.RestClient;

/**
 * The profile tab, the BLE firmware update over the stand-in's HTTP side and
 * Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NewMainActivity main;

    /**
     * Accepting the disclaimer first keeps the gate dialog out of the way, and a new LaserInfo
     * drops any state left from another test.
     */
    @Before
    public void profileTab() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MKSLASER", Context.MODE_PRIVATE)
                .edit().putString("ACCEPT", "true").commit();
        Constants.currentLaserInfo = new LaserInfo();
        main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Constants.BLE_MODE = 2;
        Constants.CONNECT_MODE = 2;
    }

    private View view(int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The application shadow keeps the latest popup window shown, which the rows' choices are read
     * from.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Presses the confirm button of the newest two-button dialog and returns its title. */
    private static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.pd_title)).getText().toString();
        dialog.findViewById(R.id.confirm_btn).performClick();
        return title;
    }

    /**
     * Takes the next started intent and fails unless it targets the given screen.
     */
    private Intent started(Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A language from the popup is stored and the launcher restarts in it. */
    @Test
    public void languageSwitchRestarts() {
        assertEquals(main.getString(R.string.language_auto), text(R.id.about_language));
        view(R.id.language_line).performClick();
        ListView list = popup().getContentView().findViewById(R.id.lv_language);
        assertTrue(popup().isShowing());
        // Position 2 in the language list stores "de"; picking it closes the popup and finishes
        // the launcher.
        list.performItemClick(null, 2, 2);
        assertFalse(popup().isShowing());
        assertTrue(main.isFinishing());
        assertEquals("de", main.getSharedPreferences("MKSLASER", Context.MODE_PRIVATE).getString("LANGUAGE", ""));

        // The restart intent the launcher started is used to build the new launcher, which must
        // come up in German.
        main = Robolectric.buildActivity(NewMainActivity.class, started(main, NewMainActivity.class)).setup().get();
        assertEquals(Locale.GERMAN, main.getResources().getConfiguration().locale);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Deutsch", text(R.id.about_language));
    }

    /** The module popup stores ESP32 (mode 1) or Feasycom (mode 2). */
    @Test
    public void bleModuleType() {
        // With no BLEMode stored the row shows Feasycom.
        assertEquals("Feasycom", text(R.id.about_ble));
        view(R.id.ble_line).performClick();
        popup().getContentView().findViewById(R.id.popup_choice_1).performClick();
        assertEquals("ESP32", PrefUtil.getInstance().get("BLEMode", ""));
        assertEquals(1, Constants.BLE_MODE);
        assertEquals("ESP32", text(R.id.about_ble));
        assertFalse(popup().isShowing());
        view(R.id.ble_line).performClick();
        popup().getContentView().findViewById(R.id.popup_choice_2).performClick();
        assertEquals("Feasycom", PrefUtil.getInstance().get("BLEMode", ""));
        assertEquals(2, Constants.BLE_MODE);
    }

    /** Agreement, disclaimer (its second way in), clear cache, version. */
    @Test
    public void agreementCacheAndVersion() throws Exception {
        // The version line text is checked as the fixed string " V 1.0", leading space included.
        assertEquals(" V 1.0", text(R.id.version_line));
        view(R.id.userAgreement_line).performClick();
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class,
                started(main, UserAgreementActivity.class)).setup().get();
        assertEquals(main.getString(R.string.user_agreement),
                ((TextView) agreement.findViewById(R.id.tv_agreement)).getText().toString());
        agreement.findViewById(R.id.re_back_btn).performClick();
        assertTrue(agreement.isFinishing());
        view(R.id.disclaimer_line).performClick();
        started(main, DisclaimerActivity.class);

        // A 2048-byte file under the cache folder gives clearing something to delete.
        File cached = new File(main.getCacheDir(), "thumbs/a.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        view(R.id.cache_line).performClick();
        assertEquals(main.getString(R.string.clearCache_confirm), confirm());
        assertFalse(cached.exists());
        // After clearing, the size line shows zero bytes as "0B".
        assertEquals("0B", text(R.id.cache_line_size));
    }

    /**
     * In Feasycom mode with a known module version the update row shows; it picks the image,
     * drops the link and opens the update screen, which downloads the image from the server
     * (the stand-in's HTTP folder) and sends it to the module.
     */
    @Test
    public void bleFirmwareUpdate() throws Exception {
        String address = "00:11:22:33:44:77";
        // Bluetooth connect permission is granted first, as the shadowed Bluetooth calls below
        // need it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Constants.CONNECT_MODE = 2;
        // This socket is made before connecting, so the service's connection uses it and the
        // feeder below reaches the app.
        BluetoothSocket link = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        BluetoothFeasyService service = BluetoothFeasyService.getInstance();
        service.connect(new FscDevice(address, "MKS_BLE", -40));
        waitFor(service::getConnectStatus);
        assertEquals(View.GONE, view(R.id.update_ble_line).getVisibility());
        // The module answers the version query with a BT_VER line and ok.
        shadowOf(link).getInputStreamFeeder().write("[BT_VER:BT986_V2.1]\r\nok\r\n".getBytes());
        waitFor(() -> view(R.id.update_ble_line).isShown());
        // The version text drops the brackets of the reply.
        assertEquals("BT_VER:BT986_V2.1", text(R.id.version_ble_text));

        // The update row asks for confirmation, then opens the update screen with the image's file
        // name.
        view(R.id.update_ble_line).performClick();
        assertEquals(main.getString(R.string.confirm_update_ble), confirm());
        Intent intent = started(main, UpdateBLEActivity.class);
        assertEquals("BT986_Update.dfu", intent.getStringExtra("filename"));
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the update screen has dropped the Bluetooth link.
        assertFalse(service.getConnectStatus());

        // Two packets; under the 1 KB the socket shadow holds until it is read.
        byte[] image = new byte[1000];
        // Each byte is i*7 truncated to a byte, so a dropped or reordered byte changes the
        // comparison.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File firmware = new File(tmp.getRoot(), "upload/firmware/evbenor/BT986_Update.dfu");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), image);
        // The module restarts for the update: a new socket takes the connection.
        ShadowBluetoothDevice.reset();
        BluetoothSocket ota = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        try (EngraverStandIn server = new EngraverStandIn(0, 0, tmp.getRoot())) {
            PrefUtil.getInstance().put(RestClient.BASE_URL_KEY, "http://localhost:" + server.httpPort());
            UpdateBLEActivity update = Robolectric.buildActivity(UpdateBLEActivity.class, intent).setup().get();
            assertEquals("MKS_BLE", ((TextView) update.findViewById(R.id.ble_name)).getText().toString());
            update.findViewById(R.id.ble_update).performClick();
            assertEquals(update.getString(R.string.confirm_update), confirm());
            String finished = update.getString(R.string.upload_firmware_finish);
            waitFor(() -> finished.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pd_title)).getText().toString()));
        }
        byte[] received = new byte[image.length];
        // readFully fails with an end-of-stream error if fewer than 1000 bytes reached the new
        // socket.
        new DataInputStream(shadowOf(ota).getOutputStreamSink()).readFully(received);
        assertArrayEquals(image, received);
    }
}

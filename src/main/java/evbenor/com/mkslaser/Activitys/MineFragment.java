/*
 * Builds the settings page as a fragment. It inflates the layout and sends each row's click to a
 * popup, dialog or activity, and it shows the app version, cache size, chosen language and
 * Bluetooth module mode. On each resume, connection state is read from the service that
 * Constants.CONNECT_MODE selects, and the static mMainHandler is passed to that service's
 * getInstance. Messages with code 5 copy Constants.currentLaserInfo into laserInfo and, in mode 2,
 * can reveal the Bluetooth firmware row and its update button. Language choices are saved to the
 * MKSLASER preferences and applied to the resources locale, and then the activity is finished and
 * NewMainActivity is started.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnLanguageViewOnClickListener;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LanInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.CacheUtil;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.BleModePopupWindow;
import evbenor.com.mkslaser.views.LanguagePopupWindowNew;
import evbenor.com.mkslaser.views.NormalDialog;

public class MineFragment extends Fragment implements View.OnClickListener, OnLanguageViewOnClickListener{

    private View mview;

    private View re_back_btn;
    private View language_btn;
    private View ble_line;
    private TextView about_ble;

    private NormalDialog normalDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog loadDialog;
    private DownloadManager downloadManager;

    private View disclaimer_btn;
    private View userAgreement_btn;
    private View cache_btn;
    private TextView cache_textView;
    private View checkVersion_btn;
    private TextView versionTextView;
    private LinearLayout versionBleLineView;
    private TextView versionBleTextView;

    private LanguagePopupWindowNew languageWindow;
    private BleModePopupWindow bleModePopupWindow;
    private TextView about_languageView;
    private View aboutView;

    /**
     * Filled by setVersion from the installed package's versionName; it stays "" if the package
     * lookup throws.
     */
    private String versionName = "";
    private boolean isLoadingAPK = false;

    /**
     * Last known link state. It is set from the selected service in setSocketHandel, by handler
     * codes 0, 6 and 7, and to true by dealMassage when a non-empty status is present.
     * preUpdateBLE opens its dialog only while this is true.
     */
    private boolean isConnect = false;
    /**
     * Set true in onResume; code 5 messages are processed only while this is true.
     */
    private boolean isActive = false;
    DownloadManager.Request request;
    private LaserInfo laserInfo;
    /**
     * Static and replaced on every onCreateView, so any later getInstance(mMainHandler) call
     * receives the instance created most recently.
     */
    public static Handler mMainHandler;
    private LinearLayout update_ble_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mview = inflater.inflate(R.layout.activity_about, container, false);
        // initUI must run first: initResourse and setVersion write to about_languageView and
        // versionTextView, which are only looked up there.
        initUI();
        initResourse();
        setVersion();
        // Created with the no-argument constructor on the UI thread, so it binds to the main
        // looper and handleMessage can touch views directly.
        mMainHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 0 marks the link as down and reports a connection failure.
                    case 0:
                        isConnect = false;
                        Toast.makeText(getActivity(), R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    // The string form of msg.obj is passed along, but dealMassage reads its data
                    // from Constants.currentLaserInfo.
                    case 5:
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                        }
                        break;
                    // Codes 6 and 7 only flip isConnect to true or false; the firmware row is not
                    // touched until the next resume or code 5 message.
                    case 6:
                        isConnect = true;
                        break;
                    case 7:
                        isConnect = false;
                        break;
                }
            }
        };

        return mview;
    }
    @Override
    public void  onResume(){
        super.onResume();
        isActive = true;
        // With no stored value the default "Feasycom" applies, which gives mode 2; any other
        // stored string gives mode 1. This is re-read on every resume.
        if(PrefUtil.getInstance().get("BLEMode","Feasycom").equals("Feasycom")){
            Constants.BLE_MODE = 2;
        }else {
            Constants.BLE_MODE = 1;
        }
        // Runs after BLE_MODE is set so that the connection status is refreshed each time the page
        // becomes visible.
        setSocketHandel();
    }
    public void setSocketHandel(){
        // CONNECT_MODE 1 uses BluetoothService, 2 uses BluetoothFeasyService, and any other value
        // falls through to NettyClient.
        if(Constants.CONNECT_MODE == 1){
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }else if(Constants.CONNECT_MODE == 2){
            isConnect = BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus();
        }else {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }
        // The firmware row and update button appear only when connected in mode 2 and the laser
        // reports a non-empty BLE version. The GONE check means the text is set only when the row
        // is first revealed. In every other case both views are hidden, so disconnecting or
        // changing mode removes the update entry on the next resume.
        if(isConnect && Constants.CONNECT_MODE == 2){
            if(laserInfo!=null && versionBleLineView.getVisibility() == View.GONE && laserInfo.getBleVersion()!=null && !laserInfo.getBleVersion().isEmpty() ){
                versionBleLineView.setVisibility(View.VISIBLE);
                update_ble_btn.setVisibility(View.VISIBLE);
                versionBleTextView.setText(laserInfo.getBleVersion());
            }
        }else{
            versionBleLineView.setVisibility(View.GONE);
            update_ble_btn.setVisibility(View.GONE);
        }
    }

    private void dealMassage(String str) {
        // A non-empty status field is treated as proof of a live link, even if no code 6 message
        // has arrived.
        laserInfo = Constants.currentLaserInfo;
        if(laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()){
            isConnect = true;
        }
        // Same reveal rule as in setSocketHandel, but this path never hides the row.
        if(Constants.CONNECT_MODE == 2){
            if(laserInfo!=null && versionBleLineView.getVisibility() == View.GONE && laserInfo.getBleVersion()!=null && !laserInfo.getBleVersion().isEmpty() ){
                versionBleLineView.setVisibility(View.VISIBLE);
                update_ble_btn.setVisibility(View.VISIBLE);
                versionBleTextView.setText(laserInfo.getBleVersion());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up each row in mview and registers this fragment as its click listener. A row's case
     * in onClick is reached only if the row is registered here.
     */
    public void initUI(){
        re_back_btn = mview.findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        language_btn = mview.findViewById(R.id.language_line);
        language_btn.setOnClickListener(this);
        ble_line = mview.findViewById(R.id.ble_line);
        ble_line.setOnClickListener(this);
        about_ble = mview.findViewById(R.id.about_ble);
        // The label shows the stored mode name, or "Feasycom" when nothing is stored.
        String bleModel = PrefUtil.getInstance().get("BLEMode","Feasycom");
        about_ble.setText(bleModel);
        bleModePopupWindow = new BleModePopupWindow(getActivity());
        bleModePopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View v, PrinterFiles fileInfo, int position) {

            }
            @Override
            public void onItemClick(View v, FileInfo fileInfo, int position) {

            }
            @Override
            public void onItemClick(View v, String item, int position) {
                // Position 2 stores "Feasycom" and mode 2; every other position, for example 0 or
                // 1, stores "ESP32" and mode 1. The label is then re-read from preferences, so it
                // shows exactly what was saved.
                if(position ==2){
                    PrefUtil.getInstance().put("BLEMode","Feasycom");
                    Constants.BLE_MODE = 2;
                }else {
                    PrefUtil.getInstance().put("BLEMode","ESP32");
                    Constants.BLE_MODE = 1;
                }
                String bleModel = PrefUtil.getInstance().get("BLEMode","Feasycom");
                about_ble.setText(bleModel);
            }
        });
        disclaimer_btn = mview.findViewById(R.id.disclaimer_line);
        disclaimer_btn.setOnClickListener(this);
        userAgreement_btn = mview.findViewById(R.id.userAgreement_line);
        userAgreement_btn.setOnClickListener(this);
        cache_btn = mview.findViewById(R.id.cache_line);
        cache_btn.setOnClickListener(this);
        checkVersion_btn = mview.findViewById(R.id.check_version_line);
        checkVersion_btn.setOnClickListener(this);

        cache_textView = mview.findViewById(R.id.cache_line_size);
        // If CacheUtil throws, the error is only logged and the label keeps its layout text.
        try {
            String size = CacheUtil.getTotalSize(getActivity());
            cache_textView.setText(size);
        } catch (Exception e) {
            e.printStackTrace();
        }

        about_languageView = mview.findViewById(R.id.about_language);

        languageWindow = new LanguagePopupWindowNew(getActivity());
        // Language picks are delivered to this fragment's onItemClick.
        languageWindow.setOnItemClickListener(this);

        // Both popups use this view as their anchor.
        aboutView = mview.findViewById(R.id.about_layout);
        versionTextView = mview.findViewById(R.id.version_line);
        downloadManager = (DownloadManager) getActivity().getSystemService(getActivity().DOWNLOAD_SERVICE);

        versionBleLineView = mview.findViewById(R.id.version_ble_line);
        // The firmware row and update button start hidden; setSocketHandel and dealMassage decide
        // when to show them.
        versionBleLineView.setVisibility(View.GONE);
        versionBleTextView = mview.findViewById(R.id.version_ble_text);

        update_ble_btn = mview.findViewById(R.id.update_ble_line);
        update_ble_btn.setVisibility(View.GONE);
        update_ble_btn.setOnClickListener(this);
    }

    /**
     * Shows the installed version with a prefix; for example, versionName "1.2.3" is displayed as
     * " V 1.2.3".
     */
    private void setVersion(){
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            String version = packageInfo.versionName;
            versionTextView.setText(" V " + version);
            versionName = version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initResourse() {
        // Reads the same MKSLASER file and LANGUAGE key that saveLanguage writes.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS);
        String language = sharedPreferences.getString("LANGUAGE", "");
        // Each saved code maps to the language's own name. An empty value, "auto" (saved by
        // setLanguage(1-3) option 3), or any unknown code shows the language_auto string.
        if (language.equals("zh")) {
            about_languageView.setText("中文");
        } else if (language.equals("en")) {
            about_languageView.setText("English");
        } else if (language.equals("de")) {
            about_languageView.setText("Deutsch");
        } else if (language.equals("es")) {
            about_languageView.setText("Español");
        } else if (language.equals("fr")) {
            about_languageView.setText("Français");
        } else if (language.equals("it")) {
            about_languageView.setText("Italiano");
        } else if (language.equals("jp")) {
            about_languageView.setText("日本語");
        } else if (language.equals("ko")) {
            about_languageView.setText("한국인");
        } else if (language.equals("ru")) {
            about_languageView.setText("Русский язык");
        } else {
            about_languageView.setText(getResources().getString(R.string.language_auto));
        }
    }

    /**
     * Dismisses loadDialog if it exists; a null dialog is skipped.
     */
    private void closeLoadingDialog() {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    /**
     * Does nothing unless connected in mode 2, so tapping the update row in any other state has no
     * effect.
     */
    public void preUpdateBLE() {
        if(isConnect && Constants.CONNECT_MODE == 2){
            normalDialog = ToolUtil.openDialog(getActivity());
            normalDialog.setTitle(getResources().getString(R.string.confirm_update_ble));
            normalDialog.setCancelText(getResources().getString(R.string.cancel));
            normalDialog.setOtherText(getResources().getString(R.string.confirm));
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            // The dialog is sized to 90% of screen width and 40% of height; on a 1080×2340 display
            // that is 972×936.
            int width = (int) (size.x * 0.9f);
            int height = (int) (size.y * 0.4f);
            normalDialog.setSize(width, height);
            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {

                @Override
                public void Cancel() {
                    normalDialog.dismiss();
                }
                @Override
                public void Other() {
                    normalDialog.dismiss();
                    // Laser info is re-read at confirm time, because it may have changed since the
                    // dialog opened.
                    laserInfo = Constants.currentLaserInfo;
                    String filename = "";
                    // The firmware file is chosen by substring, tested in the order 986, 836,
                    // 9101, so a version containing both "986" and "836" gets the 986 file. A
                    // version matching none of them shows optError and stops.
                    if(laserInfo.getBleVersion().contains("986")){
                        filename = "BT986_Update.dfu";
                    }else if(laserInfo.getBleVersion().contains("836")){
                        filename = "BT836B_Update.dfu";
                    }else if(laserInfo.getBleVersion().contains("9101")){
                        filename = "BT9101_Update.dfu";
                    }else{
                        Toast.makeText(getActivity(),R.string.optError, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The update proceeds only if BluetoothFeasyService has a last connected
                    // device; it disconnects that device first, then opens UpdateBLEActivity with
                    // the .dfu name in the "filename" extra.
                    if(BluetoothFeasyService.getInstance(mMainHandler).lastConnectDevice != null){
                        BluetoothFeasyService.getInstance(mMainHandler).disConnect();
                    }else {
                        Toast.makeText(getActivity(),R.string.optError,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(),UpdateBLEActivity.class);
                    intent.putExtra("filename",filename);
                    startActivity(intent);
                }
            });
            normalDialog.show();
        }
    }
    @Override
    public void onClick(View view) {
        // Chooses the action by the clicked view's id; each id here matches a row registered in
        // initUI.
        switch (view.getId()) {
            case R.id.language_line:
                if (languageWindow != null) {
                    languageWindow.showPopupWindow(aboutView);
                }
                break;
            case R.id.ble_line:
                if (bleModePopupWindow != null) {
                    bleModePopupWindow.showPopupWindow(aboutView);
                }
                break;
            case R.id.disclaimer_line:
                startActivity(new Intent(getActivity(), DisclaimerActivity.class));
                break;
            case R.id.userAgreement_line:
                startActivity(new Intent(getActivity(), UserAgreementActivity.class));
                break;
            case R.id.cache_line:
                // 点击清理缓存
                normalDialog = ToolUtil.openDialog(getActivity());
                normalDialog.setTitle(getResources().getString(R.string.clearCache_confirm));
                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                int width = (int) (size.x * 0.9f);
                int height = (int) (size.y * 0.4f);
                normalDialog.setSize(width, height);
                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {

                    @Override
                    public void Cancel() {
                        normalDialog.dismiss();
                    }

                    @Override
                    public void Other() {
                        normalDialog.dismiss();
                        CacheUtil.clearCache(getActivity());
                        try {
                            // The size is recomputed after clearing, so the label shows the total
                            // that remains rather than the old figure.
                            String size = CacheUtil.getTotalSize(getActivity());
                            cache_textView.setText(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                normalDialog.show();
                break;
            case R.id.update_ble_line:
                preUpdateBLE();
                break;
        }
    }

    /**
     * Option 1 saves "zh" and applies simplified Chinese, and option 2 saves "en" and applies
     * English. Option 3 saves "auto" and follows the device default locale.
     */
    public void setLanguage(int laInfo) {
        switch (laInfo) {
            case 1:
                saveLanguage("zh");
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                // The Configuration returned by getConfiguration is changed in place and then
                // pushed back with updateConfiguration, so resources loaded afterwards use the new
                // locale.
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(configuration, metrics);
                break;
            case 2:
                saveLanguage("en");
                Resources resources1 = getResources();
                Configuration configuration1 = resources1.getConfiguration();
                DisplayMetrics metrics1 = resources1.getDisplayMetrics();
                configuration1.locale = Locale.ENGLISH;
                resources1.updateConfiguration(configuration1, metrics1);
                break;
            case 3:
                saveLanguage("auto");
                String language = Locale.getDefault().toString();
                // Any default locale whose string contains "zh", such as "zh_TW" or "zh_CN", gets
                // simplified Chinese; all others get English.
                if (language.contains("zh")) {
                    Resources resources2 = getResources();
                    Configuration configuration2 = resources2.getConfiguration();
                    DisplayMetrics metrics2 = resources2.getDisplayMetrics();
                    configuration2.locale = Locale.SIMPLIFIED_CHINESE;
                    resources2.updateConfiguration(configuration2, metrics2);
                } else {
                    Resources resources2 = getResources();
                    Configuration configuration2 = resources2.getConfiguration();
                    DisplayMetrics metrics2 = resources2.getDisplayMetrics();
                    configuration2.locale = Locale.ENGLISH;
                    resources2.updateConfiguration(configuration2, metrics2);
                }
                break;
            default:
                // Unknown choices fall back to English without saving
                Resources resources3 = getResources();
                Configuration configuration3 = resources3.getConfiguration();
                DisplayMetrics metrics3 = resources3.getDisplayMetrics();
                configuration3.locale = Locale.ENGLISH;
                resources3.updateConfiguration(configuration3, metrics3);
                break;
        }
        // After the locale change, the popup is closed, the bound phone is cleared, and the
        // activity is finished and NewMainActivity restarted. This way every screen is inflated again
        // under the new configuration.
        languageWindow.dismiss();
        AppContext.clearBindPhone();
        getActivity().finish();
        startActivity(new Intent(getActivity(), NewMainActivity.class));
    }

    /**
     * Saves the code, then takes the Locale from ToolUtil.getLan. That call is passed an editor on
     * the same preferences file, and the editor is not committed here. The restart sequence
     * matches setLanguage(int).
     */
    public void setLanguage(String language) {
        saveLanguage(language);
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("MKSLASER",
                Context.MODE_MULTI_PROCESS).edit();
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        configuration.locale = ToolUtil.getLan(language, edit);
        resources.updateConfiguration(configuration, metrics);
        languageWindow.dismiss();
        AppContext.clearBindPhone();
        getActivity().finish();
        startActivity(new Intent(getActivity(), NewMainActivity.class));
    }

    /**
     * commit writes synchronously, so the value is stored before the calling setLanguage finishes
     * the activity.
     */
    private void saveLanguage(String language) {
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("MKSLASER",
                Context.MODE_MULTI_PROCESS).edit();
        edit.putString("LANGUAGE", language);
        edit.commit();
    }

    /**
     * The first call creates and shows an indeterminate, non-cancelable dialog. Later calls change
     * the title and message only while it is showing; a hidden dialog is shown again with its
     * previous text.
     */
    private void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), title, message, true, false);
        } else if (progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
        }
        progressDialog.show();
    }

    private void closeProgressDialog() {
        // Dismisses only a dialog that exists and is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same steps as setLanguage(String), using the code from laInfo.getValue for both the saved
     * value and the locale lookup.
     */
    public void setLanguage(LanInfo laInfo) {
        saveLanguage(laInfo.getValue());
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("MKSLASER",
                Context.MODE_MULTI_PROCESS).edit();
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        configuration.locale = ToolUtil.getLan(laInfo.getValue(), edit);
        resources.updateConfiguration(configuration, metrics);
        languageWindow.dismiss();
        AppContext.clearBindPhone();
        getActivity().finish();
        startActivity(new Intent(getActivity(), NewMainActivity.class));
    }

    @Override
    public void onItemClick(LanInfo laInfo, int position) {
        setLanguage(laInfo);
    }
}

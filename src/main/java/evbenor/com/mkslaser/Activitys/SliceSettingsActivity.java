/*
 * Lets the user set a file name, speed, power and size for a picked image, has a bound slice
 * service turn the image into an engraving file, then follows its upload to the laser over Wi-Fi
 * or Bluetooth and offers to start engraving. Two handlers drive the work. mMainHandler takes link
 * events, device text and upload steps. handleResultHanler takes slice and upload codes that the
 * service reports through onRecieve. statusTag moves from TAG_INIT through TAG_SLICING and
 * TAG_UPLOADING to TAG_SUCCESS or TAG_FAIL, and the one shared progress dialog reads it to decide
 * what its buttons do. Framing jogs the laser around the entered size, guarded by the stored
 * "isclosingLight" flag.
 */
package evbenor.com.mkslaser.Activitys;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.KeyBoardHelper;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Service.SliceService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;
import evbenor.com.mkslaser.views.SliceParamItem;
import evbenor.com.mkslaser.views.SliceParamSizeItem;
import evbenor.com.mkslaser.views.doodle.util.Util;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SliceSettingsActivity extends BaseActivity implements View.OnClickListener, OnMessageRecieveListener {


    private View re_back_btn;
    private View grave_btn;
    private View control_btn;
    private View frame_btn;
    private View sliceSettings_option_btn;
    private SliceParamItem fileNameView;
    private SliceParamItem speedView;
    private SliceParamItem powerView;
    private SliceParamSizeItem sizeView;
    private ImageView filter_image;
    private Bitmap mBitmap;
    private Intent startIntent;
    /**
     * Set in onServiceConnected and null until the service is bound. toSlice starts slicing only
     * when it is non-null.
     */
    private SliceService.SliceBinder mBinder;
    /**
     * Set when the user cancels an upload. The HTTP onError callback checks it so a cancelled
     * Wi-Fi upload does not show a failure title.
     */
    private boolean isCancel = false;
    /**
     * True from the Cancel press until a cancel-done code arrives (6, 23 or 25 on mMainHandler, 9
     * on handleResultHanler). The 20 s task only acts while it is still true.
     */
    private boolean isCanceling = false;
    private View layout_content;
    private int screenHeight;
    private int bottomHeight;
    private KeyBoardHelper boardHelper;
    private NormalDialog normalDialog;
    private ProgressDialog progressDialog;
    /**
     * Cached link state. It is refreshed from NettyClient or BluetoothService, depending on
     * Constants.IS_WIFI, in several places, and set directly by mMainHandler codes 0, 6 and 7.
     */
    private boolean isConnect;
    /**
     * Copied from Constants.currentLaserInfo in dealMassage and showPrintingStopDialog. It stays
     * null until one of them runs, and the button checks in onClick treat null differently per
     * button.
     */
    private LaserInfo laserInfo;

    /**
     * Static so the progress thread can post to it. It is also the handler passed to every
     * NettyClient and BluetoothService getInstance call. onCreate reassigns it each time.
     */
    public static Handler mMainHandler;

    /**
     * mFileName holds the name with ".nc" appended once toSlice passes the name check. mWidth and
     * mHeight hold the size fields times ten, in bitmap pixels.
     */
    private String mFileName = "";
    private String mSpeed = "";
    private String mPower = "";
    private int mWidth = 0;
    private int mHeight = 0;


    private File mFile;
    private static final int TAG_INIT = 0;
    private static final int TAG_SLICING = 1;
    private static final int TAG_UPLOADING = 2;
    private static final int TAG_FAIL = 3;
    private static final int TAG_SUCCESS = 4;

    /**
     * Current step of the slice/upload flow, one of the TAG_ constants. The progress thread loops
     * only while it equals TAG_UPLOADING.
     */
    private int statusTag;

    /**
     * Taken from the launching intent and passed unchanged to the service's horizonSlice.
     */
    private boolean isDither = false;


    /**
     * Sets isActive, which lets mMainHandler code 5 reach dealMassage, and reads the link state
     * from whichever transport Constants.IS_WIFI selects. In onCreate it runs before mMainHandler
     * is assigned further down, so getInstance receives the previous handler value there. onResume
     * calls it again after the assignment.
     */
    public void setSocketHandel() {
        isActive = true;
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Builds the views first, because the rest of the method writes into them. It then decodes the
     * image named by the "path" extra and seeds the size fields. The size fields show the bitmap's
     * pixel size divided by ten: a 1200×800 px image shows 120 and 80. toSlice multiplies by ten
     * again, giving 1200×800.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slice_settings);
        initUI();
        //接收从服务器返回的消息
        setSocketHandel();

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        isDither = intent.getBooleanExtra("isDither", false);

        // Kept so the "go to printing" dialog in dealMassage can pass the same path to
        // PrintingActivity.
        img_path = path;
        Uri imageUri = Uri.parse(path);
        Bitmap bitmap = null;
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(inputStream);
            Util.closeQuietly(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mBitmap = bitmap;
        filter_image.setImageBitmap(bitmap);
        sizeView.setWidthValue(String.valueOf(mBitmap.getWidth() / 10));
        sizeView.setHeightValue(String.valueOf(mBitmap.getHeight() / 10));

        // Code 24 is posted by startProgressThead. The other codes come from holders of this
        // handler, such as the transports given it through getInstance. Codes: 5 is device text, 0
        // a failed connect, 6 connected, 7 disconnected, 20 a new upload target percent, 21 to 23
        // and 25 upload end states, and 24 one visible progress step.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 5:

                        // isActive is cleared in onPause, so device text that arrives while the
                        // activity is in the background is not acted on.
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                        }
                        break;
                    case 0:
                        isConnect = false;
                        Toast.makeText(SliceSettingsActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        isConnect = true;
                        isCanceling = false;
                        break;
                    case 7:
                        isConnect = false;
                        break;
                    case 20:
                        // 传过来类型是整型的
                        targetUploadValue = Integer.parseInt(String.valueOf(msg.arg1));
                        break;
                    // Bluetooth upload failure. Moving to TAG_FAIL ends the progress thread's
                    // loop. Status polling is restarted and file sending is stopped. For transfer
                    // version 1 the connection's request queue is also cleared, but only if
                    // BLUETOOTH_CONNECT is granted; otherwise the method returns before the 20 s
                    // task is re-armed.
                    case 21: {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + msg.obj.toString());
                        statusTag = TAG_FAIL;
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                        BluetoothService.getInstance(mMainHandler).setStopSendFile(true);// 停止发送
                        if (BluetoothService.getInstance(mMainHandler).get_transformFileVersion() == 1) {
                            if (ActivityCompat.checkSelfPermission(SliceSettingsActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            BluetoothService.getInstance(mMainHandler).connection.clearRequestQueue();//清除请求队
                        }

                        // Removing the callback before posting keeps a single pending timeout. The
                        // task does something only if isCanceling is still true after 20 s.
                        handler.removeCallbacks(task);
                        handler.postDelayed(task, 20 * 1000);
                        break;
                    }
                    // Upload finished over Bluetooth. TAG_SUCCESS ends the progress thread and
                    // makes the dialog's confirm button send the engrave command in Other().
                    case 22: {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        statusTag = TAG_SUCCESS;
                        progressDialog.setTitle(getResources().getString(R.string.uploadSuccess));
                        progressDialog.setProgressBar(100);
                        progressDialog.setCancelBtnVisible(View.VISIBLE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                        break;
                    }
                    // Cancel confirmed. Unlike case 25, this case also turns status polling back
                    // on.
                    case 23: {
                        statusTag = TAG_FAIL;
                        isCanceling = false;
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                        break;
                    }
                    case 25: {
                        statusTag = TAG_FAIL;
                        isCanceling = false;
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                        break;
                    }
                    case 24: {
                        // arg1 is the percent posted by startProgressThead, which rises by one per
                        // message.
                        progressDialog.setTitle(getResources().getString(R.string.uploading) + String.valueOf(msg.arg1) + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.arg1)));
                        break;
                    }
                }
            }
        };
    }


    /**
     * Runs on its own thread while statusTag is TAG_UPLOADING. Every 50 ms it raises the bar by
     * one toward targetUploadValue by posting code 24 to mMainHandler, which does the drawing on
     * the main thread. The shown climb is at most 20 percent per second: a target jump from 0 to
     * 60 takes about 3 s to show. Any other statusTag value ends the loop and the thread.
     */
    public void startProgressThead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (statusTag == TAG_UPLOADING) {
                        Integer progressBarValue = progressDialog.getProgressBar();
                        if (targetUploadValue > progressBarValue) {
                            progressBarValue++;
                            Message message = new Message();
                            // upload percent update
                            message.what = 24;
                            message.obj = progressBarValue;
                            message.arg1 = progressBarValue;
                            SliceSettingsActivity.mMainHandler.sendMessage(message);
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Set to true by setSocketHandel (from onCreate and onResume) and to false by onPause.
     */
    private boolean isActive = false;

    /**
     * Handles one text reply from the device. When the shared status is known, it marks the link
     * as up and, unless framing is running, offers PrintingActivity for PRINTING or PAUSE. During
     * an upload, a "MSG:" reply is stored and a machine cancel is requested. It then checks two
     * Bluetooth upload cases: an "ok" after the pre-start line starts the file transfer, and an
     * "error" during upload fails it.
     */
    private void dealMassage(String msgStr) {
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
            // While the stored framing flag is set, the "already engraving" dialog is not offered.
            if (!Boolean.valueOf(PrefUtil.getInstance().get("isclosingLight", false))) {
                if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                    boolean isShow = true;
                    // Only one dialog at a time: if the previous one is still showing, a new one
                    // is not built.
                    if (normalDialog != null) {
                        if (normalDialog.isShowing()) {
                            isShow = false;
                        }
                    }
                    if (isShow) {
                        normalDialog = ToolUtil.openDialog(this);
                        normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                        normalDialog.setCancelText(getResources().getString(R.string.cancel));
                        normalDialog.setOtherText(getResources().getString(R.string.confirm));
                        Point screenPoint = new Point();
                        getWindowManager().getDefaultDisplay().getSize(screenPoint);
                        // The dialog is 90% of the display width and 40% of its height; a
                        // 1080×2340 display gives 972×936.
                        int width = (int) (screenPoint.x * 0.9f);
                        int height = (int) (screenPoint.y * 0.4f);
                        normalDialog.setSize(width, height);
                        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                            @Override
                            public void Cancel() {
                                normalDialog.dismiss();
                            }

                            @Override
                            public void Other() {
                                normalDialog.dismiss();
                                Intent startIntent = new Intent(SliceSettingsActivity.this, PrintingActivity.class);
                                startIntent.putExtra("path", img_path);
                                startActivity(startIntent);
                            }
                        });
                        normalDialog.show();
                    }
                }
            }
            // The stored text is filtered later by dealUploadMsg when handleResultHanler code 5
            // reports the failure. Here the check looks for "MSG:", while dealUploadMsg keeps
            // lines containing "[MSG".
            if (statusTag == TAG_UPLOADING && msgStr.contains("MSG:")) {
                uploadMsg = msgStr;
                if (mBinder != null) {
                    mBinder.machineCancelUpload();
                }
            }
        }

        // blePreStart is set by handleResultHanler code 10 after the "[ESP486]/name" line is sent.
        // Clearing it on the first reply containing "ok" keeps later "ok" replies from starting a
        // second transfer. statusTag must be TAG_UPLOADING before startProgressThead, or its loop
        // exits at once.
        if (blePreStart && msgStr.contains("ok")) {//蓝牙
            blePreStart = false;
            statusTag = TAG_UPLOADING;
            progressDialog.setProgressBarVisible(View.VISIBLE);
            progressDialog.setCancelBtnVisible(View.VISIBLE);
            progressDialog.setOtherBtnVisible(View.GONE);
            // Resetting the target keeps the new progress thread from climbing toward the previous
            // upload's last value.
            targetUploadValue = 0;
            progressDialog.setProgressBar(0);
            BluetoothService.getInstance(mMainHandler).sendFile_new(mFileName);
            startProgressThead();
        }

        // An "error" reply during a Bluetooth or Wi-Fi upload ends it as a failure, shows the
        // reply text, and restarts status polling.
        if (statusTag == TAG_UPLOADING && msgStr.contains("error")) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + msgStr);
            statusTag = TAG_FAIL;
            progressDialog.setCancelBtnVisible(View.GONE);
            progressDialog.setOtherBtnVisible(View.VISIBLE);
            BluetoothService.getInstance(mMainHandler).setStopSendFile(false);

            BluetoothService.getInstance(mMainHandler).setGetStatus(true);
            BluetoothService.getInstance(mMainHandler).getStatusThead();
        }
    }

    private String uploadMsg = "";

    /**
     * Keeps only the lines that contain "error" or "[MSG", each followed by a newline. For
     * example, "ok\n[MSG:Reset]\nerror:9" becomes "[MSG:Reset]\nerror:9\n". An empty input, or one
     * with no such lines, gives "".
     */
    private String dealUploadMsg(String msgStr) {
        String cancelMsg = "";
        String[] msgs = msgStr.split("\n");
        for (int i = 0; i < msgs.length; i++) {
            String msg = msgs[i];
            if (msg.contains("error")) {
                cancelMsg += msg + "\n";
            } else if (msg.contains("[MSG")) {
                cancelMsg += msg + "\n";
            }
        }
        return cancelMsg;
    }

    /**
     * Wires the buttons, fills default values, and builds the single progress dialog that every
     * later step reuses. It ends by starting and binding SliceService; the binder arrives later
     * through mConnection.
     */
    private void initUI() {
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        grave_btn = findViewById(R.id.setting_grave);
        grave_btn.setOnClickListener(this);
        control_btn = findViewById(R.id.setting_control);
        control_btn.setOnClickListener(this);
        frame_btn = findViewById(R.id.setting_frame);
        frame_btn.setOnClickListener(this);
        sliceSettings_option_btn = findViewById(R.id.sliceSettings_option);
        sliceSettings_option_btn.setOnClickListener(this);

        filter_image = (ImageView) findViewById(R.id.filter_image);
        fileNameView = (SliceParamItem) findViewById(R.id.param_setting_file_name);
        speedView = (SliceParamItem) findViewById(R.id.param_setting_speed);
        powerView = (SliceParamItem) findViewById(R.id.param_setting_power);
        sizeView = (SliceParamSizeItem) findViewById(R.id.param_setting_size);
        fileNameView.setValue("DLC32001");
        speedView.setValue("1000");
        powerView.setValue("500");


        // The starting step: the dialog's Other() button treats this value like a finished upload
        // that has no link.
        statusTag = TAG_INIT;
        progressDialog = ToolUtil.openProgressDialog(this);
        progressDialog.setCancelText(getResources().getString(R.string.cancel));
        progressDialog.setOtherText(getResources().getString(R.string.confirm));
        Point screenPoint = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenPoint);
        int width = (int) (screenPoint.x * 0.9f);
        int height = (int) (screenPoint.y * 0.4f);
        progressDialog.setSize(width, height);
        // Cancel during an upload asks the current transport to stop and arms the 20 s timeout; in
        // any other step it only closes the dialog. Other() re-reads the link and, after a
        // successful upload, sends the "checkAndEngraving" command for mFileName. After a failure
        // it only closes the dialog.
        progressDialog.setTwoClickListener(new ProgressDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                if (statusTag == TAG_UPLOADING) {
                    isCancel = true;
                    isCanceling = true;
                    progressDialog.setCancelBtnVisible(View.GONE);
                    progressDialog.setOtherBtnVisible(View.GONE);
                    progressDialog.setTitle(getResources().getString(R.string.upload_canceling));
                    // Wi-Fi cancels through the service binder. Bluetooth stops sending file data
                    // and, for transfer version 1, clears the request queue if the permission is
                    // granted; otherwise it returns before the timeout is armed.
                    if (Constants.IS_WIFI) {
                        mBinder.exceptUpload();
                    } else {
                        BluetoothService.getInstance(mMainHandler).setStopSendFile(true);// 停止发送
                        if (BluetoothService.getInstance(mMainHandler).get_transformFileVersion() == 1) {
                            if (ActivityCompat.checkSelfPermission(SliceSettingsActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            BluetoothService.getInstance(mMainHandler).connection.clearRequestQueue();//清除请求队
                        }
                    }
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, 20 * 1000);
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void Other() {
                if (Constants.IS_WIFI) {
                    isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
                } else {
                    isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
                }
                // Any step other than TAG_FAIL or TAG_SUCCESS (init, slicing, uploading) shows the
                // connectFirst toast and then closes the dialog.
                if (statusTag != TAG_FAIL) {
                    if (statusTag == TAG_SUCCESS) {
                        if (isConnect) {
                            CommandSetInfo commandInfo = new CommandSetInfo();
                            commandInfo.setOption("checkAndEngraving");
                            commandInfo.setPrintFileName(mFileName);
                            String commandStr = engraveUtils.string2Command(commandInfo);
                            // An empty command string from engraveUtils means nothing is sent, but
                            // the dialog still closes.
                            if (!commandStr.equals("")) {
                                if (Constants.IS_WIFI) {
                                    NettyClient.getInstance(mMainHandler).sendMsgToServer(commandStr.getBytes(), null);
                                } else {
                                    BluetoothService.getInstance(mMainHandler).writeData(commandStr);
                                }
                            }
                        } else {
                            Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                    }
                }
                progressDialog.dismiss();
            }
        });

        layout_content = findViewById(R.id.sliceSettings_content);
        boardHelper = new KeyBoardHelper(this);
        boardHelper.onCreate();
        boardHelper.setOnKeyBoardStatusChangeListener(onKeyBoardStatusChangeListener);

        // startService comes before bindService, so the service stays started after this activity
        // unbinds in onDestroy.
        startIntent = new Intent(this, SliceService.class);
        startService(startIntent);
        bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Re-reads the link now that mMainHandler exists, and binds again. Each new connection sets
     * this activity as the service's listener again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setSocketHandel();
        bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops mMainHandler code 5 from reaching dealMassage while the activity is not in the
        // foreground.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException when the connection is not bound, so the
        // call is wrapped to keep onDestroy from failing.
        try {
            if (mConnection != null) {
                unbindService(mConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the engrave button. For PRINTING or PAUSE it offers to stop the job by sending the
     * single control character written as "\30" on the active transport. IDLE goes on to toSlice,
     * and any other non-empty status shows deviceBusy. A null or empty status does nothing.
     */
    private void showPrintingStopDialog() {
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                boolean isShow = true;
                if (normalDialog != null) {
                    if (normalDialog.isShowing()) {
                        isShow = false;
                    }
                }
                if (isShow) {
                    normalDialog = ToolUtil.openDialog(this);
                    normalDialog.setTitle(getResources().getString(R.string.confirm_stop));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));
                    Point screenPoint = new Point();
                    getWindowManager().getDefaultDisplay().getSize(screenPoint);
                    int width = (int) (screenPoint.x * 0.9f);
                    int height = (int) (screenPoint.y * 0.4f);
                    normalDialog.setSize(width, height);
                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }

                        @Override
                        public void Other() {
                            normalDialog.dismiss();
                            if (Constants.IS_WIFI) {
                                NettyClient.getInstance(mMainHandler).sendMsgToServer("\30".getBytes(), null);
                            } else {
                                BluetoothService.getInstance(mMainHandler).writeData("\30");
                            }
                        }
                    });
                    normalDialog.show();
                }
            } else if (laserInfo.getStatus().equals("IDLE")) {
                toSlice();
            } else {
                Toast.makeText(SliceSettingsActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads all fields and checks them in a fixed order: status, name, width, height, speed,
     * power. Each failed check shows a toast and returns, so fields already stored (for example
     * mFileName) keep their new values. Integer.parseInt accepts only integer text. When all
     * checks pass, it shows the dialog and asks the service to slice.
     */
    private void toSlice() {
        String fileName = fileNameView.getValue();
        String speed = speedView.getValue();
        String power = powerView.getValue();
        String width = sizeView.getWidthValue();
        String height = sizeView.getHeightValue();

        // A null laserInfo skips the status check; a known status other than IDLE blocks slicing.
        if (laserInfo != null) {
            if (!laserInfo.getStatus().equals("IDLE")) {
                Toast.makeText(SliceSettingsActivity.this, R.string.gravingChange, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (fileName.isEmpty()) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_fileName, Toast.LENGTH_SHORT).show();
            return;
        }
        // "DLC32001" becomes "DLC32001.nc"; this name is used for the upload and the engrave
        // command.
        mFileName = fileName + ".nc";

        if (width.isEmpty()) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_width, Toast.LENGTH_SHORT).show();
            return;
        }

        // The size field is in units of ten pixels: "120" gives 1200 px, which slices at 0.1 per
        // pixel to 120 units. Zero is rejected after scaling.
        int iwidth = Integer.parseInt(width) * 10;
        if (iwidth == 0) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_width, Toast.LENGTH_SHORT).show();
            return;
        }
        mWidth = iwidth;

        if (height.isEmpty()) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_height, Toast.LENGTH_SHORT).show();
            return;
        }
        int iheight = Integer.parseInt(height) * 10;
        if (iheight == 0) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_height, Toast.LENGTH_SHORT).show();
            return;
        }
        mHeight = iheight;

        if (speed.isEmpty()) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_speed, Toast.LENGTH_SHORT).show();
            return;
        }
        int ispeed = Integer.parseInt(speed);
        if (ispeed == 0) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_speed_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        mSpeed = speed;
        if (power.isEmpty()) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_power, Toast.LENGTH_SHORT).show();
            return;
        }
        int ipower = Integer.parseInt(power);
        if (ipower == 0) {
            Toast.makeText(SliceSettingsActivity.this, R.string.input_power_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        mPower = power;
        // The dialog has no buttons while slicing; handleResultHanler code 1 and the end states
        // bring them back.
        progressDialog.show();
        progressDialog.setTitle("正在切片");
        progressDialog.setProgressBarVisible(View.VISIBLE);
        progressDialog.setCancelBtnVisible(View.GONE);
        progressDialog.setOtherBtnVisible(View.GONE);
        progressDialog.setProgressBar(0);

        isCancel = false;
        statusTag = TAG_SLICING;
        //切片
        if (mBinder != null) {
            // Cleared so a device message from an earlier run does not appear in this run's error
            // text.
            uploadMsg = "";
            mBinder.horizonSlice(mBitmap, mFileName, mSpeed, mPower, mWidth, mHeight, isDither);
        }
    }

    /**
     * Target percent for the progress thread. It is written by mMainHandler code 20 and reset to 0
     * in dealMassage before each Bluetooth transfer.
     */
    private int targetUploadValue = 0;

    /**
     * Sends the sliced file as a multipart HTTP POST and drives the dialog from the callbacks.
     * inProgress maps 0..1 to percent (0.42 shows 42). onResponse moves to TAG_SUCCESS only when
     * the JSON "status" equals "ok" in any letter case. onError shows a failure unless the user
     * cancelled. A null file closes the dialog with a toast.
     */
    public void upLoadFile(File file) {
        //单片机wifi收发数据接口
        String fileName = mFileName, seze = "/" + fileName + "S";

        progressDialog.setTitle("正在上传");
        statusTag = TAG_UPLOADING;
        progressDialog.setProgressBarVisible(View.VISIBLE);
        progressDialog.setCancelBtnVisible(View.VISIBLE);
        progressDialog.setOtherBtnVisible(View.GONE);
        progressDialog.setProgressBar(0);
        if (file != null) {
            OkHttpUtils.getInstance();
            OkHttpUtils.post()
                    .addFile("myfile[]", fileName, file)
                    .url("http://192.168.2.5/upload")
                    .addParams("path", "/")
                    .addParams(seze, String.valueOf(file.length()))
                    .tag(this)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            e.printStackTrace();
                            if (!isCancel) {
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }

                                progressDialog.setTitle("上传失败，请检查并重试");
                                statusTag = TAG_FAIL;
                                progressDialog.setCancelBtnVisible(View.GONE);
                                progressDialog.setOtherBtnVisible(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                //{"status":"ok"}
                                JSONObject jsonObject = new JSONObject(response);
                                // getString throws JSONException when "status" is missing; the
                                // exception is caught, and the dialog is left as it was, as it is
                                // for any status other than "ok".
                                String status = jsonObject.getString("status");
                                if (status.toLowerCase().equals("ok")) {
                                    if (!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    statusTag = TAG_SUCCESS;
                                    progressDialog.setTitle("上传成功,确认是否需要雕刻");
                                    progressDialog.setCancelBtnVisible(View.VISIBLE);
                                    progressDialog.setOtherBtnVisible(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                            progressDialog.setProgressBar((int) (progress * 100));
                        }
                    });
        } else {
            progressDialog.dismiss();
            Toast.makeText(SliceSettingsActivity.this, "切片失败", Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Writes raster G-code for mBitmap into the app cache under fileName and returns that file, or
     * null on any exception. The bitmap is scaled to width×height pixels, and each pixel is 0.1
     * units. Each row is turned into runs of equal grey, and rows alternate direction. White runs
     * are crossed with G0 at S0. Dark runs are burned with G1 at a power that grows with darkness.
     */
    public File horizonSlice(String fileName, String print_speed, String print_power, int width, int height) {
        String path = AppContext.getInstance().getCacheDir().getAbsolutePath();
        File file = new File(path, fileName);
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            // Header: absolute coordinates, move to origin, laser mode on at zero power, and feed
            // rate set to the speed text.
            String startNc = "G90 \nG0 X0 Y0 \nM3 S0 \nF" + print_speed + " \n";
            writer.write(startNc);

            Bitmap mBitmapRaster = ToolUtil.scaleBitmap(mBitmap, width, height);

            double resolution = 1.0 / 10.0;
            // Scale from darkness to S value: black (grey 0) burns at the full power value. With
            // power 500, grey 0 gives S500 and grey 127.5 gives S250.
            double cutPower = Double.parseDouble(print_power) / 255;


            // Rounding to three decimals keeps 0.1 as 0.1 and matches the rounding applied to
            // every X and Y below.
            resolution = Math.round(resolution * 1000) / 1000d;

            int[] pixelsRaster = new int[mBitmapRaster.getWidth() * mBitmapRaster.getHeight()];
            double x = 0, y = 0;

            mBitmapRaster.getPixels(pixelsRaster, 0, mBitmapRaster.getWidth(), 0, 0, mBitmapRaster.getWidth(), mBitmapRaster.getHeight());
            int pos = 0;

            for (int i = 0; i < height; i++) {
                if (i % 100 == 0) {
                    // Updates every 100 rows with the completed percent: row 300 of 1200 shows 25.
                    progressDialog.setProgressBar(i * 100 / height);
                }
                StringBuffer buffer = new StringBuffer("");
                List list = new ArrayList();
                // Y advances before each row, so the first row is at Y0.1. Rounding to three
                // decimals strips float drift such as 0.30000000000000004 down to 0.3.
                y += resolution;
                double grey = -1;
                y = Math.round(y * 1000) / 1000d;
                x = 0;
                for (int j = 0; j < width; j++) {
                    // Row-major indexing into the scaled pixels; it relies on the scaled bitmap
                    // being exactly width pixels wide and height pixels high.
                    pos = i * width + j;

                    int pixel = pixelsRaster[pos];
                    int alpha = Color.alpha(pixel);

                    // Weighted luminance: white is 255, black 0. With the alpha step below, a
                    // black pixel at alpha 128 becomes 255 − 255·128/255 = 127.
                    double pixelGrey = (Color.red(pixel) * 0.3) + (Color.green(pixel) * 0.59) + (Color.blue(pixel) * 0.11);
                    // Seen over white, so a transparent pixel is white and burns at S0.
                    pixelGrey = 255 - (255 - pixelGrey) * alpha / 255d;
                    // Builds runs as [grey, x] pairs, where x is the run's right end. grey == -1
                    // marks the first pixel. On a change, the previous run is closed at the
                    // current x before x advances, and the last pixel always closes the final run.
                    // For a 4-pixel row 255,255,0,0 the result is [255, 0.2] then [0, 0.4]. Greys
                    // are compared exactly.
                    if (grey == -1) {
                        x += resolution;
                        x = Math.round(x * 1000) / 1000d;
                        if (j == width - 1) {
                            list.add(addItem(pixelGrey, x));
                        }
                    } else if (grey == pixelGrey) {
                        x += resolution;
                        x = Math.round(x * 1000) / 1000d;
                        if (j == width - 1) {
                            list.add(addItem(grey, x));
                        }
                    } else {
                        list.add(addItem(grey, x));
                        x += resolution;
                        x = Math.round(x * 1000) / 1000d;
                        if (j == width - 1) {
                            list.add(addItem(pixelGrey, x));
                        }
                    }
                    grey = pixelGrey;
                }
                // A row that is one white run writes nothing, not even a move, so blank rows cost
                // no travel.
                if (list.size() == 1 && grey == 255) {
                    //全白
                } else {
                    boolean isLToR = true;
                    // Even rows run left to right. Odd rows reverse the run list so it reads from
                    // the right edge to the left.
                    if (i == 0 || i % 2 == 0) {
                        isLToR = true;
                    } else {
                        Collections.reverse(list);
                        isLToR = false;
                    }
                    double currentGrey = 255;
                    for (int j = 0; j < list.size(); j++) {
                        List plist = (List) list.get(j);
                        if (isLToR) {
                            // Left to right: a leading white run is a rapid move to its end. A
                            // leading dark run starts with a rapid to X0 and then burns to its end
                            // with S rounded to a whole number. Later dark runs burn to their ends
                            // with S rounded to three decimals. White runs are rapid moves, except
                            // a trailing white run, which is skipped. The 255,255,0,0 row at power
                            // 500 gives "G0 X0.2 Y0.1 S0" and then "G1  X0.4 S500.0".
                            if (j == 0 && (Double) plist.get(0) == 255) {
                                String pitem = "G0 X" + plist.get(1) + " Y" + y + " S0 \n";
                                buffer.append(pitem);
                            } else if (j == 0 && (Double) plist.get(0) != 255) {
                                String pitem = "G0 X0 Y" + y + " S0 \n";
                                buffer.append(pitem);
                                pitem = "G1 X" + plist.get(1) + " Y" + y + " S" + Math.round((255 - (Double) plist.get(0)) * cutPower) + "\n";
                                buffer.append(pitem);
                            } else if ((Double) plist.get(0) != 255) {
                                String pitem = "G1  X" + plist.get(1) + " S" + (Math.round((255 - (Double) plist.get(0)) * cutPower * 1000)) / 1000d + "\n";
                                buffer.append(pitem);
                            } else if ((Double) plist.get(0) == 255) {
                                if (j != list.size() - 1) {
                                    String pitem = "G0 X" + plist.get(1) + " Y" + y + " S0 \n";
                                    buffer.append(pitem);
                                }
                            }
                        } else {
                            // Right to left, each entry's x is still a right end, so burning
                            // toward entry j's x covers the previous entry's run. currentGrey
                            // carries that previous grey. A leading white stretch is skipped by a
                            // rapid move to the first non-white entry.
                            if (j == 0 && (Double) plist.get(0) == 255) {
                                for (int k = 0; k < list.size(); k++) {
                                    if ((Double) ((List) list.get(k)).get(0) != 255) {
                                        String pitem = "G0 X" + ((List) list.get(k)).get(1) + " Y" + y + " S0 \n";
                                        buffer.append(pitem);
                                        currentGrey = (Double) ((List) list.get(k)).get(0);
                                        break;
                                    }
                                }

                            } else if (j == 0 && (Double) plist.get(0) != 255) {
                                String pitem = "G0 X" + plist.get(1) + " Y" + y + " S0 \n";
                                buffer.append(pitem);
                                currentGrey = (Double) plist.get(0);
                            } else if (currentGrey == 255) {
                                String pitem = "G0 X" + plist.get(1) + " Y" + y + " S0 \n";
                                buffer.append(pitem);
                                currentGrey = (Double) plist.get(0);
                            } else if (j != list.size() - 1) {
                                String pitem = "G1 X" + plist.get(1) + " S" + (Math.round((255 - currentGrey) * cutPower * 1000)) / 1000d + " \n";
                                buffer.append(pitem);
                                currentGrey = (Double) plist.get(0);
                            }
                            // The last entry closes the row. It burns to its x at the carried grey
                            // and, if its own run is dark, burns on to X0. Row 1 of the example
                            // reverses to [0, 0.4], [255, 0.2] and gives "G0 X0.4 Y0.2 S0" and
                            // then "G1 X0.2 S500.0".
                            if (j == list.size() - 1) {
                                if (currentGrey != 255) {
                                    String pitem = "G1 X" + plist.get(1) + " S" + (Math.round((255 - currentGrey) * cutPower * 1000)) / 1000d + "\n";
                                    buffer.append(pitem);
                                    currentGrey = (Double) plist.get(0);
                                    if (currentGrey != 255) {
                                        pitem = "G1 X0 S" + Math.round((255 - currentGrey) * cutPower) + " \n";
                                        buffer.append(pitem);
                                    }
                                }

                            }
                        }
                    }
                    writer.write(buffer.toString());
                }
            }
            // Footer: laser off (M5), absolute mode, return to origin. There is no newline after
            // the last command.
            String stopNc = "M5 \nG90 \nG0 X0 Y0";
            writer.write(stopNc);
            writer.flush();
            writer.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wi-Fi framing. It sets the stored framing flag, turns the laser on at S20, and jogs around
     * the rectangle from the size fields. After an estimated time it sends M5. Unlike bletoFrame,
     * the delayed runnable here does not clear the flag.
     */
    public void toFrame() {
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }

        if (isConnect) {
            if (Boolean.valueOf(PrefUtil.getInstance().get("isclosingLight", false))) {
                Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();

            } else {
                PrefUtil.getInstance().put("isclosingLight", true);

                NettyClient.getInstance(mMainHandler).sendMsgToServer(("M03 S20\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X0 Y0 F3000\n").getBytes(), null);
                // Jog targets use the size field values directly. A field of 120 jogs to X120, the
                // same extent that slicing gives (1200 px × 0.1).
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + sizeView.getWidthValue() + " F3000\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 Y" + sizeView.getHeightValue() + " F3000\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + 0 + " F3000\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X0 Y0" + " F3000\n").getBytes(), null);

                // Time estimate is perimeter/50 in seconds: 120 and 80 give 400/50 = 8. M5 is sent
                // after 9 s, and (8+5)·2 = 26 is passed to the status thread as its timeout.
                int time = (Integer.parseInt(sizeView.getWidthValue()) + Integer.parseInt(sizeView.getHeightValue())) * 2 / 50;

                NettyClient.getInstance(mMainHandler).getStatusTheadIsclosingLight((time + 5) * 2);// 设置超时时间

                Toast.makeText(SliceSettingsActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NettyClient.getInstance(mMainHandler).sendMsgToServer(("M5\n").getBytes(), null);
                    }
                }, (time + 1) * 1000);
            }
        } else {
            Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Bluetooth framing, with the same jogs and timing as toFrame. Here the delayed runnable also
     * clears the stored framing flag after sending M5.
     */
    public void bletoFrame() {

        if (BluetoothService.getInstance(mMainHandler).getConnectStatus()) {
            if (Boolean.valueOf(PrefUtil.getInstance().get("isclosingLight", false))) {
                Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();

            } else {
                PrefUtil.getInstance().put("isclosingLight", true);
                BluetoothService.getInstance(mMainHandler).writeData(("M03 S20\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X0 Y0 F3000\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X" + sizeView.getWidthValue() + " F3000\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 Y" + sizeView.getHeightValue() + " F3000\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X" + 0 + " F3000\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X0 Y0" + " F3000\n"));

                int time = (Integer.parseInt(sizeView.getWidthValue()) + Integer.parseInt(sizeView.getHeightValue())) * 2 / 50;
                BluetoothService.getInstance(mMainHandler).getStatusTheadIsclosingLight((time + 5) * 2);// 设置超时时间
                Toast.makeText(SliceSettingsActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothService.getInstance(mMainHandler).writeData(("M5\n"));
                        PrefUtil.getInstance().put("isclosingLight", false);

                    }
                }, (time + 1) * 1000);
            }
        } else {
            Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Control and options are refused while a known status is not IDLE. Engrave needs a live
        // link and a known status, and otherwise offers NewConnectActivity. Frame needs IDLE and
        // non-empty size fields.
        switch (v.getId()) {
            // Each case returns early on a refused check, after showing a toast or dialog.
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.setting_control:
                // Control is blocked only when a known status is not IDLE; a null laserInfo lets
                // it open.
                if (laserInfo != null) {
                    if (laserInfo != null) {
                        if (!laserInfo.getStatus().equals("IDLE")) {
                            Toast.makeText(SliceSettingsActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                Intent intent = new Intent(this, NewControlActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_grave:
                // The link is re-read here, but the frame case below uses the cached isConnect.
                if (Constants.IS_WIFI) {
                    isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
                } else {
                    isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
                }
                if (isConnect) {
                    // With a link but no status yet, this reports deviceBusy. With a status,
                    // framing in progress blocks engraving; otherwise showPrintingStopDialog
                    // chooses between stop, slice and busy.
                    if (laserInfo != null) {
                        if (Boolean.valueOf(PrefUtil.getInstance().get("isclosingLight", false))) {
                            Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                        } else {
                            showPrintingStopDialog();
                        }
                    } else {
                        Toast.makeText(SliceSettingsActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    boolean isShow = true;
                    if (normalDialog != null) {
                        if (normalDialog.isShowing()) {
                            isShow = false;
                        }
                    }
                    if (isShow) {
                        normalDialog = ToolUtil.openDialog(this);
                        normalDialog.setTitle(getResources().getString(R.string.connectFirst));
                        normalDialog.setCancelText(getResources().getString(R.string.cancel));
                        normalDialog.setOtherText(getResources().getString(R.string.confirm));
                        Point screenPoint = new Point();
                        getWindowManager().getDefaultDisplay().getSize(screenPoint);
                        int width = (int) (screenPoint.x * 0.9f);
                        int height = (int) (screenPoint.y * 0.4f);
                        normalDialog.setSize(width, height);
                        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                            @Override
                            public void Cancel() {
                                normalDialog.dismiss();

                            }

                            @Override
                            public void Other() {
                                normalDialog.dismiss();
                                startActivity(new Intent(SliceSettingsActivity.this, NewConnectActivity.class));
                            }
                        });
                        normalDialog.show();
                    }
                }
                break;
            case R.id.setting_frame:
                // Framing also needs the stored flag clear and both size fields non-empty, because
                // toFrame and bletoFrame parse them.
                if (isConnect) {
                    if (laserInfo != null) {
                        if (laserInfo.getStatus().equals("IDLE")) {
                            if (!Boolean.valueOf(PrefUtil.getInstance().get("isclosingLight", false))) {
                                String width = sizeView.getWidthValue();
                                String height = sizeView.getHeightValue();
                                if (width.isEmpty()) {
                                    Toast.makeText(SliceSettingsActivity.this, R.string.input_width, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (height.isEmpty()) {
                                    Toast.makeText(SliceSettingsActivity.this, R.string.input_height, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (Constants.IS_WIFI) {
                                    toFrame();
                                } else {
                                    bletoFrame();
                                }
                            } else {
                                Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(SliceSettingsActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SliceSettingsActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sliceSettings_option:
                if (laserInfo != null) {
                    if (!laserInfo.getStatus().equals("IDLE")) {
                        Toast.makeText(SliceSettingsActivity.this, R.string.gravingnow, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startActivity(new Intent(this, SliceSettingsOptionActivity.class));
                break;
        }
    }


    /**
     * When the keyboard opens, the content moves up by the keyboard height, unless bottomHeight is
     * larger than the keyboard. When it closes, the margin is reset only if it was changed, which
     * avoids a needless layout pass.
     */
    private KeyBoardHelper.OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener = new KeyBoardHelper.OnKeyBoardStatusChangeListener() {
        public void OnKeyBoardPop(int keyboardHeight) {
            if (bottomHeight > keyboardHeight) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
                margin.topMargin = 0;
                layout_content.setLayoutParams(margin);
            } else {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
                margin.topMargin = -keyboardHeight;
                layout_content.setLayoutParams(margin);
            }
        }

        public void OnKeyBoardClose(int oldKeyboardHeight) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
            if (margin.topMargin != 0) {
                margin.topMargin = 0;
                layout_content.setLayoutParams(margin);
            }
        }
    };

    /**
     * On connect, it stores the binder and registers this activity as the service's listener so
     * slice and upload codes reach onRecieve. A disconnect leaves mBinder as it was.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (SliceService.SliceBinder) service;

            mBinder.setMsgListener(SliceSettingsActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * Packs its arguments into a raw List. horizonSlice uses it for [grey, x] pairs and casts
     * get(0) back to Double, which works because both values are autoboxed doubles.
     */
    private static List addItem(Object... params) {
        List items = new ArrayList<Object>();
        for (Object s : params) {
            items.add(s);
        }
        return items;
    }

    /**
     * Main-thread handler for the cancel timeout. 20 s after a cancel request, task closes the
     * dialog if no cancel-done code has cleared isCanceling, and on Bluetooth it reconnects the
     * current device.
     */
    Handler handler = new Handler();
    /**
     * Set by handleResultHanler code 10 when the pre-start line goes out, and cleared by the first
     * "ok" in dealMassage.
     */
    private boolean blePreStart = false;
    Runnable task = new Runnable() {
        @Override
        public void run() {
            if (isCanceling) {
                progressDialog.dismiss();

                if (!Constants.IS_WIFI) {
                    BluetoothService.getInstance(mMainHandler).reConnectCurrentDevice();
                }
            }
        }
    };

    private String img_path;

    /**
     * Called by the service. Wrapping the code and value in a Message moves the dialog updates
     * onto the main thread of handleResultHanler.
     */
    @Override
    public void onRecieve(int code, int value) {
        Message message = new Message();
        message.what = code;
        message.obj = value;
        handleResultHanler.sendMessage(message);
    }


    /**
     * Service codes: 1 upload started; 2 and 10 slice percent; 3 upload percent; 4 and 5 Wi-Fi
     * failure (5 shows the filtered device message); 6 Wi-Fi success; 7 slice error; 8 no link; 9
     * cancel done. The try block catches every exception, such as a non-numeric percent, so one
     * bad message does not end the activity.
     */
    private Handler handleResultHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1: {
                        statusTag = TAG_UPLOADING;
                        progressDialog.setProgressBarVisible(View.VISIBLE);
                        progressDialog.setCancelBtnVisible(View.VISIBLE);
                        progressDialog.setOtherBtnVisible(View.GONE);
                        break;
                    }
                    case 2: {
                        progressDialog.setTitle(getResources().getString(R.string.slicing) + msg.obj + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                        break;
                    }
                    case 3: {
                        progressDialog.setTitle(getResources().getString(R.string.uploading) + msg.obj + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                        break;
                    }
                    // Closes the dialog, marks the run as failed, and restarts Wi-Fi status
                    // polling.
                    case 4: {
                        /*
                         * wifi
                         * */
                        progressDialog.dismiss();
                        statusTag = TAG_FAIL;
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                        break;
                    }
                    case 5: {
                        /*
                         * wifi
                         * */
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + dealUploadMsg(uploadMsg));
                        statusTag = TAG_FAIL;
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                        break;
                    }
                    case 6: {
                        /*
                         * wifi
                         * */
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        progressDialog.setTitle(getResources().getString(R.string.uploadSuccess));
                        statusTag = TAG_SUCCESS;
                        progressDialog.setCancelBtnVisible(View.VISIBLE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                        break;
                    }
                    case 7: {
                        progressDialog.dismiss();
                        Toast.makeText(SliceSettingsActivity.this, R.string.sliceError, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 8: {
                        progressDialog.dismiss();
                        Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 9: {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        isCanceling = false;
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                        statusTag = TAG_FAIL;
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                        break;
                    }
                    case 10: {
                        progressDialog.setTitle(getResources().getString(R.string.slicing) + msg.obj + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                        // Reference comparison: mFileName holds the "" literal only until toSlice
                        // assigns a built name, so after toSlice this is true. Wi-Fi skips the
                        // pre-start step.
                        if (mFileName != "" && !Constants.IS_WIFI) {
                            // 发送预开始
                            blePreStart = true;
                            isCanceling = false;
                            // Status polling is turned off before the pre-start line
                            // "[ESP486]/DLC32001.nc\n" is written. The device's "ok" reply is
                            // handled in dealMassage through blePreStart.
                            BluetoothService.getInstance(mMainHandler).setGetStatus(false);
                            BluetoothService.getInstance(mMainHandler).writeData("[ESP486]/" + mFileName + "\n");
                            // A 5 s deadline: if the step is still TAG_SLICING, the failure is
                            // shown, and polling is turned back on only if it is still off.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // no "ok" answer arrived in time, so the upload never started
                                    if (statusTag == TAG_SLICING) {
                                        if (!progressDialog.isShowing()) {
                                            progressDialog.show();
                                        }

                                        progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + dealUploadMsg(uploadMsg));
                                        statusTag = TAG_FAIL;
                                        progressDialog.setCancelBtnVisible(View.GONE);
                                        progressDialog.setOtherBtnVisible(View.VISIBLE);

                                        if (!BluetoothService.getInstance(mMainHandler).getGetStatus()) {
                                            BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                                            BluetoothService.getInstance(mMainHandler).getStatusThead();
                                        }
                                    }
                                }
                            }, 5000);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}

/*
 * Lets the user set engraving parameters for an image, slice it into a .nc job through
 * SliceService, upload that job to the laser and trace the image's bounding frame with the laser.
 * The transport is chosen by Constants.CONNECT_MODE: 1 is BluetoothService, 2 is
 * BluetoothFeasyService, and other values mostly use NettyClient. Two handlers carry the flow.
 * mMainHandler receives connection events and machine replies from the transport services, and
 * handleResultHanler receives the slicing and upload events that SliceService reports through
 * onRecieve. statusTag moves from TAG_INIT to TAG_SLICING in toSlice, then to TAG_UPLOADING, then
 * to TAG_SUCCESS or TAG_FAIL, and the progress dialog's buttons act on that state. The shared
 * preference flag isclosingLight marks a framing run in progress and blocks new frames and
 * engraving while it is set.
 */
package evbenor.com.mkslaser.Activitys;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.KeyBoardHelper;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Service.SliceService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.LaserDirectionPopupWindow;
import evbenor.com.mkslaser.views.LaserModePopupWindow;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;
import evbenor.com.mkslaser.views.doodle.util.Util;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;
import evbenor.com.mkslaser.views.mksdraw.DrawStorage;

/**
 * Screen controller: it is the click target of its buttons, the listener that SliceService reports
 * to, and the item listener of the mode and direction popups.
 */
public class NewSliceSettingsActivity extends BaseActivity implements View.OnClickListener,
        OnMessageRecieveListener, OnRecyclerViewOnClickListener {

    private String TAG = "NewSliceSettingsActivity";
    /**
     * Values taken by statusTag; the progress dialog buttons, the progress thread and the 5-second
     * watchdog in message 10 all branch on them.
     */
    private static final int TAG_INIT = 0;  //初始状态
    private static final int TAG_SLICING = 1;  //正在切片中
    private static final int TAG_UPLOADING = 2;  //正在上传中
    private static final int TAG_FAIL = 3;  //上传失败
    private static final int TAG_SUCCESS = 4;  //上传成功

    /**
     * mBitmap holds the first full-size decode of the source image, and toSlice copies its size
     * into mWidth and mHeight; mContentBitmap holds the cropped content of the quarter-scale copy.
     */
    private Bitmap mBitmap, mContentBitmap;

    /**
     * Static so that the transport singletons receive it through getInstance; each onCreate
     * replaces it, so the most recently created instance of this screen gets their messages.
     */
    public static Handler mMainHandler;

    private Intent startIntent;
    private View activityView;
    private View re_back_btn;
    private View laser_mode_btn;
    private View laser_direction_btn;
    private TextView laser_mode_View;
    private TextView laser_direction_View;
    private EditText param_name;
    private EditText param_speed;
    private EditText param_power;
    private EditText param_power_frame;
    private EditText param_counts;
    private EditText param_linespace;
    private Switch param_cool;
    private Switch param_twoway;
    private Switch param_scan;
    private Switch param_power_constant;
    private View setting_frame;
    private View grave_btn;

    private View layout_content;
    private View layout_bottom;

    /**
     * Content URI string from the "path" extra; onCreate opens it twice.
     */
    private String img_path;
    /**
     * Dialogs and popups are created in initUI, except normalDialog, which is rebuilt for each
     * prompt and reused only while it is still showing.
     */
    private NormalDialog normalDialog;
    private LaserModePopupWindow laserModeWindow;
    private LaserDirectionPopupWindow laserDirectionWindow;
    private ProgressDialog progressDialog;
    private int statusTag;  //0--初始状态，1--正在切片中，2--正在上传中, 3--上传失败(暂停), 4--上传成功

    /**
     * Set in onServiceConnected and null until SliceService binds; while it is null toSlice does
     * not request slicing and MSG: replies are not forwarded.
     */
    private SliceService.SliceBinder mBinder;

    private KeyBoardHelper boardHelper;
    private int screenHeight;
    private int bottomHeight;

    private LaserInfo laserInfo;
    /**
     * Cached link state. setSocketHandel, the Other button and toFrame refresh it, connect and
     * disconnect messages set it, and any non-empty machine status forces it true.
     */
    private boolean isConnect;
    /**
     * Set around the programmatic setText calls in the focus listeners, so that the speed and
     * power TextWatchers skip text that carries a unit suffix.
     */
    private boolean isEditing = false;
    /**
     * True from the moment the [ESP486]/ request is written until the first reply containing "ok"
     * starts the file transfer; dealMassage reads it only outside CONNECT_MODE 2.
     */
    private boolean blePreStart = false;
    /**
     * Set true by a user cancel during upload and reset to false when a new slice starts.
     */
    private boolean isCancel = false;
    /**
     * True while a user cancel is waiting to be confirmed; the 20-second task closes the dialog
     * only if it is still true.
     */
    private boolean isCanceling = false;
    /**
     * Job name with ".nc" appended by toSlice; the same name goes into the ESP486 request, the
     * file transfer and the checkAndEngraving command.
     */
    private String mFileName = "";
    /**
     * Strings handed to the slicer: the speed as typed, and the power scaled to 0..1000 with two
     * decimals.
     */
    private String mSpeed = "";
    private String mPower = "";

    /**
     * Raw numbers behind the three fields that carry units. They are written on focus loss and
     * read by toSlice and the frame methods, so an edit counts only after its field loses focus.
     */
    private String param_speed_value;
    private String param_power_value;
    private String param_power_frame_value;

    /**
     * Copied from mBitmap in toSlice when a bitmap was decoded.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Machine replies are processed only while this is true. setSocketHandel sets it (from
     * onCreate, onResume and the engrave click) and onPause clears it.
     */
    private boolean isActive = false;
    /**
     * Last machine reply containing "MSG:" seen during an upload; toSlice resets it, and upload
     * error titles show it after filtering.
     */
    private String uploadMsg = "";
    private String projectName;

    /**
     * Progress percentage reported by the transport in message 20; the progress thread steps the
     * bar up to it.
     */
    private int targetUploadValue = 0;
    private File mFile;

    /**
     * Size and offset of the drawn content, measured on the quarter-scale image in onCreate. They
     * are passed to the slicer and used as jog coordinates when framing, and they stay 0 if the
     * image cannot be opened.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int contentOffsetX = 0;
    private int contentOffsetY = 0;
    /**
     * Where the full-resolution cropped image was saved; the printing prompt passes it to
     * PrintingActivity.
     */
    private String savedFilePath;

    // 软键盘弹出时上移内容区域，收起时复原
    private KeyBoardHelper.OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener = new KeyBoardHelper.OnKeyBoardStatusChangeListener() {
        @Override
        public void OnKeyBoardPop(int keyBoardHeight) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
            // If bottomHeight exceeds the keyboard height the content stays in place. Otherwise a
            // negative top margin equal to the keyboard height lifts it; for example, a 700 px
            // keyboard gives topMargin -700.
            if (bottomHeight > keyBoardHeight) {
                layoutParams.topMargin = 0;
            } else {
                layoutParams.topMargin = -keyBoardHeight;
            }
            layout_content.setLayoutParams(layoutParams);
        }

        @Override
        public void OnKeyBoardClose(int oldKeyBoardHeight) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
            // Layout params are reassigned only when the content was shifted, so closing the
            // keyboard does not force a needless relayout.
            if (layoutParams.topMargin != 0) {
                layoutParams.topMargin = 0;
                layout_content.setLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Builds the UI and reads the connection state, then decodes the image from the "path" extra
     * twice: once to measure content bounds on a quarter-scale copy, and once to crop and save the
     * full-size content. mMainHandler is created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slice_settings_new);
        initUI();
        setSocketHandel();
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        projectName = intent.getStringExtra("projectName");
        Log.d("onCreate---", "projectName=" + projectName);
        img_path = path;

        Uri uri = Uri.parse(img_path);

        Bitmap bitmap = null;
        Bitmap contentBitmap = null;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream); //获得图片的bitmap对象
            Util.closeQuietly(inputStream);

            // 压缩一下图片，获取最大轮廓
            Bitmap scaledBitmap = ToolUtil.scaleBitmap(bitmap, 0.25f);
            // getContentBitmapNew returns a list holding the cropped bitmap followed by its X and
            // Y offsets as Integers; the casts below depend on that order.
            List<Object> contentMsg = ToolUtil.getContentBitmapNew(scaledBitmap);
            contentBitmap = (Bitmap) contentMsg.get(0);
            contentWidth = contentBitmap.getWidth();
            contentHeight = contentBitmap.getHeight();
            contentOffsetX = (int) contentMsg.get(1);
            contentOffsetY = (int) contentMsg.get(2);

            // The stream is reopened because the first decode consumed the previous one.
            inputStream = getContentResolver().openInputStream(uri);
            Bitmap fullBitmap = BitmapFactory.decodeStream(inputStream);
            Util.closeQuietly(inputStream);
            // 通过bitmap对象提取图中内容，去除空白区域，即去除传入图片中没有内容区域
            List<Object> fullContentMsg = ToolUtil.getContentBitmapNew(fullBitmap);
            Bitmap fullContentBitmap = (Bitmap) fullContentMsg.get(0);
            // 保存图片
            savedFilePath = ToolUtil.saveImage(this, fullContentBitmap, 100);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 原图
        mBitmap = bitmap;
        // 去除空白内容的图片
        mContentBitmap = contentBitmap;

        // Handles transport events on the main thread, keyed by msg.what; codes not listed are
        // ignored.
        mMainHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: //连接失败
                        isConnect = false;
                        Toast.makeText(NewSliceSettingsActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;

                    case 5: //收到机器消息
                        // Machine replies that arrive while the screen is paused are dropped.
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                        }
                        break;

                    case 6: //连接成功
                        // A new connection also ends any pending cancel, so the timeout task will
                        // not close the dialog.
                        isConnect = true;
                        isCanceling = false;
                        break;

                    case 7: //连接断开
                        isConnect = false;
                        break;

                    case 20: //更新目标进度
                        // arg1 already arrives as an int; going through a String yields the same
                        // value.
                        targetUploadValue = Integer.parseInt(String.valueOf(msg.arg1));
                        break;

                    case 21: //蓝牙传输文件出错
                        // Bluetooth transfer error: the dialog shows the error text, statusTag
                        // becomes TAG_FAIL (which stops the progress thread), only Other stays
                        // visible, status polling restarts if it was off, and sending stops.
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + msg.obj.toString());
                        statusTag = TAG_FAIL;
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        // CONNECT_MODE 1 uses BluetoothService; any other mode takes the
                        // BluetoothFeasyService branch.
                        if (Constants.CONNECT_MODE == 1) {
                            if (!BluetoothService.getInstance(mMainHandler).getGetStatus()) {
                                BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                                BluetoothService.getInstance(mMainHandler).getStatusThead();
                            }
                            BluetoothService.getInstance(mMainHandler).setStopSendFile(true);
                            if (BluetoothService.getInstance(mMainHandler).get_transformFileVersion() == 1) {
                                // For transfer version 1 the request queue is cleared only if
                                // BLUETOOTH_CONNECT is granted; without it the handler returns
                                // before the timeout below is scheduled.
                                if (ActivityCompat.checkSelfPermission(NewSliceSettingsActivity.this,
                                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                BluetoothService.getInstance(mMainHandler).connection.clearRequestQueue();
                            }
                        } else {
                            if (!BluetoothFeasyService.getInstance(mMainHandler).getGetStatus()) {
                                BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(true);
                                BluetoothFeasyService.getInstance(mMainHandler).startStatusThead();
                            }
                        }
                        // Restarts the 20-second task. The task acts only if isCanceling is still
                        // true, that is, if the user had pressed Cancel.
                        handler.removeCallbacks(task);  //先移除上一次的任务，再执行
                        handler.postDelayed(task, 20000);
                        break;

                    case 22: //传输文件完毕
                        if (!progressDialog.isShowing()){
                            progressDialog.show();
                        }
                        statusTag = TAG_SUCCESS;
                        progressDialog.setTitle(getResources().getString(R.string.uploadSuccess));
                        // Forces the bar to 100 even if the stepping thread had not caught up;
                        // TAG_SUCCESS also ends that thread's loop.
                        progressDialog.setProgressBar(100);
                        progressDialog.setCancelBtnVisible(View.VISIBLE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        if (Constants.CONNECT_MODE == 1) {
                            if (!BluetoothService.getInstance(mMainHandler).getGetStatus()) {
                                BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                                BluetoothService.getInstance(mMainHandler).getStatusThead();
                            }
                        } else {
                            if (!BluetoothFeasyService.getInstance(mMainHandler).getGetStatus()) {
                                BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(true);
                                BluetoothFeasyService.getInstance(mMainHandler).startStatusThead();
                            }
                        }
                        break;

                    case 23: //蓝牙传输文件已取消
                        // Bluetooth cancel confirmed: TAG_FAIL makes Other only close the dialog,
                        // and clearing isCanceling disarms the 20-second task.
                        statusTag = TAG_FAIL;
                        isCanceling = false;
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                        if (Constants.CONNECT_MODE == 1) {
                            if (!BluetoothService.getInstance(mMainHandler).getGetStatus()) {
                                BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                                BluetoothService.getInstance(mMainHandler).getStatusThead();
                            }
                        } else {
                            if (!BluetoothFeasyService.getInstance(mMainHandler).getGetStatus()) {
                                BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(true);
                                BluetoothFeasyService.getInstance(mMainHandler).startStatusThead();
                            }
                        }
                        break;

                    case 24: //蓝牙传输进度更新
                        // startProgressThead also posts this code once per step, with the new
                        // value in arg1.
                        progressDialog.setTitle(getResources().getString(R.string.uploading) + String.valueOf(msg.arg1) + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.arg1)));
                        break;

                    case 25: //传输已取消
                        // Same as code 23 except that status polling is not restarted.
                        statusTag = TAG_FAIL;
                        isCanceling = false;
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                        break;
                }
            }
        };
    }

    // 开启进度更新线程
    public void startProgressThead() {
        // Background loop that runs while statusTag is TAG_UPLOADING. Every 50 ms it raises the
        // bar by one point if it is below targetUploadValue, posting message 24 so the dialog
        // updates on the main thread. That is at most 20 points per second; for example, a target
        // jump from 0 to 60 takes about 3 seconds to show.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (statusTag == TAG_UPLOADING) {
                        // The bar is read on each pass, so a bar reset to 0 by dealMassage
                        // restarts the stepping from 0.
                        int value = progressDialog.getProgressBar();
                        if (targetUploadValue > value){
                            // 进度比目标小，设置进度
                            value = value + 1;
                            Message message = new Message();
                            message.what = 24;
                            message.obj = value;
                            message.arg1 = value;
                            mMainHandler.sendMessage(message);
                        }
                        Thread.sleep(50);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Marks the screen active and reads the link state from the transport chosen by CONNECT_MODE:
     * 1 is BluetoothService, 2 is BluetoothFeasyService, and any other value is NettyClient.
     */
    public void setSocketHandel(){
        isActive = true;
        // 上传前先获取连接状态
        if (Constants.CONNECT_MODE == 1) {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        } else if (Constants.CONNECT_MODE == 2) {
            isConnect = BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Handles one machine reply against the shared status in Constants.currentLaserInfo. It covers
     * busy-state prompts, forwarding MSG: replies to the slicer during an upload, clearing a
     * failed framing run, starting the file transfer after the pre-start "ok", and turning error
     * replies into an upload failure.
     */
    private void dealMassage(String msg) {
        // 处理机器状态
        laserInfo = Constants.currentLaserInfo;
        // A null or empty status skips the status checks, but the handshake and error checks
        // further down still run.
        if (laserInfo.getStatus() != null) {
            if (!laserInfo.getStatus().isEmpty()){
                isConnect = true;
                if (!PrefUtil.getInstance().get("isclosingLight", false)) {
                    // 如果不是调焦功能开启的，则处理PRINTING、PAUSE状态
                    if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                        // An already showing prompt is kept, so repeated status replies do not
                        // stack dialogs.
                        if (normalDialog == null || !normalDialog.isShowing()) {
                            normalDialog = ToolUtil.openDialog(this);
                            normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                            normalDialog.setCancelText(getResources().getString(R.string.cancel));
                            normalDialog.setOtherText(getResources().getString(R.string.confirm));
                            Point point = new Point();
                            getWindowManager().getDefaultDisplay().getSize(point);
                            // Sized to 90% of the display width and 40% of its height, as with the
                            // other dialogs.
                            int x = (int) (point.x * 0.9);
                            int y = (int) (point.y * 0.4);
                            normalDialog.setSize(x, y);
                            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                @Override
                                public void Cancel() {
                                    normalDialog.dismiss();
                                }

                                @Override
                                public void Other() {
                                    normalDialog.dismiss();
                                    // Opens the printing screen with the saved cropped image.
                                    Intent intent = new Intent(NewSliceSettingsActivity.this, PrintingActivity.class);
                                    intent.putExtra("path", savedFilePath);
                                    startActivity(intent);
                                }
                            });
                            normalDialog.show();
                        }
                    }
                }

                // During an upload, a reply containing "MSG:" is kept for the error title and
                // makes the slicer cancel its upload through machineCancelUpload.
                if (statusTag == TAG_UPLOADING){  //正在上传中
                    if (msg.contains("MSG:")) {
                        uploadMsg = msg;
                        if (mBinder != null) {
                            mBinder.machineCancelUpload();
                        }
                    }
                }

                // 处理调焦功能状态
                if (PrefUtil.getInstance().get("isclosingLight", false)){
                    // While framing, an error reply clears isclosingLight unless the machine still
                    // reports JOG, so framing and engraving are allowed again.
                    if (msg.contains("error:")){
                        if (!laserInfo.getStatus().equals("JOG")) {
                            PrefUtil.getInstance().put("isclosingLight", false);
                        }
                    }
                }
            }
        }
        // Pre-start handshake. In CONNECT_MODE 2 the pending flag is the service's blePreStart486;
        // otherwise it is the local blePreStart armed by message 10. The first reply containing
        // "ok" resets the dialog to 0, switches to TAG_UPLOADING, starts the transfer and starts
        // the stepping thread.
        if (Constants.CONNECT_MODE == 2){
            if (BluetoothFeasyService.getInstance(mMainHandler).blePreStart486
                    && msg.contains("ok")){

                // 处理486消息
                BluetoothFeasyService.getInstance(mMainHandler).blePreStart486 = false;
                BluetoothFeasyService.getInstance(mMainHandler).clearCommandList();
                statusTag = TAG_UPLOADING;
                progressDialog.setProgressBarVisible(View.VISIBLE);
                progressDialog.setCancelBtnVisible(View.VISIBLE);
                progressDialog.setOtherBtnVisible(View.GONE);
                targetUploadValue = 0;
                progressDialog.setProgressBar(0);

                BluetoothFeasyService.getInstance(mMainHandler).sendFile_new_v3_start(mFileName);

                // 开启进度更新线程
                startProgressThead();
            }
        }else {
            if (blePreStart && msg.contains("ok")) {
                blePreStart = false;
                statusTag = TAG_UPLOADING;
                progressDialog.setProgressBarVisible(View.VISIBLE);
                progressDialog.setCancelBtnVisible(View.VISIBLE);
                progressDialog.setOtherBtnVisible(View.GONE);
                targetUploadValue = 0;
                progressDialog.setProgressBar(0);
                // 开始传输文件
                if (Constants.CONNECT_MODE == 1) {
                    BluetoothService.getInstance(mMainHandler).sendFile_new(mFileName);
                }else {
                    BluetoothFeasyService.getInstance(mMainHandler).sendFile_new_v3_start(mFileName);
                }

                // 开启进度更新线程
                startProgressThead();
            }
        }

        // During an upload, any reply containing "error" (which includes "error:") fails the
        // upload, shows the reply in the title and restarts status polling on the service used by
        // this branch.
        if (statusTag == TAG_UPLOADING){  //正在上传中
            if (msg.contains("error")) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + msg);
                statusTag = TAG_FAIL;
                progressDialog.setCancelBtnVisible(View.GONE);
                progressDialog.setOtherBtnVisible(View.VISIBLE);
                if (Constants.CONNECT_MODE == 1) {
                    BluetoothService.getInstance(mMainHandler).setStopSendFile(false);
                    if (!BluetoothService.getInstance(mMainHandler).getGetStatus()) {
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                    }
                } else {
                    BluetoothFeasyService.getInstance(mMainHandler).setStopSendFile(false);
                    if (!BluetoothFeasyService.getInstance(mMainHandler).getGetStatus()) {
                        BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothFeasyService.getInstance(mMainHandler).startStatusThead();
                    }
                }
            }
        }
    }

    /**
     * Keeps only the lines containing "error" or "[MSG", each followed by a newline, for the
     * failure title. For example, "ok\n[MSG:x]\nerror:1" gives "[MSG:x]\nerror:1\n", and an empty
     * input gives an empty string.
     */
    private String dealUploadMsg(String msg) {
        String[] allMsg = msg.split("\n");
        String resultMsg = "";
        for (int i = 0; i < allMsg.length; i++) {
            String currentMsg = allMsg[i];
            if (currentMsg.contains("error")) {
                resultMsg = resultMsg + currentMsg + "\n";
            } else if (currentMsg.contains("[MSG")) {
                resultMsg = resultMsg + currentMsg + "\n";
            }
        }
        return resultMsg;
    }

    /**
     * Binds views, fills the parameter defaults, installs unit and range handling on the inputs,
     * builds the progress dialog, then starts and binds SliceService.
     */
    private void initUI() {
        activityView = findViewById(R.id.sliceSettingsNew_content);

        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        grave_btn = findViewById(R.id.setting_grave);
        grave_btn.setOnClickListener(this);
        setting_frame = findViewById(R.id.setting_frame);
        setting_frame.setOnClickListener(this);

        // 雕刻模式
        laser_mode_btn = findViewById(R.id.option_laser_mode_line);
        laser_mode_btn.setOnClickListener(this);
        laser_mode_View = findViewById(R.id.option_laser_mode_text);
        // Writing "M4" first makes every opening of this screen reset the stored mode, so the read
        // below returns "M4".
        PrefUtil.getInstance().put("LaserMode", "M4");
        String laserMode = PrefUtil.getInstance().get("LaserMode", "M4");
        laser_mode_View.setText(laserMode);
        laserModeWindow = new LaserModePopupWindow(this);
        laserModeWindow.setOnItemClickListener(this);

        // 雕刻方向
        laser_direction_btn = findViewById(R.id.option_laser_direction_line);
        laser_direction_btn.setOnClickListener(this);
        laser_direction_View = findViewById(R.id.option_laser_direction);
        // 打开雕刻方向
        String direction = PrefUtil.getInstance().get("LaserDirection", "H");
        if (direction.equals("V")) {
            laser_direction_View.setText("垂直");
        }else {
            laser_direction_View.setText("水平");
        }
        laserDirectionWindow = new LaserDirectionPopupWindow(this);
        laserDirectionWindow.setOnItemClickListener(this);


        // 参数设置
        param_name = findViewById(R.id.param_name);
        param_power = findViewById(R.id.param_power);
        param_power_frame = findViewById(R.id.param_power_frame);
        param_speed = findViewById(R.id.param_speed);
        param_counts = findViewById(R.id.param_counts);
        param_linespace = findViewById(R.id.param_linespace);
        param_cool = findViewById(R.id.param_cool); //true为关
        param_twoway = findViewById(R.id.param_twoway); //true为开
        param_scan = findViewById(R.id.param_scan); //true为开
        param_power_constant = findViewById(R.id.param_power_constant); //true为开

        // 初始化赋值
        param_cool.setChecked(false);
        param_twoway.setChecked(true);
        param_scan.setChecked(false);
        param_power_constant.setChecked(false);
        param_name.setText("DLC32001");

        param_speed.setText("1000mm/min");
        param_speed_value = "1000";

        param_power.setText("5%");
        param_power_value = "5";
        param_power_frame.setText("5%");
        param_power_frame_value = "5";

        param_counts.setText("1");
        param_linespace.setText("10");

        // 失焦给出数值和单位
        param_speed.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {//获取焦点，输入速度值
                if (param_speed.getText().toString().trim().endsWith("mm/min")){
                    param_speed.setText(param_speed_value);
                }
            } else {   // 失去焦点补齐单位
                String str = param_speed.getText().toString().trim();
                param_speed_value = str;
                if (!str.endsWith("mm/min") && !str.isEmpty()){
                    // isEditing stops the speed watcher from deleting the suffix's last letter as
                    // a non-digit.
                    isEditing = true;
                    param_speed.setText(str + "mm/min");
                    isEditing = false;
                }
            }
        });

        // 限制输入速度的大小
        param_speed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Allows digits only by dropping a last character outside '0'..'9' (codes 48 to 57),
            // then caps the value at 8000. For example, "12a" becomes "12" and "9500" becomes
            // "8000". The clear and append re-enter this watcher, which then sees a valid value.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (isEditing) return;
                    String contents = s.toString();
                    int length = contents.length();
                    if (length > 0) {
                        String newChar = contents.substring(length - 1);
                        int tempint = 0;
                        if (newChar.toCharArray().length > 0) {
                            tempint = newChar.toCharArray()[0];
                        }
                        if (tempint < 48 || tempint > 57) {
                            s.delete(length - 1, length);
                        }
                    }
                    contents = s.toString();
                    float speed = 0f;
                    if (contents.length() > 0) {
                        // Parse failures are caught below and leave the text as it is.
                        speed = Float.parseFloat(contents);
                        if (speed > 8000) {
                            s.clear();
                            s.append("8000");
                        }
                        if (speed < 0) {
                            s.clear();
                            s.append("0");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 失焦给出数值和单位
        param_power.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {//获取焦点，输入功率值
                if (param_power.getText().toString().trim().endsWith("%")){
                    param_power.setText(param_power_value);
                }
            } else {   // 失去焦点补齐单位
                String str = param_power.getText().toString().trim();
                param_power_value = str;
                if (!str.endsWith("%") && !str.isEmpty()){
                    float value = Float.parseFloat(param_power_value);
                    // 超出范围则限定在0.1%~100%
                    if (value > 100) {
                        param_power_value = "100";
                    } else if (value < 0.1){
                        param_power_value = "0.1";
                    }
                    isEditing = true;
                    param_power.setText(param_power_value + "%");
                    isEditing = false;
                }
            }
        });

        // 限制输入功率的大小
        param_power.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Accepts at most one dot and one decimal digit, then caps the value at 100. For
            // example, "1.2.3" loses everything from the last dot to give "1.2", "12.34" is cut
            // two places after the dot to give "12.3", and "150" becomes "100". Empty text or a
            // lone "." is left for the user to finish.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (isEditing) return;
                    String contents = s.toString();
                    if (contents.isEmpty() || contents.equals(".")) {
                        isEditing = false;
                        return;
                    }
                    // 只能有一个符号.
                    int ind = contents.length() - contents.replace(".", "").length();
                    if (ind > 1) {
                        int pos = contents.lastIndexOf(".");
                        s.delete(pos, contents.length());
                        isEditing = false;
                        return;
                    }
                    // 小数点后只能一位
                    if (contents.contains(".")) {
                        int index = contents.indexOf(".");
                        int length = contents.length();
                        if (length - index - 1 > 1) {
                            int pos = index + 2;
                            s.delete(pos, contents.length());
                            isEditing = false;
                            return;
                        }
                    }
                    float value = Float.parseFloat(contents);
                    // 超出范围则限定取值
                    if (value > 100) {
                        s.replace(0, s.length(), "100");
                    } else if (value < 0){
                        s.replace(0, s.length(), "0.1");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 失焦给出数值和单位
        param_power_frame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {//获取焦点，输入功率值
                if (param_power_frame.getText().toString().trim().endsWith("%")){
                    param_power_frame.setText(param_power_frame_value);
                }
            } else {   // 失去焦点补齐单位
                String str = param_power_frame.getText().toString().trim();
                param_power_frame_value = str;
                if (!str.endsWith("%") && !str.isEmpty()){
                    isEditing = true;
                    float value = Float.parseFloat(param_power_frame_value);
                    // 超出范围则限定在0.1%~100%
                    if (value > 100) {
                        param_power_frame_value = "100";
                    } else if (value < 0.1){
                        param_power_frame_value = "0.1";
                    }
                    param_power_frame.setText(param_power_frame_value + "%");
                    isEditing = false;
                }
            }
        });

        // 限制输入功率的大小
        param_power_frame.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Same rules as the power watcher, applied to the frame power field.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (isEditing) return;
                    String contents = s.toString();
                    if (contents.isEmpty() || contents.equals(".")) {
                        isEditing = false;
                        return;
                    }
                    // 只能有一个符号.
                    int ind = contents.length() - contents.replace(".", "").length();
                    if (ind > 1) {
                        int pos = contents.lastIndexOf(".");
                        s.delete(pos, contents.length());
                        isEditing = false;
                        return;
                    }
                    // 小数点后只能一位
                    if (contents.contains(".")) {
                        int index = contents.indexOf(".");
                        int length = contents.length();
                        if (length - index - 1 > 1) {
                            int pos = index + 2;
                            s.delete(pos, contents.length());
                            isEditing = false;
                            return;
                        }
                    }
                    float value = Float.parseFloat(contents);
                    // 超出范围则限定取值
                    if (value > 100) {
                        s.replace(0, s.length(), "100");
                    } else if (value < 0){
                        s.replace(0, s.length(), "0.1");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 限制输入次数的大小 小于等于10
        param_counts.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String contents = s.toString();
                    int length = contents.length();
                    if (length > 0) {
                        String newChar = contents.substring(length - 1);
                        int tempint = 0;
                        if (newChar.toCharArray().length > 0) {
                            tempint = newChar.toCharArray()[0];
                        }
                        if (tempint < 48 || tempint > 57) {
                            s.delete(length - 1, length);
                        }
                    }
                    contents = s.toString();
                    float value = 0f;
                    if (contents.length() > 0) {
                        value = Float.parseFloat(contents);
                        if (value > 10) {
                            s.clear();
                            s.append("10");
                        }
                        if (value < 0) {
                            s.clear();
                            s.append("1");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 限制输入线条间隔的大小 小于等于20
        param_linespace.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String contents = s.toString();
                    int length = contents.length();
                    if (length > 0) {
                        String newChar = contents.substring(length - 1);
                        int tempint = 0;
                        if (newChar.toCharArray().length > 0) {
                            tempint = newChar.toCharArray()[0];
                        }
                        if (tempint < 48 || tempint > 57) {
                            s.delete(length - 1, length);
                        }
                    }
                    contents = s.toString();
                    float value = 0f;
                    if (contents.length() > 0) {
                        value = Float.parseFloat(contents);
                        if (value > 20) {
                            s.clear();
                            s.append("20");
                        }
                        if (value < 0) {
                            s.clear();
                            s.append("1");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 进度条
        statusTag = TAG_INIT;
        progressDialog = ToolUtil.openProgressDialog(this);
        progressDialog.setCancelText(getResources().getString(R.string.cancel));
        progressDialog.setOtherText(getResources().getString(R.string.confirm));
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // 90% of the display width and 40% of its height; for example, 1080x2340 gives 972x936.
        int x = (int) (point.x * 0.9);
        int y = (int) (point.y * 0.4);
        progressDialog.setSize(x, y);
        progressDialog.setTwoClickListener(new ProgressDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                if (statusTag == TAG_UPLOADING) {
                    isCancel = true;
                    isCanceling = true;
                    progressDialog.setCancelBtnVisible(View.GONE);
                    progressDialog.setOtherBtnVisible(View.GONE);
                    progressDialog.setTitle(getResources().getString(R.string.upload_canceling));
                    if (Constants.CONNECT_MODE == 0) {
                        mBinder.exceptUpload();
                    } else {
                        if (Constants.CONNECT_MODE == 1) {
                            BluetoothService.getInstance(mMainHandler).setStopSendFile(true);
                            if (BluetoothService.getInstance(mMainHandler).get_transformFileVersion() == 1){
                                // As in message 21, a missing BLUETOOTH_CONNECT permission returns
                                // before the timeout is scheduled.
                                if (ActivityCompat.checkSelfPermission(NewSliceSettingsActivity.this,
                                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                BluetoothService.getInstance(mMainHandler).connection.clearRequestQueue();
                            }
                        } else if (Constants.CONNECT_MODE == 2) {
                            BluetoothFeasyService.getInstance(mMainHandler).setStopSendFile(true);
                            BluetoothFeasyService.getInstance(mMainHandler).stopSendFile();
                        }
                    }
                    handler.removeCallbacks(task);  //先移除上一次的任务，再执行
                    handler.postDelayed(task, 20000);
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void Other() {
                if (Constants.CONNECT_MODE == 1) {
                    isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
                } else if (Constants.CONNECT_MODE == 2) {
                    isConnect = BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus();
                } else {
                    isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
                }
                if (statusTag != TAG_FAIL) {
                    if (statusTag == TAG_SUCCESS) {
                        if (isConnect) {
                            CommandSetInfo info = new CommandSetInfo();
                            info.setOption("checkAndEngraving");
                            info.setPrintFileName(mFileName);
                            String command = engraveUtils.string2Command(info);
                            if (!command.equals("")) {
                                sendStringCommand(command);
                            }
                        } else {
                            Toast.makeText(NewSliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(NewSliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                    }
                }
                progressDialog.dismiss();
            }
        });

        // 启动切片服务
        startIntent = new Intent(this, SliceService.class);
        startService(startIntent);
        bindService(startIntent, mConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * Re-reads the link state, binds to SliceService again and closes any prompt left open before
     * the screen returned.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setSocketHandel();
        bindService(startIntent, mConnection, Service.BIND_AUTO_CREATE);
        if (normalDialog != null) {
            Log.i("NewSliceSettingsActivity", "normalDialog---dismiss");
            normalDialog.dismiss();
        }
    }

    /**
     * Stops dealMassage from acting while another screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Unbinds once; an exception thrown by unbindService is caught and logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mConnection != null) {
                unbindService(mConnection);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        // Stores the binder and registers this activity, so SliceService reports progress and
        // results through onRecieve.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (SliceService.SliceBinder) service;
            mBinder.setMsgListener(NewSliceSettingsActivity.this);
        }
    };

    /**
     * Sends a text command through the transport chosen by CONNECT_MODE; for NettyClient the
     * string is encoded with the platform default charset by getBytes().
     */
    private void sendStringCommand(String str) {
        if (Constants.CONNECT_MODE == 1) {
            BluetoothService.getInstance(mMainHandler).writeData(str);
        } else if (Constants.CONNECT_MODE == 2) {
            BluetoothFeasyService.getInstance(mMainHandler).writeData(str);
        } else {
            NettyClient.getInstance(mMainHandler).sendMsgToServer(str.getBytes(), null);
        }
    }

    /**
     * Entry point for engraving after the click handler's checks. A PRINTING or PAUSE status asks
     * to stop the current job, IDLE starts toSlice, any other status shows deviceBusy, and a null
     * or empty status does nothing.
     */
    private void showPrintingStopDialog() {
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null) {
            if (!laserInfo.getStatus().isEmpty()){
                isConnect = true;
                if (laserInfo.getStatus().equals("PRINTING")
                        || laserInfo.getStatus().equals("PAUSE")) {
                    if (normalDialog == null || !normalDialog.isShowing()) {
                        normalDialog = ToolUtil.openDialog(this);
                        normalDialog.setTitle(getResources().getString(R.string.confirm_stop));
                        normalDialog.setCancelText(getResources().getString(R.string.cancel));
                        normalDialog.setOtherText(getResources().getString(R.string.confirm));
                        Point point = new Point();
                        getWindowManager().getDefaultDisplay().getSize(point);
                        int x = (int) (point.x * 0.9);
                        int y = (int) (point.y * 0.4);
                        normalDialog.setSize(x, y);
                        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                            @Override
                            public void Cancel() {
                                normalDialog.dismiss();
                            }

                            @Override
                            public void Other() {
                                normalDialog.dismiss();
                                sendStringCommand("\u0018");  // Ctrl-X 停止
                            }
                        });
                        normalDialog.show();
                    }
                } else if (laserInfo.getStatus().equals("IDLE")) {
                    toSlice();
                } else {
                    Toast.makeText(this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 切片
    private void toSlice() {
        // Validates name, speed, power, count and line spacing in that order, stopping at the
        // first failure with a toast. It then stores the cooling choice, switches the dialog to
        // slicing and asks SliceService to slice the saved project.
        String fileName = param_name.getText().toString().trim();
        String speed = param_speed_value.trim();
        String power = param_power_value.trim();
        if (mBitmap != null) {
            mWidth = mBitmap.getWidth(); //单位毫米
            mHeight = mBitmap.getHeight();
        }

        if (fileName.isEmpty()) {
            Toast.makeText(this, R.string.input_fileName, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The typed name gets ".nc"; for example, the default "DLC32001" becomes
            // "DLC32001.nc".
            mFileName = fileName + ".nc";
        }

        if (speed.isEmpty()) {
            Toast.makeText(this, R.string.input_speed, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A zero speed is rejected; otherwise the text is kept unchanged as mSpeed, for
            // example "1000".
            int speedInt = Integer.parseInt(speed);
            if (speedInt == 0) {
                Toast.makeText(this, R.string.input_speed_invalid, Toast.LENGTH_SHORT).show();
                return;
            } else {
                mSpeed = speed;
                Log.d(TAG, "toSlice: mSpeed=" + mSpeed);
            }
        }

        if (power.isEmpty()) {
            Toast.makeText(this, R.string.input_power, Toast.LENGTH_SHORT).show();
            return;
        } else {
            float powerValue = Float.parseFloat(power);
            if (powerValue == 0) {
                Toast.makeText(this, R.string.input_power_invalid, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Scales the percentage to 0..1000: "5" gives 50.00 and "12.5" gives 125.00.
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                float value = Float.parseFloat(param_power_value) / 100 * 1000;   // 计算出M4指令值
                mPower = String.format(Locale.US, "%.2f", value);   // 保留两位
                Log.d(TAG, "toSlice: mPower=" + mPower);
            }
        }

        // 雕刻次数
        String counts = param_counts.getText().toString().trim();
        if (counts.isEmpty()) {
            Toast.makeText(this, "请输入雕刻次数", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Count and spacing are checked here only for zero; they reach the slicer through
            // set_param_counts and set_param_linespace.
            int countsInt = Integer.parseInt(counts);
            if (countsInt == 0) {
                Toast.makeText(this, "雕刻次数不能为0", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 线条间隔
        String linespace = param_linespace.getText().toString().trim();
        if (linespace.isEmpty()) {
            Toast.makeText(this, "请输入线条间隔", Toast.LENGTH_SHORT).show();
            return;
        } else {
            int linespaceInt = Integer.parseInt(linespace);
            if (linespaceInt == 0) {
                Toast.makeText(this, "线条间隔不能为0", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 激光冷却
        if (param_cool.isChecked()) {  //关
            PrefUtil.getInstance().put("LaserCool", true);
        } else { //开
            PrefUtil.getInstance().put("LaserCool", false);
        }

        // Both buttons are hidden while slicing, so the dialog cannot be closed until a progress
        // or result message changes it.
        progressDialog.show();
        progressDialog.setTitle(getResources().getString(R.string.slicing));
        progressDialog.setProgressBarVisible(View.VISIBLE);
        progressDialog.setCancelBtnVisible(View.GONE);
        progressDialog.setOtherBtnVisible(View.GONE);

        progressDialog.setProgressBar(0);
        isCancel = false;
        // TAG_SLICING is the state that the 5-second watchdog in message 10 checks for.
        statusTag = TAG_SLICING;
        // Slicing is requested only when SliceService is bound and a projectName extra was given.
        // The project is loaded from DrawStorage and sliced with the content size and offsets
        // found in onCreate.
        if (mBinder != null) {
            mBinder.set_param_counts(Integer.parseInt(counts));
            mBinder.set_param_linespace(Integer.parseInt(linespace));
            uploadMsg = "";
            if (projectName != null && !projectName.isEmpty()) {
                DrawProject project = DrawStorage.loadProject(this, projectName);
                mBinder.horizonSliceNew(project, mFileName, mSpeed, mPower, contentWidth, contentHeight, contentOffsetX, contentOffsetY);
            }
        }
    }

    /**
     * Frames the content over NettyClient. If connected, with frame power set and no framing
     * running, it sets isclosingLight, sends M03 at the frame power, jogs in absolute coordinates
     * around the rectangle, and schedules M5. For example, width 100, height 60 and offsets 20 and
     * 30 give yoffset 370 and jogs to X120, Y310, X20, then X20 Y370. times is 320/50 = 6, so the
     * status thread gets 22 and M5 follows after 7000 ms.
     */
    public void toFrame() {  //框选(发送指令)
        // 上传前先获取连接状态
        if (Constants.CONNECT_MODE == 1) {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        } else if (Constants.CONNECT_MODE == 2) {
            isConnect = BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }
        if (isConnect) {
            if (!param_power_frame_value.isEmpty()){
                // For example, a frame power of "5" gives S50.00.
                float value = Float.parseFloat(param_power_frame_value) / 100 * 1000;   // 计算出M4指令值
                String power = String.format(Locale.US, "%.2f", value);   // 保留两位
                if (!PrefUtil.getInstance().get("isclosingLight", false)) {
                    PrefUtil.getInstance().put("isclosingLight", true);
                    // 开始框选
                    int yoffset = 400 - contentOffsetY;  // 画布高度固定
                    // 逆时针，先进行M03指令，再发送以下移动指令
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(("M03 S" + power + "\n").getBytes(), null);
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + (contentWidth + contentOffsetX) + " F3000\n").getBytes(), null);
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 Y" + (yoffset - contentHeight) + " F3000\n").getBytes(), null);
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + contentOffsetX + " F3000\n").getBytes(), null);
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + contentOffsetX + " Y" + yoffset + " F3000\n").getBytes(), null);

                    int times = ((contentWidth + contentHeight) * 2) / 50;
                    // 开启框选线程
                    NettyClient.getInstance(mMainHandler).getStatusTheadIsclosingLight((times + 5) * 2);
                    // A main-looper Handler is used because this method runs on the
                    // startFrameThead thread; the delayed runnable only sends M5 and does not
                    // clear isclosingLight.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NettyClient.getInstance(mMainHandler).sendMsgToServer("M5\n".getBytes(), null);
                        }
                    }, (times + 1) * 1000);
                } else {
                    // Toasts go through runOnUiThread because the caller is a background thread.
                    runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show());
                }
            }else {
                runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.input_power_frame, Toast.LENGTH_SHORT).show());
            }
        } else {
            runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * BluetoothService version of toFrame that sends the same commands as five writes; its delayed
     * runnable also clears isclosingLight after M5. A running frame is reported before a missing
     * power value.
     */
    public void bletoFrame() {  //框选(发送指令)
        if (BluetoothService.getInstance(mMainHandler).getConnectStatus()) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show());
            } else {
                if (!param_power_frame_value.isEmpty()) {
                    float value = Float.parseFloat(param_power_frame_value) / 100 * 1000;   // 计算出M4指令值
                    String power = String.format(Locale.US, "%.2f", value);   // 保留两位
                    PrefUtil.getInstance().put("isclosingLight", true);
                    // 开始框选
                    int yoffset = 400 - contentOffsetY;  // 画布高度固定
                    // 逆时针，先进行M03指令，再发送以下移动指令
                    BluetoothService.getInstance(mMainHandler).writeData("M03 S" + power + "\n");
                    BluetoothService.getInstance(mMainHandler).writeData("$J=G90 X" + (contentWidth + contentOffsetX) + " F3000\n");
                    BluetoothService.getInstance(mMainHandler).writeData("$J=G90 Y" + (yoffset - contentHeight) + " F3000\n");
                    BluetoothService.getInstance(mMainHandler).writeData("$J=G90 X" + contentOffsetX + " F3000\n");
                    BluetoothService.getInstance(mMainHandler).writeData("$J=G90 X" + contentOffsetX + " Y" + yoffset + " F3000\n");

                    int times = ((contentWidth + contentHeight) * 2) / 50;
                    // 开启框选线程
                    BluetoothService.getInstance(mMainHandler).getStatusTheadIsclosingLight((times + 5) * 2);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothService.getInstance(mMainHandler).writeData("M5\n");
                            PrefUtil.getInstance().put("isclosingLight", false);
                        }
                    }, (times + 1) * 1000);
                } else {
                    runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.input_power_frame, Toast.LENGTH_SHORT).show());
                }
            }
        } else {
            runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Created on the thread that constructs the activity, which is the main thread; it runs the
     * cancel timeout and taskCloseLight.
     */
    Handler handler = new Handler();
    /**
     * Cancel timeout, posted 20 s after Cancel or a Bluetooth transfer error. If isCanceling is
     * still set, it closes the dialog and, in CONNECT_MODE 1, reconnects the current device.
     */
    Runnable task = new Runnable() {
        public void run() {
            // 传输超时
            if (isCanceling) {
                progressDialog.dismiss();
                if (Constants.CONNECT_MODE == 1) {
                    BluetoothService.getInstance(mMainHandler).reConnectCurrentDevice();
                }
            }
        }
    };

    /**
     * Sends M5 through BluetoothFeasyService if framing is still flagged, without clearing the
     * flag. It is removed when a new frame starts or when message 10 sends the ESP486 request in
     * CONNECT_MODE 2.
     */
    Runnable taskCloseLight = new Runnable() {
        public void run() {
            try {
                if (PrefUtil.getInstance().get("isclosingLight", false)) {
                    BluetoothFeasyService.getInstance(mMainHandler).writeData("M5\n");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * BluetoothFeasyService version of toFrame. The five commands go out in one write, and M5
     * comes from taskCloseLight after (times + 2) seconds; for example, times 6 gives 8000 ms.
     */
    public void bleSPPtoFrame() {  //框选(发送指令)
        if (BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus()) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show());
            } else {
                if (!param_power_frame_value.isEmpty()) {
                    float value = Float.parseFloat(param_power_frame_value) / 100 * 1000;   // 计算出M4指令值
                    String power = String.format(Locale.US, "%.2f", value);   // 保留两位
                    PrefUtil.getInstance().put("isclosingLight", true);
                    // 开始框选
                    int yoffset = 400 - contentOffsetY;  // 画布高度固定
                    // 逆时针，先进行M03指令，再发送以下移动指令
                    String sendStr = "M03 S" + power + "\n";
                    // Each command keeps its own newline, so the single write carries five
                    // separate lines.
                    sendStr = sendStr + "$J=G90 X" + (contentWidth + contentOffsetX) + " F3000\n";
                    sendStr = sendStr + "$J=G90 Y" + (yoffset - contentHeight) + " F3000\n";
                    sendStr = sendStr + "$J=G90 X" + contentOffsetX + " F3000\n";
                    sendStr = sendStr + "$J=G90 X" + contentOffsetX + " Y" + yoffset + " F3000\n";
                    BluetoothFeasyService.getInstance(mMainHandler).writeData(sendStr);
                    int times = ((contentWidth + contentHeight) * 2) / 50;
                    Log.i("times--", "toFrame: " + times);
                    // 开启框选线程
                    BluetoothFeasyService.getInstance(mMainHandler).getStatusTheadIsclosingLight((times + 5) * 2);
                    handler.removeCallbacks(taskCloseLight);  //先移除上一次的任务，再执行
                    handler.postDelayed(taskCloseLight, (times + 2) * 1000);
                } else {
                    runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.input_power_frame, Toast.LENGTH_SHORT).show());
                }
            }
        } else {
            runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Runs framing on a background thread. It jogs to the frame start point, then sends "?" every
     * 100 ms until the reported position is within 1 of the target on both axes and the status is
     * not JOG. Framing then starts for the current CONNECT_MODE. If isConnect turns false the wait
     * ends and framing is still attempted; if the reported position fails to parse, the thread
     * ends without framing.
     */
    public void startFrameThead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    float px = contentOffsetX;
                    float py = contentOffsetY;
                    float xpos = 0;
                    float ypos = 0;

                    py = 400 - py;
                    // 先移动到框选起点，等待到位后再框选
                    sendStringCommand("$J=G90 X" + contentOffsetX + " Y" + (400 - contentOffsetY) + " F3000\n");
                    runOnUiThread(() -> Toast.makeText(NewSliceSettingsActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show());
                    while (isConnect) {
                        xpos = Float.parseFloat(Constants.currentLaserInfo.getxPos());
                        ypos = Float.parseFloat(Constants.currentLaserInfo.getyPos());
                        // For example, offsets 20 and 30 give a target of (20, 370); a report of
                        // X20.4 Y369.2 with status IDLE ends the wait.
                        if (Math.abs(xpos - px) <= 1 && Math.abs(ypos - py) <= 1 && !Constants.currentLaserInfo.getStatus().equals("JOG")) {
                            break;
                        }
                        sendStringCommand("?");  //发送查询指令
                        Thread.sleep(100);
                    }

                    // The frame methods run on this background thread, which is why they post
                    // their toasts with runOnUiThread.
                    if (Constants.CONNECT_MODE == 1) {
                        bletoFrame();
                    } else if (Constants.CONNECT_MODE == 2) {
                        bleSPPtoFrame();
                    } else {
                        toFrame();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Frame and engrave both need isConnect and a non-null laserInfo. laserInfo is first set when
     * a machine reply reaches dealMassage, so until then both show deviceBusy.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.re_back_btn:
                finish();
                break;

            case R.id.option_laser_mode_line:  //雕刻模式
                if (laserModeWindow != null) {
                    laserModeWindow.showPopupWindow(activityView);
                }
                break;

            case R.id.option_laser_direction_line:  //雕刻方向
                if (laserDirectionWindow != null) {
                    laserDirectionWindow.showPopupWindow(activityView);
                }
                break;

            // The control screen opens when no status has been seen yet or the machine is IDLE.
            case R.id.setting_control:  //控制
                if (laserInfo != null) {
                    if (laserInfo == null || laserInfo.getStatus().equals("IDLE")) {
                        startActivity(new Intent(this, NewControlActivity.class));
                    } else {
                        Toast.makeText(this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    startActivity(new Intent(this, NewControlActivity.class));
                }
                break;

            case R.id.setting_frame:  //框选
                if (isConnect) {
                    if (laserInfo == null) {
                        Toast.makeText(this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                    } else {
                        if (laserInfo.getStatus().equals("IDLE")) {
                            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                                Toast.makeText(this, R.string.framing, Toast.LENGTH_SHORT).show();
                            } else {
                                // If the field has focus, clearing it runs the focus listener,
                                // which commits and limits param_power_frame_value before the
                                // thread reads it.
                                param_power_frame.clearFocus();
                                startFrameThead();
                            }
                        } else {
                            Toast.makeText(this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.setting_grave:  //雕刻
                // Clearing focus commits the typed speed and power into their *_value fields
                // before toSlice reads them.
                param_power.clearFocus();
                param_speed.clearFocus();
                // 上传前先获取连接状态
                setSocketHandel();
                if (isConnect) {
                    if (laserInfo == null) {
                        Toast.makeText(this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                    } else {
                        if (PrefUtil.getInstance().get("isclosingLight", false)) {
                            Toast.makeText(this, R.string.framing, Toast.LENGTH_SHORT).show();
                        } else {
                            showPrintingStopDialog();
                        }
                    }
                } else {
                    // Offers to open the connection screen; an already showing prompt is left in
                    // place.
                    if (normalDialog == null || !normalDialog.isShowing()) {
                        normalDialog = ToolUtil.openDialog(this);
                        normalDialog.setTitle(getResources().getString(R.string.connectFirst));
                        normalDialog.setCancelText(getResources().getString(R.string.cancel));
                        normalDialog.setOtherText(getResources().getString(R.string.confirm));
                        Point point = new Point();
                        getWindowManager().getDefaultDisplay().getSize(point);
                        int x = (int) (point.x * 0.9);
                        int y = (int) (point.y * 0.4);
                        normalDialog.setSize(x, y);
                        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                            @Override
                            public void Cancel() {
                                normalDialog.dismiss();
                            }

                            @Override
                            public void Other() {
                                normalDialog.dismiss();
                                startActivity(new Intent(NewSliceSettingsActivity.this, NewConnectActivity.class));
                            }
                        });
                        normalDialog.show();
                    }
                }
                break;

            // Same rule as the control screen, applied to the options screen.
            case R.id.sliceSettings_option:  //选项
                if (laserInfo != null) {
                    if (laserInfo == null || laserInfo.getStatus().equals("IDLE")) {
                        startActivity(new Intent(this, SliceSettingsOptionActivity.class));
                    } else {
                        Toast.makeText(this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    startActivity(new Intent(this, SliceSettingsOptionActivity.class));
                }
                break;
        }
    }

    /**
     * 可变参数-向列表添加元素
     */
    private static List addItem(Object... value) {
        List param = new ArrayList();
        int arrayLength = value.length;   //数组长度
        for (int i = 0; i < arrayLength; i++) {
            param.add(value[i]);
        }
        return param;
    }

    /**
     * 切片服务消息转发到主线程处理
     */
    @Override
    public void onRecieve(int opt, int param) {
        // param is boxed into msg.obj as an Integer, and the handler cases read it back through
        // String.valueOf.
        Message msg = new Message();
        msg.what = opt;
        msg.obj = param;
        handleResultHanler.sendMessage(msg);
    }

    /**
     * Handles slicing and upload events from SliceService, keyed by opt. Codes 4, 5, 6 and 9
     * restart NettyClient status polling once the upload ends, and exceptions are caught and
     * logged.
     */
    private Handler handleResultHanler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Upload started: Cancel is shown and Other hidden. In this path the bar is
                    // driven by message 3, not by startProgressThead.
                    case 1:  //开始上传
                        statusTag = TAG_UPLOADING;
                        progressDialog.setProgressBarVisible(View.VISIBLE);
                        progressDialog.setCancelBtnVisible(View.VISIBLE);
                        progressDialog.setOtherBtnVisible(View.GONE);
                        break;

                    case 2:  //切片中
                        progressDialog.setTitle(getResources().getString(R.string.slicing) + msg.obj + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                        break;

                    case 3: //正在上传
                        progressDialog.setTitle(getResources().getString(R.string.uploading) + msg.obj + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                        break;

                    // Closes the dialog and leaves statusTag at TAG_FAIL, which ends a running
                    // progress thread and makes Cancel and Other just close the dialog.
                    case 4:  //上传成功
                        progressDialog.dismiss();
                        statusTag = TAG_FAIL;
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                        break;

                    case 5:  //上传失败
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        // The title lists only the error and [MSG lines of the last captured MSG:
                        // reply.
                        progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + dealUploadMsg(uploadMsg));
                        statusTag = TAG_FAIL;
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                        break;

                    case 6:  //上传成功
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
                    case 7:  //切片出错
                        progressDialog.dismiss();
                        Toast.makeText(NewSliceSettingsActivity.this, R.string.sliceError, Toast.LENGTH_SHORT).show();
                        break;

                    case 8:  //没有设备连接
                        progressDialog.dismiss();
                        Toast.makeText(NewSliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                        break;

                    case 9:  //取消完成
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        // Clearing isCanceling disarms the 20-second timeout.
                        isCanceling = false;
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                        statusTag = TAG_FAIL;
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                        break;

                    // Slicing progress for Bluetooth. Once mFileName is set and IS_WIFI is false,
                    // it pauses status polling, sends the ESP486 request for the file and arms
                    // blePreStart for dealMassage. In CONNECT_MODE 2 it also cancels a pending
                    // taskCloseLight, clears the closing-light counts and resets blePreStart486.
                    case 10:  //ble切片中
                        progressDialog.setTitle(getResources().getString(R.string.slicing) + msg.obj + "%");
                        progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                        if (mFileName != "" && !Constants.IS_WIFI) {
                            blePreStart = true;
                            isCanceling = false;
                            if (Constants.CONNECT_MODE == 1) {
                                BluetoothService.getInstance(mMainHandler).setGetStatus(false);
                                BluetoothService.getInstance(mMainHandler).writeData("[ESP486]/" + mFileName + "\n");
                            } else if (Constants.CONNECT_MODE == 2) {
                                BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(false);
                                handler.removeCallbacks(taskCloseLight);
                                BluetoothFeasyService.getInstance(mMainHandler).clearClosingLightCounts();
                                BluetoothFeasyService.getInstance(mMainHandler).blePreStart486 = false;
                                BluetoothFeasyService.getInstance(mMainHandler).writeData("[ESP486]/" + mFileName + "\n");
                            }
                            // Watchdog: if statusTag is still TAG_SLICING 5 s later, no "ok" has
                            // started the upload, so the dialog reports an upload error and status
                            // polling resumes. One watchdog is posted for each message 10 that
                            // passes the check above.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 是否有返回ok
                                    if (statusTag == TAG_SLICING) {
                                        if (!progressDialog.isShowing()) {
                                            progressDialog.show();
                                        }
                                        progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + dealUploadMsg(uploadMsg));
                                        statusTag = TAG_FAIL;
                                        progressDialog.setCancelBtnVisible(View.GONE);
                                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                                        if (Constants.CONNECT_MODE == 1) {
                                            if (!BluetoothService.getInstance(mMainHandler).getGetStatus()) {
                                                BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                                                BluetoothService.getInstance(mMainHandler).getStatusThead();
                                            }
                                        } else if (Constants.CONNECT_MODE == 2) {
                                            if (!BluetoothFeasyService.getInstance(mMainHandler).getGetStatus()) {
                                                BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(true);
                                                BluetoothFeasyService.getInstance(mMainHandler).startStatusThead();
                                            }
                                        }
                                    }
                                }
                            }, 5000);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Position 1 stores M3 and position 2 stores M4; any other position keeps the stored mode. The
     * label then shows the stored value and the popup closes.
     */
    public void setMode(int position) {
        if (position == 1) {  //MSR模式--打开
            PrefUtil.getInstance().put("LaserMode", "M3");
        } else if (position == 2) {   //常规模式--打开
            PrefUtil.getInstance().put("LaserMode", "M4");
        }

        // 打开雕刻模式
        String laserMode = PrefUtil.getInstance().get("LaserMode", "M4");
        laser_mode_View.setText(laserMode);
        laserModeWindow.dismiss();//弹窗消失
    }

    /**
     * Position 1 stores H and position 2 stores V; any other value keeps the stored direction, and
     * the label is rebuilt from what is stored.
     */
    public void setDirection(int position) {
        if (position == 1) {  //水平--打开
            PrefUtil.getInstance().put("LaserDirection", "H");
        } else if (position == 2) {   //垂直--打开
            PrefUtil.getInstance().put("LaserDirection", "V");
        }

        // 显示雕刻方向
        String direction = PrefUtil.getInstance().get("LaserDirection", "H");
        if (direction.equals("V")) { //垂直
            laser_direction_View.setText("垂直");
        } else {  //水平
            laser_direction_View.setText("水平");
        }
        laserDirectionWindow.dismiss();//弹窗消失
    }

    /**
     * Routes popup selections: data "0" goes to setMode, "1" goes to setDirection, and any other
     * data is ignored.
     */
    @Override
    public void onItemClick(View view, String data, int position) {
        if (data == "0") { //雕刻模式
            setMode(position);
        } else if (data == "1") { //雕刻方向
            setDirection(position);
        }
    }

    @Override
    public void onItemClick(View view, FileInfo fileInfo, int position) {

    }

    @Override
    public void onItemClick(View view, PrinterFiles printerFiles, int position) {

    }
}

/*
 * Lists the files stored on a laser engraver and lets the user engrave or frame one, talking to
 * the device through NettyClient over Wi-Fi or through BluetoothService, as Constants.IS_WIFI
 * selects. onResume marks the screen active, reads the connection state and sends [ESP210] to
 * request the list. Replies arrive as messages on mMainHandler, which every transport getInstance
 * call receives, and are accumulated and decoded into the RecyclerView. Tapping a file once the
 * device reports IDLE offers either engraving through a checkAndEngraving command or framing.
 * Framing pauses status polling, asks for the file's bounds with [ESP801], then traces the
 * bounding rectangle with the laser on. The preference flags isgettingFiles and isclosingLight
 * mark a list request in progress and a framing run in progress.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.FileListAdapter;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.FileDialog;
import evbenor.com.mkslaser.views.NormalDialog;

public class LaserFileActivity extends BaseActivity implements OnRecyclerViewOnClickListener, View.OnClickListener {
    private RecyclerView mRecycleView;
    private LinearLayoutManager mlinearLayoutManager;
    private FileListAdapter mAdapter;
    private FileDialog fileDialog;
    private NormalDialog normalDialog;
    private List<PrinterFiles> mList;
    /**
     * Static and public, so it is reachable without an instance; each onCreate replaces it with a
     * handler bound to the newest activity.
     */
    public static Handler mMainHandler;
    /**
     * Static, so the last decoded list outlives the instance, but each dealFileList rebuilds it
     * from receiveString.
     */
    private static List<PrinterFiles> datas;
    /**
     * Accumulates list reply chunks. initFileList resets it to an empty string, and onResume runs
     * that on the main thread before any chunk can reach dealFileList.
     */
    private String receiveString;
    /**
     * Gates list and message handling in handleMessage; true only between onResume and onPause.
     */
    private boolean isActive = false;
    private boolean isShowToast = true;
    private View re_back_btn;
    /**
     * Set only in dealMassage from Constants.currentLaserInfo. It stays null until the first code
     * 5 message, and onItemClick treats null as busy.
     */
    private LaserInfo laserInfo;
    private boolean isConnect;//是否连接

    /**
     * Bounds of the chosen file, filled from the bounds: reply in dealMassage and read by both
     * framing methods.
     */
    float maxX = 0, maxY = 0, minX = 0, minY = 0;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laser_file);
        initUI();

        // Built with the no-argument constructor in onCreate, so messages are handled on the main
        // thread's looper, where views, toasts and dialogs may be touched.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 6://连接成功
                        isConnect = true;
                        Toast.makeText(LaserFileActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();
                        break;
                    case 7://断开连接
                        isConnect = false;
                        Toast.makeText(LaserFileActivity.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                        break;
                    case 0://连接失败
                        isConnect = false;
                        Toast.makeText(LaserFileActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    case 4://接收文件列表
                        // Ignored while paused, so a hidden screen neither rebuilds its list nor
                        // opens dialogs.
                        if (isActive)
                            dealFileList(msg.obj.toString());
                        break;
                    case 5://接收消息
                        if (isActive)
                            dealMassage(msg.obj.toString());
                        break;
                    case 8://设备忙
                        // The isShowing check keeps repeated busy messages from stacking dialogs.
                        if (normalDialog == null || !normalDialog.isShowing()) {
                            normalDialog = ToolUtil.openDialog(LaserFileActivity.this);
                            normalDialog.setTitle(getResources().getString(R.string.deviceBusy));
                            normalDialog.setCancelText(getResources().getString(R.string.cancel));
                            normalDialog.setOtherText(getResources().getString(R.string.retry));
                            Point size = new Point();
                            getWindowManager().getDefaultDisplay().getSize(size);

                            int width = (int) (size.x * 0.9f);//宽为屏幕宽度的0.9，高为屏幕高度的0.4
                            int height = (int) (size.y * 0.4f);
                            normalDialog.setSize(width, height);
                            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                @Override
                                public void Cancel() {
                                    normalDialog.dismiss();
                                    // Cancel leaves the screen entirely.
                                    finish();
                                }

                                @Override
                                public void Other() {
                                    normalDialog.dismiss();
                                    // Retry resets the buffer and sends the list request again.
                                    initFileList();

                                }
                            });
                            normalDialog.show();
                        }

                        break;

                }
            }
        };
    }

    /**
     * Resets the reply buffer before sending, so chunks of an earlier reply are not merged into
     * the new list. The isgettingFiles flag is cleared 30 seconds later whether or not the reply
     * arrived; nothing in this class clears it sooner.
     */
    private void initFileList() {
        receiveString = "";
        PrefUtil.getInstance().put("isgettingFiles", true);
        if (Constants.IS_WIFI) {
            NettyClient.getInstance(mMainHandler).clearEspFileString();
            NettyClient.getInstance(mMainHandler).sendMsgToServer(("[ESP210]" + "\n").getBytes(), null);

        } else {
            BluetoothService.getInstance(mMainHandler).clearEspFileString();
            BluetoothService.getInstance(mMainHandler).writeData(("[ESP210]" + "\n"));//获取文件列表

        }
        // This posted reset is not cancelled when the activity pauses or finishes.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        PrefUtil.getInstance().put("isgettingFiles", false);

                    }
                },
                30000);
    }

    /**
     * Decodes the whole accumulated string on every chunk, not just the new one, so a list split
     * across several messages still parses.
     */
    private void dealFileList(String receiveInfo) {
        receiveString += receiveInfo;
        datas = GcodeHelper.decodeFileListForESP(receiveString);
        mAdapter = new FileListAdapter(datas);
        mRecycleView.setAdapter(mAdapter);
        // A fresh adapter has no click listener, so it must be wired again each time.
        mAdapter.setOnItemClick(this);

    }

    /**
     * Handles a general device message: a non-empty status marks the link as up, PRINTING or PAUSE
     * offers to jump to PrintingActivity, error replies are reported, and a bounds: reply starts
     * framing.
     */
    private void dealMassage(String receiveInfo) {
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
            // The status comparison is exact and case-sensitive; the isShowing check allows only
            // one dialog across repeated status messages.
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                if (normalDialog == null || !normalDialog.isShowing()) {
                    normalDialog = ToolUtil.openDialog(LaserFileActivity.this);
                    normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);

                    int width = (int) (size.x * 0.9f);//宽为屏幕宽度的0.9，高为屏幕高度的0.4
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
                            startActivity(new Intent(LaserFileActivity.this, PrintingActivity.class));

                        }
                    });
                    normalDialog.show();
                }

            }
        }


        // error:20 first sends the reset byte, then, like any error but error:9, shows the error,
        // closes the loading dialog and restarts status polling.
        if (receiveInfo.toLowerCase().contains("error:20")) {
            if (Constants.IS_WIFI) {
                NettyClient.getInstance(mMainHandler).sendMsgToServer(((char) 0x18 + "").getBytes(), null);


            } else {
                BluetoothService.getInstance(mMainHandler).writeData((char) 0x18 + "");//发送复位指令
            }
        }
        if (receiveInfo.toLowerCase().contains("error:") && !receiveInfo.toLowerCase().contains("error:9")) {
            Toast.makeText(LaserFileActivity.this, getResources().getString(R.string.device_error) + receiveInfo, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            // Confirm paused status polling before sending [ESP801], so an error reply must resume
            // it or status updates stay off.
            if (Constants.IS_WIFI) {
                NettyClient.getInstance(mMainHandler).setGetStatus(true);
                NettyClient.getInstance(mMainHandler).getStatusThead();
            } else {
                BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                BluetoothService.getInstance(mMainHandler).getStatusThead();
            }
        }
        // Lower-casing and removing spaces lets the match below accept "Bounds: (" as well as
        // "bounds:(". This runs after the error checks, so the error toast shows the raw text.
        receiveInfo = receiveInfo.toLowerCase().replace(" ", "");
        try {
            // All three markers must be present before parsing; a reply holding only part of the
            // bounds is ignored here.
            if (receiveInfo.contains("bounds:(") && receiveInfo.contains("),(") && receiveInfo.contains(")")) {
                Log.i("msg--", "bounds------------" + receiveInfo);
                String[] strings = receiveInfo.split("\n");

                // If several lines carry bounds, the last one wins.
                for (int i = 0; i < strings.length; i++) {
                    if (strings[i].contains("bounds:(")) {
                        receiveInfo = strings[i];
                    }
                }
                closeLoadingDialog();
                // Drops everything up to the 7 characters of "bounds:". Worked example:
                // "okbounds:(10.5,20),(110,70)" becomes "10.5,20,110,70", giving minX 10.5, minY
                // 20, maxX 110, maxY 70.
                receiveInfo = receiveInfo.substring(receiveInfo.indexOf("bounds:(") + 7);
                receiveInfo = receiveInfo.replace("(", "");
                receiveInfo = receiveInfo.replace(")", "");
                strings = receiveInfo.split(",");
                // With fewer than four fields, no framing runs and polling stays as it was.
                if (strings.length > 3) {
                    // An empty field counts as 0. A non-numeric field throws and is caught below,
                    // which leaves the bounds from earlier parses only partly updated and restarts
                    // status polling.
                    minX = Float.parseFloat(strings[0].isEmpty() ? "0" : strings[0]);
                    minY = Float.parseFloat(strings[1].isEmpty() ? "0" : strings[1]);
                    maxX = Float.parseFloat(strings[2].isEmpty() ? "0" : strings[2]);
                    maxY = Float.parseFloat(strings[3].isEmpty() ? "0" : strings[3]);

                    // Cleared just before framing so the guard in toFrameFile and toBleFrameFile
                    // lets this run through; the framing method then sets it back to true.
                    PrefUtil.getInstance().put("isclosingLight", false);
                    if (Constants.IS_WIFI) {

                        toFrameFile();
                    } else {
                        toBleFrameFile();
                    }
                    // Resumes the status polling that Confirm paused.
                    if (Constants.IS_WIFI) {
                        NettyClient.getInstance(mMainHandler).setGetStatus(true);
                        NettyClient.getInstance(mMainHandler).getStatusThead();
                    } else {
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                    }
                }


            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            if (Constants.IS_WIFI) {
                NettyClient.getInstance(mMainHandler).setGetStatus(true);
                NettyClient.getInstance(mMainHandler).getStatusThead();
            } else {
                BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                BluetoothService.getInstance(mMainHandler).getStatusThead();
            }
        } catch (Exception e) {
            // Other failures are only logged and leave polling paused.
            e.printStackTrace();
        }

    }

    /**
     * Runs on every return to the screen, so isConnect is refreshed and the list is requested
     * again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        isShowToast = false;
        setSocketHandel();
        initFileList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While false, handleMessage drops list chunks and device messages, though connection
        // toasts still appear.
        isActive = false;
    }

    /**
     * Reads the connection state from whichever transport Constants.IS_WIFI selects.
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
     * Starts with an empty list so the view has an adapter before the first reply; the back button
     * finishes the activity through onClick.
     */
    public void initUI() {
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        mList = new ArrayList<>();
        mRecycleView = (RecyclerView) findViewById(R.id.file_list_recyclerView);
        mlinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mAdapter = new FileListAdapter(mList);
        mRecycleView.setLayoutManager(mlinearLayoutManager);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);

    }

    /**
     * Appends one FileInfo instance three times, so every added entry is the same object.
     */
    public void initData(List<FileInfo> mlist) {
        FileInfo fileInfo = new FileInfo("aaa", "100kb", "./", false);
        mlist.add(fileInfo);
        mlist.add(fileInfo);
        mlist.add(fileInfo);
    }

    /**
     * Requires isConnect. The command text comes from engraveUtils.string2Command with option
     * checkAndEngraving and the file name, and nothing is sent if it returns an empty string.
     */
    private void sendCommand(String filename) {
        if (!isConnect) {
            Toast.makeText(LaserFileActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        CommandSetInfo commandInfo = new CommandSetInfo();
        commandInfo.setOption("checkAndEngraving");
        commandInfo.setPrintFileName(filename);
        String gcode = engraveUtils.string2Command(commandInfo);
        if (!gcode.equals("")) {
            if (Constants.IS_WIFI) {
                NettyClient.getInstance(mMainHandler).sendMsgToServer((gcode).getBytes(), null);


            } else {
                BluetoothService.getInstance(mMainHandler).writeData(gcode);
            }
        }
    }

    /**
     * Sends raw text on the active transport with no connection check, so callers must check
     * isConnect first.
     */
    private void sendStringCommand(String commandString) {


        if (Constants.IS_WIFI) {
            NettyClient.getInstance(mMainHandler).sendMsgToServer((commandString).getBytes(), null);


        } else {
            BluetoothService.getInstance(mMainHandler).writeData(commandString);
        }
    }

    /**
     * Traces the file's bounding rectangle over Wi-Fi. M03 S20 switches the laser on at power 20,
     * then five absolute jogs ($J=G90) at feed 3000 go to minX,minY, across to maxX, up to maxY,
     * back to minX and down to the start. M5 switches it off after a delay. While isclosingLight
     * is true, a second framing run and file taps are refused.
     */
    public void toFrameFile() {
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {

                Toast.makeText(LaserFileActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
            } else {
                isShowToast = false;
                Toast.makeText(LaserFileActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
                PrefUtil.getInstance().put("isclosingLight", true);

                NettyClient.getInstance(mMainHandler).sendMsgToServer(("M03 S20" + "\n").getBytes(), null);

                // X and Y values are joined with no space, as in X10.5Y20, using Java's default
                // float text.
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + minX + "Y" + minY + " F3000" + "\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + maxX + " F3000" + "\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 Y" + maxY + " F3000" + "\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + minX + " F3000" + "\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X" + minX + "Y" + minY + " F3000" + "\n").getBytes(), null);
                // Estimates the run time in seconds as the perimeter divided by 50, since feed
                // 3000 per minute is 50 per second. For bounds 10.5,20 to 110,70 the perimeter is
                // (99.5 + 50) * 2 = 299, so steps truncates to 5, polling gets (5 + 2) * 2 = 14
                // and M5 follows after 6000 ms.
                int steps = (int) ((maxX - minX + (maxY - minY)) * 2f / 50f);
                NettyClient.getInstance(mMainHandler).getStatusTheadIsclosingLight((steps + 2) * 2);//直接唤醒去连续获取状态
                closeLoadingDialog();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        NettyClient.getInstance(mMainHandler).sendMsgToServer(("M5" + "\n").getBytes(), null);
                    }
                }, (steps + 1) * 1000);
            }
        } else {
            Toast.makeText(LaserFileActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same framing sequence and timing as toFrameFile, written through BluetoothService instead of
     * NettyClient.
     */
    public void toBleFrameFile() {
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {

                Toast.makeText(LaserFileActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
            } else {
                isShowToast = false;
                Toast.makeText(LaserFileActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
                PrefUtil.getInstance().put("isclosingLight", true);

                BluetoothService.getInstance(mMainHandler).writeData(("M03 S20" + "\n"));

                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X" + minX + "Y" + minY + " F3000" + "\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X" + maxX + " F3000" + "\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 Y" + maxY + " F3000" + "\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X" + minX + " F3000" + "\n"));
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 X" + minX + "Y" + minY + " F3000" + "\n"));
                int steps = (int) ((maxX - minX + (maxY - minY)) * 2f / 50f);
                BluetoothService.getInstance(mMainHandler).getStatusTheadIsclosingLight((steps + 2) * 2);//restart get/status
                closeLoadingDialog();
                // The off command waits steps + 1 seconds, one more than the estimated trace time.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        BluetoothService.getInstance(mMainHandler).writeData(("M5" + "\n"));//关闭激光

                    }
                }, (steps + 1) * 1000);
            }
        } else {
            Toast.makeText(LaserFileActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Image taps open FilterActivity with from set to "1" and the tapped path; other view ids are
     * ignored.
     */
    @Override
    public void onItemClick(View view, String data, int position) {
        switch (view.getId()) {
            case R.id.tv_image: {
                Intent intent = new Intent(LaserFileActivity.this, FilterActivity.class);
                intent.putExtra("from","1");
                intent.putExtra("path",data);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Shows a confirmation for a FileInfo row. Confirm only closes the dialog and Cancel closes it
     * with a toast, so nothing is sent to the device.
     */
    @Override
    public void onItemClick(View view, FileInfo data, int position) {
        normalDialog = ToolUtil.openDialog(LaserFileActivity.this);
        normalDialog.setTitle(getResources().getString(R.string.confirm_grave) + data.getFileName() + "?");
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        int width = (int) (size.x * 0.9f);//宽为屏幕宽度的0.9，高为屏幕高度的0.4
        int height = (int) (size.y * 0.4f);
        normalDialog.setSize(width, height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
                Toast.makeText(LaserFileActivity.this, getResources().getString(R.string.dlg_title), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();

            }
        });
        normalDialog.show();
    }

    /**
     * Guards run in order: connected, a status received, status exactly IDLE, and no framing run.
     * The first one that fails shows a toast and stops.
     */
    @Override
    public void onItemClick(View view, PrinterFiles data, int position) {
        if (!isConnect) {
            Toast.makeText(LaserFileActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        if (laserInfo == null) {
            Toast.makeText(LaserFileActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!laserInfo.getStatus().equals("IDLE")) {
            Toast.makeText(LaserFileActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
            return;
        }
        if (PrefUtil.getInstance().get("isclosingLight", false)) {
            Toast.makeText(LaserFileActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
            return;
        }
        fileDialog = ToolUtil.openFileDialog(LaserFileActivity.this);
        fileDialog.setTitle(getResources().getString(R.string.confirm_grave) + data.getFileName() + "?");
        fileDialog.setCancelText(getResources().getString(R.string.cancel));
        fileDialog.setOtherText(getResources().getString(R.string.confirm));
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        int width = (int) (size.x * 0.9f);//宽为屏幕宽度的0.9，高为屏幕高度的0.4
        int height = (int) (size.y * 0.4f);
        fileDialog.setSize(width, height);
        // Other starts engraving through sendCommand; Confirm starts framing.
        fileDialog.setTwoClickListener(new FileDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                fileDialog.dismiss();
            }

            @Override
            public void Other() {
                fileDialog.dismiss();
                sendCommand(data.getFileName());
            }

            @Override
            public void Confirm() {
                fileDialog.dismiss();
                isShowToast = false;
                if (isConnect) {


                    // Framing flow: a non-cancelable loading dialog is shown and status polling is
                    // paused before the bounds request. dealMassage closes the dialog and resumes
                    // polling when a bounds: or error reply arrives.
                    showLoadingDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));

                    if (Constants.IS_WIFI) {
                        NettyClient.getInstance(mMainHandler).setGetStatus(false);

                    } else {
                        BluetoothService.getInstance(mMainHandler).setGetStatus(false);
                    }
                    Log.i("fileDialog",
                            "bounds---" + data.getFileName());
                    // A slash is placed in front of the file name as it appears in the list.
                    sendStringCommand("[ESP801]/" + data.getFileName() + "\n");
                } else {
                    Toast.makeText(LaserFileActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }

            }
        });
        fileDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener.
        if (view.getId() == R.id.re_back_btn) {
            finish();
        }

    }

    /**
     * Creates the dialog once, indeterminate and not cancelable. Later calls update the text only
     * while it is showing, so a hidden dialog reappears with its previous title and message.
     */
    private void showLoadingDialog(String title, String loadTxt) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(this, title, loadTxt, true, false);
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.setTitle(title);
                loadingDialog.setMessage(loadTxt);
            }

        }

        loadingDialog.show();

    }

    /**
     * Does nothing when no dialog was created or it is already hidden, so the error, bounds and
     * framing paths may each call it.
     */
    private void closeLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

/*
 * Shows the files stored on a connected laser engraver and lets the user engrave one or trace its
 * outline with the laser before engraving. Commands go out through the host NewMainActivity, and
 * replies come back as numbered messages on the activity-scoped SharedViewModel: 4 carries
 * file-list text, 5 carries device responses, 6/7/0 switch the connection flag, and 8 opens a
 * device-busy dialog. Tapping a file sends "[ESP801]/name" to ask for its bounds. The reply is
 * parsed in dealMassage into the minX/minY/maxX/maxY fields, and one of the frame methods then
 * jogs the laser around that rectangle. The fields isConnect, preFrame and laserInfo, and the
 * "isclosingLight" preference flag, gate which steps may run and in what order.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.FileListAdapter;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Common.SharedViewModel;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.views.FileDialog;
import evbenor.com.mkslaser.views.NormalDialog;

/**
 * 激光雕刻文件列表界面
 */
public class LaserFileFragment extends Fragment implements OnRecyclerViewOnClickListener, View.OnClickListener {

    /**
     * Static, so every instance of this fragment shares it. Each file-list chunk replaces it with
     * a fresh decode of the whole accumulated reply.
     */
    private static List<PrinterFiles> datas;

    /**
     * Accumulates file-list chunks across message 4 deliveries. initFileList resets it to empty
     * before each new request, so an old listing is never decoded together with a new one.
     */
    private String receiveString;

    /**
     * Set by messages 6/7/0, and also set to true whenever a device message arrives while the
     * current laser status is non-empty. Every send path checks it first.
     */
    private boolean isConnect;

    /**
     * True only between onResume and onPause, so file-list and device messages arriving while the
     * fragment is in the background are ignored.
     */
    private boolean isActive = false;
    private boolean isShowToast = true;

    private RecyclerView mRecycleView;
    private FileListAdapter mAdapter;
    private LinearLayoutManager mlinearLayoutManager;

    private View mview;
    private View re_back_btn;
    private List<PrinterFiles> mList;

    /**
     * Stays null until the first device message (number 5) arrives. Until then, tapping a file
     * reports the device as busy.
     */
    private LaserInfo laserInfo;

    private FileDialog fileDialog;
    private NormalDialog normalDialog;

    private ProgressDialog loadingDialog;

    /**
     * Set only by the frame button (Confirm) just before the bounds request is sent. dealMassage
     * acts on a "bounds:(" reply only while it is true, so unrequested bounds text is ignored.
     * Each parse outcome except an unexpected exception resets it.
     */
    private boolean preFrame = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mview = inflater.inflate(R.layout.activity_laser_file, container, false);

        initUI();

        SharedViewModel sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        // Observed with the view lifecycle owner, so updates stop once the view is destroyed and
        // start again when a new view is created.
        sharedViewModel.getData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                int number = data.getNumber();
                String text = data.getText();
                Log.d("TAG", "onCreateView: Number: " + number + ", Text: " + text);
                switch (number) {
                    case 4:
                        if (isActive) {
                            dealFileList(text);
                        }
                        break;
                    case 5:
                        if (isActive) {
                            dealMassage(text);
                        }
                        break;
                    case 6:
                        isConnect = true;
                        break;
                    case 7:
                        isConnect = false;
                        break;
                    case 0:
                        isConnect = false;
                        break;
                    case 8:
                        // Reuses the same dialog field as file taps. A new busy dialog is built
                        // only if none exists or the current one is hidden.
                        if (normalDialog == null || !normalDialog.isShowing()) {//防止弹出多个对话框
                            normalDialog = ToolUtil.openDialog(getActivity());
                            normalDialog.setTitle(getResources().getString(R.string.deviceBusy));
                            normalDialog.setCancelText(getResources().getString(R.string.cancel));//设置按钮字样
                            normalDialog.setOtherText(getResources().getString(R.string.retry));//设置按钮字样

                            Point size = new Point();
                            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                            int screenWidth = size.x; // 获取屏幕的宽度
                            int screenHeight = size.y; // 获取屏幕的高度
                            // 根据屏幕尺寸计算对话框的宽高
                            int dialogWidth = (int) (screenWidth * 0.9F);
                            // The dialog fills 90% of the screen width and 40% of its height. For
                            // example, on a 1080x2340 screen the float products truncate to
                            // 972x936.
                            int dialogHeight = (int) (screenHeight * 0.4F);
                            normalDialog.setSize(dialogWidth, dialogHeight);
                            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                @Override
                                public void Cancel() {
                                    normalDialog.dismiss();
                                }

                                @Override
                                public void Other() {
                                    normalDialog.dismiss();
                                    // Retry dismisses the dialog and resends the file-list
                                    // request, which also clears the accumulated reply text.
                                    initFileList();
                                }
                            });
                            normalDialog.show();

                        }
                        break;
                }
            }
        });
        return mview;
    }


    /**
     * 获取新的MainActivity的发送指令
     *
     * @param result 发送内容
     */
    private void sendCommandOnNewMainActivity(String result) {
        // Returns null once the fragment is detached, in which case the command is dropped. The
        // cast assumes the host activity is NewMainActivity and would throw a ClassCastException
        // under any other host.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            NewMainActivity newMainActivity = (NewMainActivity) activity;
            newMainActivity.sendCommand(result);
        }
    }

    private void initFileList() {
        // Cleared before the request so the reply chunks handled by dealFileList start a new
        // listing.
        receiveString = "";
        // 设置标志为true
        PrefUtil.getInstance().put("isgettingFiles", true);
        sendCommandOnNewMainActivity("[ESP210]\n");

        // 30秒后将标志设置为false
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PrefUtil.getInstance().put("isgettingFiles", false);
            }
        }, 30000);
    }

    private void dealFileList(String receiveInfo) {
        // The whole accumulated text is decoded again on every chunk, and a new adapter is
        // installed each time, so the list grows as chunks arrive. Scroll position is lost on each
        // chunk.
        receiveString += receiveInfo;
        datas = GcodeHelper.decodeFileListForESP(receiveString);
        mAdapter = new FileListAdapter(datas);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);
    }

    //接收刻字部分返回的消息
    float maxX = 0, maxY = 0, minX = 0, minY = 0;

    /**
     * Handles device replies. It first refreshes laserInfo and the connection flag, then reacts to
     * error codes, and finally parses a bounds reply into the minX/minY/maxX/maxY fields declared
     * just above. Those fields are read later by the frame methods.
     */
    private void dealMassage(String receiveInfo) {
        //接收返回的消息：
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
        }
        // error:20 also sends Ctrl-X (0x18). Any "error:" except error:9 closes the loading dialog
        // and resumes status polling.
        if (receiveInfo.toLowerCase().contains("error:20")) {
            sendStringCommand("\u0018");
        }
        // The checks are case-insensitive. An "error:9" reply leaves the loading dialog open and
        // polling paused, while an "error:20" reply triggers both the Ctrl-X and this recovery.
        if (receiveInfo.toLowerCase().contains("error:") && !receiveInfo.toLowerCase().contains("error:9")) {
            closeLoadingDialog();
            setGetStatus(true);
        }

        if (receiveInfo.toLowerCase().contains("bounds")) {
            Log.i("msg--", "bounds-0-----------" + receiveInfo);
        }
        // Lowercasing and stripping spaces here means "OK Bounds: (1, 2, 3, 4)" still matches the
        // "bounds:(" checks below.
        String msg = receiveInfo.toLowerCase().replace(" ", "");
        try {
            if (msg.contains("bounds:(") && msg.contains("),(") && msg.contains(")")) {
                if(preFrame){
                    Log.i("msg--", "bounds------------" + msg);
                    //可能存在什么都没查到的情况处理方式：以下为暂未处理
                    String[] msgs = msg.split("\n");
                    for (int i = 0; i < msgs.length; i++) {
                        if (msgs[i].contains("bounds:(")) {
                            msg = msgs[i];
                        }
                    }

                    //查询文件的宽高范围
                    //ok bounds:(-19.44,66.78,-9.84,120.48)
                    closeLoadingDialog();
                    // Cuts off everything up to the 7-character "bounds:" prefix. For example,
                    // "okbounds:(-19.44,66.78,-9.84,120.48)" gives poss =
                    // [-19.44, 66.78, -9.84, 120.48], read as minX, minY, maxX, maxY.
                    String posStr = msg.substring(msg.indexOf("bounds:(") + 7).replace("(", "").replace(")", "");
                    String[] poss = posStr.split(",");
                    // With fewer than four values nothing is framed, and status polling resumes.
                    if (poss.length > 3) {
                        // An empty field, for example from "bounds:(,1,2,3)", is read as 0 instead
                        // of throwing.
                        minX = Float.parseFloat(poss[0].isEmpty() ? "0" : poss[0]);
                        minY = Float.parseFloat(poss[1].isEmpty() ? "0" : poss[1]);
                        maxX = Float.parseFloat(poss[2].isEmpty() ? "0" : poss[2]);
                        maxY = Float.parseFloat(poss[3].isEmpty() ? "0" : poss[3]);
                        //直接执行定位逻辑：
                        PrefUtil.getInstance().put("isclosingLight", false);
                        preFrame = false;
                        // Mode 1 goes to toBleFrameFile, mode 2 to toBleSPPFrameFile, and any
                        // other value to toFrameFile. All three build the same G-code.
                        if (Constants.CONNECT_MODE == 1) {
                            //这里要判断蓝牙模式
                            toBleFrameFile();
                        }else if(Constants.CONNECT_MODE == 2){
                            //蓝牙SPP模式
                            toBleSPPFrameFile();
                        } else {
                            toFrameFile();
                        }

                        setGetStatus(true);
                    } else {
                        preFrame = false;
                        setGetStatus(true);
                    }
                }
            }
        } catch (NumberFormatException e) {
            // A number that cannot be parsed abandons this framing attempt and resumes status
            // polling. The generic branch below only prints the exception and leaves preFrame and
            // polling unchanged.
            e.printStackTrace(); // 或者其他适当的处理方式，例如记录日志
            preFrame = false;
            setGetStatus(true);
        }catch (Exception e) {
            e.printStackTrace(); // 或者其他适当的处理方式，例如记录日志
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "onResume: LaserFileFragment");
        // Re-enables handling of messages 4 and 5, closes any dialog left over from before the
        // pause, and requests a fresh file list each time the fragment returns to the foreground.
        isActive = true;
        isShowToast = false;
        if (normalDialog != null) {
            Log.i("LaserFileActivity", "normalDialog---dismiss");
            normalDialog.dismiss();
        }
        if (fileDialog != null) {
            fileDialog.dismiss();
            Log.i("LaserFileActivity", "fileDialog---dismiss");
        }
        initFileList();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }


    public void initUI() {
        re_back_btn = mview.findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        mList = new ArrayList<>();
        mRecycleView = mview.findViewById(R.id.file_list_recyclerView);
        mlinearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        // Starts with an empty list. The adapter is replaced once the first file-list chunk is
        // decoded.
        mAdapter = new FileListAdapter(mList);
        mRecycleView.setLayoutManager(mlinearLayoutManager);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);
    }


    /*
    *
    * 下面为刻字部分内容
    */


    private void sendCommand(String path) {

        //没有链接直接返回状态：
        if (!isConnect) {
            // Engraving is refused without a connection, and nothing is sent to the device.
            Toast.makeText(getActivity(), R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }

        //获取工作模式：
        CommandSetInfo commandSetInfo = new CommandSetInfo();
        // The device command string is built by engraveUtils from this option and the file name.
        // An empty result sends nothing.
        commandSetInfo.setOption("checkAndEngraving");
        commandSetInfo.setPrintFileName(path);
        String commandStr = engraveUtils.string2Command(commandSetInfo);
        if (!commandStr.equals("")) {
            sendStringCommand(commandStr);
        }
    }

    /**
     * 获取状态或执行命令
     */
    private void setGetStatus(boolean isgetStatus) {
        // Forwards to the host activity to pause (false) or resume (true) status polling. The call
        // is dropped while the fragment is detached.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            NewMainActivity newMainActivity = (NewMainActivity) activity;
            newMainActivity.setGetStatus(isgetStatus);
        }
    }

    private void setStatusTheadIsclosingLight(int count) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            NewMainActivity newMainActivity = (NewMainActivity) activity;
            // Passes the host a count derived from the frame size. Every frame method sends (times
            // + 2) * 2.
            newMainActivity.setStatusTheadIsclosingLight(count);
        }

    }

    private void sendStringCommand(String command) {
        sendCommandOnNewMainActivity(command);
    }

    /**
     * Traces the stored bounds with the laser at low power. It requires a connection and no
     * framing in progress, then marks framing as started with the "isclosingLight" flag. This file
     * clears that flag only in dealMassage, just before it calls a frame method.
     */
    public void toFrameFile() {
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                Toast.makeText(getActivity(), R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }

            isShowToast = false;
            Toast.makeText(getActivity(), R.string.optSuccess, Toast.LENGTH_SHORT).show();
            PrefUtil.getInstance().put("isclosingLight", true);
            // Uses G-code and GRBL jog commands. M03 S20 turns the laser on at S20. The absolute
            // ($J=G90) jogs at F3000 go to (minX,minY), along X to maxX, along Y to maxY, back to
            // minX, and then to the start corner, which traces the rectangle.
            String gcode = "M03 S20\n" +
                    "$J=G90 X" + minX + "Y" + minY + " F3000\n" +
                    "$J=G90 X" + maxX + " F3000\n" +
                    "$J=G90 Y" + maxY + " F3000\n" +
                    "$J=G90 X" + minX + " F3000\n" +
                    "$J=G90 X" + minX + "Y" + minY + " F3000\n";

            sendStringCommand(gcode);


            // Converts the rectangle's perimeter into a whole number of seconds at 50 units per
            // second. With the bounds example in dealMassage, width 9.6 plus height 53.7 is 63.3,
            // doubled to 126.6, divided by 50 gives 2.532, truncated to 2. The count passed on is
            // then (2+2)*2 = 8, and M5 is sent after (2+1)*1000 = 3000 ms.
            int times = (int) (((maxX - minX + (maxY - minY)) * 2) / 50f);
            setStatusTheadIsclosingLight((times + 2) * 2);
            closeLoadingDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // M5 turns the laser off after the estimated trace time. It is sent whether or
                    // not the jogs have finished.
                    sendStringCommand("M5\n");
                }
            }, (times + 1) * 1000);
        } else {
            Toast.makeText(getActivity(), R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps and timing as toFrameFile, plus a log of the computed seconds. dealMassage picks
     * this one when the connection mode is 2.
     */
    public void toBleSPPFrameFile() {
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                Toast.makeText(getActivity(), R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }

            isShowToast = false;
            Toast.makeText(getActivity(), R.string.optSuccess, Toast.LENGTH_SHORT).show();
            PrefUtil.getInstance().put("isclosingLight", true);
            String gcode = "M03 S20\n" +
                    "$J=G90 X" + minX + "Y" + minY + " F3000\n" +
                    "$J=G90 X" + maxX + " F3000\n" +
                    "$J=G90 Y" + maxY + " F3000\n" +
                    "$J=G90 X" + minX + " F3000\n" +
                    "$J=G90 X" + minX + "Y" + minY + " F3000\n";

            sendStringCommand(gcode);


            int times = (int) (((maxX - minX + (maxY - minY)) * 2) / 50f);
            Log.i("times--","toBleSPPFrameFile: "+times);
            setStatusTheadIsclosingLight((times + 2) * 2);
            closeLoadingDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStringCommand("M5\n");
                }
            }, (times + 1) * 1000);
        } else {
            Toast.makeText(getActivity(), R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps and timing as toFrameFile. dealMassage picks this one when the connection mode is
     * 1.
     */
    public void toBleFrameFile() {
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                Toast.makeText(getActivity(), R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }

            isShowToast = false;
            Toast.makeText(getActivity(), R.string.optSuccess, Toast.LENGTH_SHORT).show();
            PrefUtil.getInstance().put("isclosingLight", true);
            String gcode = "M03 S20\n" +
                    "$J=G90 X" + minX + "Y" + minY + " F3000\n" +
                    "$J=G90 X" + maxX + " F3000\n" +
                    "$J=G90 Y" + maxY + " F3000\n" +
                    "$J=G90 X" + minX + " F3000\n" +
                    "$J=G90 X" + minX + "Y" + minY + " F3000\n";

            sendStringCommand(gcode);


            int times = (int) (((maxX - minX + (maxY - minY)) * 2) / 50f);
            setStatusTheadIsclosingLight((times + 2) * 2);
            closeLoadingDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStringCommand("M5\n");
                }
            }, (times + 1) * 1000);
        } else {
            Toast.makeText(getActivity(), R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onItemClick(View view, String path, int position) {
        // Only a tap on the image view acts. It opens FilterActivity with "from" set to "1" and
        // the tapped path.
        if (view.getId() == R.id.tv_image) {
            Intent mIntent = new Intent(getActivity(), FilterActivity.class);
            mIntent.putExtra("from", "1");
            mIntent.putExtra("path", path);
            startActivity(mIntent);
        }

    }

    @Override
    public void onItemClick(View view, FileInfo data, int position) {
        // Opens a confirmation dialog. Cancel dismisses it and shows a toast, while the confirm
        // button only dismisses it. Neither button sends anything to the device.
        normalDialog = ToolUtil.openDialog(getActivity());
        normalDialog.setTitle(getResources().getString(R.string.confirm_grave) + data.getFileName() + "?");
        normalDialog.setCancelText(getResources().getString(R.string.cancel));//设置按钮字样
        normalDialog.setOtherText(getResources().getString(R.string.confirm));//设置按钮字样

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x; // 获取屏幕的宽度
        int screenHeight = size.y; // 获取屏幕的高度
        // 根据屏幕尺寸计算对话框的宽高
        int dialogWidth = (int) (screenWidth * 0.9F);
        int dialogHeight = (int) (screenHeight * 0.4F);
        normalDialog.setSize(dialogWidth, dialogHeight);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
                Toast.makeText(getActivity(), getResources().getString(R.string.dlg_title), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();
            }
        });
        normalDialog.show();

    }

    @Override
    public void onItemClick(View view, PrinterFiles data, int position) {
        // The checks run in order: connected, a status received, status exactly "IDLE"
        // (case-sensitive), and no framing in progress. The first check that fails shows its toast
        // and stops.
        if (!isConnect) {
            Toast.makeText(getActivity(), R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        if (laserInfo == null) {
            Toast.makeText(getActivity(), R.string.deviceBusy, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!laserInfo.getStatus().equals("IDLE")) {
            Toast.makeText(getActivity(), R.string.deviceBusy, Toast.LENGTH_SHORT).show();
            return;
        }


        //框图的标志位判断下：
        if (PrefUtil.getInstance().get("isclosingLight", false)) {
            Toast.makeText(getActivity(), R.string.framing, Toast.LENGTH_SHORT).show();
            return;
        }

        fileDialog = ToolUtil.openFileDialog(getActivity());
        fileDialog.setTitle(getResources().getString(R.string.confirm_grave) + data.getFileName() + "?");
        fileDialog.setCancelText(getResources().getString(R.string.cancel));//设置按钮字样
        fileDialog.setOtherText(getResources().getString(R.string.confirm));//设置按钮字样

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x; // 获取屏幕的宽度
        int screenHeight = size.y; // 获取屏幕的高度
        // 根据屏幕尺寸计算对话框的宽高
        int dialogWidth = (int) (screenWidth * 0.9F);
        int dialogHeight = (int) (screenHeight * 0.4F);
        fileDialog.setSize(dialogWidth, dialogHeight);
        fileDialog.setTwoClickListener(new FileDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                fileDialog.dismiss();
            }

            @Override
            public void Other() {
                fileDialog.dismiss();
                // Engrave sends the check-and-engrave command built from the file name.
                sendCommand(data.getFileName());
            }

            @Override
            public void Confirm() {
                fileDialog.dismiss();
                // Framing is asynchronous. This handler only shows the loading dialog, pauses
                // status polling and requests the bounds, and dealMassage finishes the job when
                // the reply arrives.
                isShowToast = false;
                if (isConnect) {
                    // 查询文件范围后执行定位逻辑
                    showLoadingDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));
                    setGetStatus(false);
                    Log.i("fileDialog", "bounds---" + data.getFileName());
                    // Set before the request is sent so the reply cannot arrive while it is still
                    // false and be skipped.
                    preFrame = true;
                    sendStringCommand("[ESP801]/"+ data.getFileName() + "\n");
                } else {
                    Toast.makeText(getActivity(), R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
            }
        });
        fileDialog.show();
    }


    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * The dialog is created once, indeterminate and not cancelable by the user. Later calls update
     * its title and text only while it is showing, so reopening a hidden dialog shows the text it
     * had before.
     */
    private void showLoadingDialog(String title, String loadtext) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(getActivity(),
                    title, loadtext, true, false);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.setTitle(title);
            loadingDialog.setMessage(loadtext);
        }
        loadingDialog.show();
    }

    private void closeLoadingDialog() {
        // Safe to call when no dialog was ever created or it is already hidden. Error replies and
        // bounds handling both call it.
        if (loadingDialog != null && loadingDialog
                .isShowing()) {
            loadingDialog.dismiss();
        }
    }


}

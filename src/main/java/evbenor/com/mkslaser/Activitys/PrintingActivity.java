/*
 * Reads its state from outside: the status from Constants.currentLaserInfo, and the job name and
 * progress from PrefUtil under "engravingName" and "currentProgress". On every resume, the handler
 * made in onCreate is given to the link that CONNECT_MODE selects. Each code-5 message then
 * rereads that state, and code 7 closes the screen. Stop opens one confirm dialog and, on confirm,
 * writes Ctrl-X over the same link.
 */
package evbenor.com.mkslaser.Activitys;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

/**
 * Shows the running job: the file name, status and progress the links keep, refreshed on every
 * device message (code 5). Stop sends Ctrl-X after a confirm. The screen ends once the status is no
 * longer PRINTING or PAUSE. An optional "path" extra is the picture being engraved.
 */
public class PrintingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so each new instance of this screen replaces the handler reached through this field.
     */
    public static Handler mMainHandler;
    private TextView printing_name;
    private TextView printing_status;
    private TextView printing_progress;
    private ProgressBar printing_progressbar;
    private NormalDialog normalDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printing);
        findViewById(R.id.re_back_btn).setOnClickListener(this);
        findViewById(R.id.printing_stop).setOnClickListener(this);
        printing_name = findViewById(R.id.printing_name);
        printing_status = findViewById(R.id.printing_status);
        printing_progress = findViewById(R.id.printing_progress);
        printing_progressbar = findViewById(R.id.printing_progressbar);
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            ((ImageView) findViewById(R.id.printing_image)).setImageURI(Uri.parse(path));
        }

        // A no-argument Handler runs handleMessage on the looper of the thread that creates it,
        // here the main thread, so refresh may touch views; other codes are ignored.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 5) {
                    refresh();
                } else if (msg.what == 7) {
                    finish();
                }
            }
        };
        // Runs once before any message, so the screen closes at once when no job is running,
        // including while the status is still "" before the first report.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the link's messages while this screen shows.
        if (Constants.CONNECT_MODE == 1) {
            BluetoothService.getInstance(mMainHandler);
        } else if (Constants.CONNECT_MODE == 2) {
            BluetoothFeasyService.getInstance(mMainHandler);
        } else {
            NettyClient.getInstance(mMainHandler);
        }
    }

    private void refresh() {
        String status = Constants.currentLaserInfo.getStatus();
        // Any other status, "" included, ends the screen, and the return keeps the views from
        // being set as it closes.
        if (!status.equals("PRINTING") && !status.equals("PAUSE")) {
            finish();
            return;
        }
        printing_name.setText(PrefUtil.getInstance().get("engravingName", ""));
        printing_status.setText(status);
        String progress = PrefUtil.getInstance().get("currentProgress", "0");
        // The stored text is shown as is, so "37.8" reads "37.8%", while the bar gets the float
        // cut toward zero, 37.
        printing_progress.setText(progress + "%");
        try {
            printing_progressbar.setProgress((int) Float.parseFloat(progress));
        } catch (NumberFormatException e) {
            // A value that is not a number empties the bar but still shows its raw text with "%".
            printing_progressbar.setProgress(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.printing_stop:
                // Only one dialog at a time; once dismissed, the next tap builds a new one.
                if (normalDialog == null || !normalDialog.isShowing()) {
                    normalDialog = ToolUtil.openDialog(this);
                    normalDialog.setTitle(getResources().getString(R.string.confirm_stop));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    // 90% of the display width by 40% of its height, e.g. 1080 by 2340 px gives
                    // 972 by 936.
                    normalDialog.setSize((int) (size.x * 0.90f), (int) (size.y * 0.40f));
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
                break;
        }
    }

    private void sendStringCommand(String str) {
        if (Constants.CONNECT_MODE == 1) {
            BluetoothService.getInstance(mMainHandler).writeData(str);
        } else if (Constants.CONNECT_MODE == 2) {
            BluetoothFeasyService.getInstance(mMainHandler).writeData(str);
        } else {
            NettyClient.getInstance(mMainHandler).sendMsgToServer(str.getBytes(), null);
        }
    }
}

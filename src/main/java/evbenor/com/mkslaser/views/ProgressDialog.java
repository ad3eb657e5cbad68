/*
 * A centred dialog with a title, two buttons and a progress bar, built from dialog_progress unless
 * the three-argument constructor supplies another layout. onCreate sets up the views and applies
 * the stored texts. Calls fall into two groups: setCancelText and setOtherText only store values
 * for onCreate, while setTitle and the visibility and progress methods write straight to the
 * views. The second group therefore needs onCreate to have run, which Dialog does on the first
 * show. Button taps go to the TwoClickListener: Cancel for CancelBtn and Other for confirm_btn.
 * Neither tap closes the dialog.
 */
package evbenor.com.mkslaser.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class ProgressDialog extends Dialog {
    private TwoClickListener listener;
    /**
     * Stored by setOnListViewListener but not called by any code in this class.
     */
    private listviewListener lvlistener;

    private TextView title;

    private Button CancelBtn, OtherBtn;

    private String text = "标题";
    private String canceltext = "取消";
    private String othertext = "其他";

    /**
     * These are pixel dimensions, applied to the window in show.
     */
    private int width = 400;
    private int height = 250;

    private int Layout = R.layout.dialog_progress;

    private ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Only this constructor chooses the layout; the others use dialog_progress. The layout must
     * contain pd_title, CancelBtn, confirm_btn and pd_progress, because onCreate looks up all four.
     */
    public ProgressDialog(Context context, int layout, int theme) {
        super(context, theme);
        Layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout);

        title = (TextView) findViewById(R.id.pd_title);

        CancelBtn = (Button) findViewById(R.id.CancelBtn);
        OtherBtn = (Button) findViewById(R.id.confirm_btn);



        // Both buttons share the same routing by view id, so the ids in a custom layout must match
        // CancelBtn and confirm_btn.
        CancelBtn.setOnClickListener(new mlistener());
        OtherBtn.setOnClickListener(new mlistener());

        title.setText(text);
        CancelBtn.setText(canceltext);
        OtherBtn.setText(othertext);

        // The progress bar is looked up last, so it stays null until onCreate has finished.
        progressBar  = (ProgressBar) findViewById(R.id.pd_progress);
    }

    /**
     * Unlike the other text setters, this one also writes to the view. The title is null until
     * onCreate, so calling it before the first show throws.
     */
    public void setTitle(String str){
        this.text = str;
        title.setText(str);
    }

    /**
     * Only stored for onCreate, so a call after the dialog has been created does not change the
     * label.
     */
    public void setCancelText(String canceltext){
        this.canceltext = canceltext;
    }

    public void setOtherText(String othertext){
        this.othertext = othertext;
    }
    /**
     * Takes View.VISIBLE, INVISIBLE or GONE, and dereferences a button that onCreate assigns.
     */
    public void setCancelBtnVisible(int visible){
        CancelBtn.setVisibility(visible);
    }
    public void setOtherBtnVisible(int visible){
        OtherBtn.setVisibility(visible);
    }
    /**
     * ProgressBar clamps the value to its range, which is 0 to 100 unless the layout sets another
     * maximum. For example, 150 becomes 100.
     */
    public void setProgressBar(int progress){
        progressBar.setProgress(progress);
    }
    public void setProgressBarVisible(int visible){
        progressBar.setVisibility(visible);
    }
    /**
     * Returns the clamped value held by the bar, which may differ from the last value passed to
     * setProgressBar.
     */
    public int getProgressBar(){
        return progressBar.getProgress();
    }
    @Override
    public void show() {
        // The window's size is changed after super.show(), so onCreate has already run. setSize
        // only matters before this call.
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        //弹出框位置
        params.gravity = Gravity.CENTER;
        params.width = width;
        params.height = height;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        window.setAttributes(params);
    }

    public void setSize(int width,int height){
        this.width = width;
        this.height = height;
    }

    public interface TwoClickListener {
        void Cancel();
        void Other();
    }

    public interface listviewListener{
        void listviewClick(int i);
    }

    public void setTwoClickListener(TwoClickListener listener){
        this.listener = listener;
    }

    public void setOnListViewListener(listviewListener lvlistener){
        this.lvlistener = lvlistener;
    }

    /**
     * Reads listener when the tap happens, so a TwoClickListener set after show still receives
     * clicks.
     */
    public class mlistener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.CancelBtn:
                    if(listener != null){
                        listener.Cancel();
                    }
                    break;
                case R.id.confirm_btn:
                    if(listener != null){
                        listener.Other();
                    }
                    break;
            }

        }
    }
}

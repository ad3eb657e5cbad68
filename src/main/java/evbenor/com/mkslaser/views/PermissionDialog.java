/*
 * A centred dialog with a title and two buttons that uses the permission_dialog layout. Its texts
 * are held in fields and copied into the views only in onCreate, which Dialog runs the first time
 * it is shown. As a result, setTitle, setCancelText and setOtherText must be called before that
 * first show. show applies the stored size in pixels and removes the decor padding. A tap on
 * CancelBtn calls Cancel and a tap on confirm_btn calls Other. The dialog does not dismiss itself,
 * so the TwoClickListener has to.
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
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class PermissionDialog extends Dialog {
    private TwoClickListener listener;

    private TextView title;

    private Button CancelBtn, OtherBtn;

    private String text = "标题";
    private String canceltext = "取消";
    private String othertext = "其他";

    /**
     * Used as WindowManager.LayoutParams pixels in show: 400 by 250 unless setSize changes them.
     */
    private int width = 400;
    private int height = 250;

    public PermissionDialog(Context context) {
        super(context);
    }

    public PermissionDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);

        title = (TextView) findViewById(R.id.pd_title);

        CancelBtn = (Button) findViewById(R.id.CancelBtn);
        OtherBtn = (Button) findViewById(R.id.confirm_btn);



        CancelBtn.setOnClickListener(new mlistener());
        OtherBtn.setOnClickListener(new mlistener());

        // The stored texts are applied once here; later setter calls do not reach the views.
        title.setText(text);
        CancelBtn.setText(canceltext);
        OtherBtn.setText(othertext);


    }

    /**
     * This overloads Dialog.setTitle(CharSequence) rather than overriding it, and a String
     * argument selects this version. It only stores the text for onCreate.
     */
    public void setTitle(String str){
        this.text = str;
    }

    public void setCancelText(String canceltext){
        this.canceltext = canceltext;
    }

    public void setOtherText(String othertext){
        this.othertext = othertext;
    }

    @Override
    public void show() {
        // super.show() runs first, so the window exists and onCreate has run before its attributes
        // are changed.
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

    /**
     * Takes effect on the next show call and does not change a dialog that is already visible.
     */
    public void setSize(int width,int height){
        this.width = width;
        this.height = height;
    }

    public interface TwoClickListener {
        void Cancel();
        void Other();
    }

    public void setTwoClickListener(TwoClickListener listener){
        this.listener = listener;
    }
    /**
     * An inner class, so it reads the dialog's listener field at click time, and a listener set
     * after creation still receives clicks.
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

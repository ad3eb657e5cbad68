/*
 * Shows a centred dialog of a set size with a title and three buttons, and forwards each button
 * press to one TwoClickListener callback. The title text, the button texts and the size are stored
 * by setters and applied later. The texts reach the views when onCreate builds the content during
 * the first show, and the size is applied on every show. So the text setters must run before the
 * first show, and setSize before the show it should affect.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import evbenor.com.mkslaser.Adapters.LanguageSelectAdapter;
import evbenor.com.mkslaser.R;

public class FileDialog extends Dialog {
    /**
     * 标题
     */
    private String text = "标题";
    /**
     * 取消按钮内容
     */
    private String canceltext = "取消";
    /**
     * 其他按钮内容
     */
    private String othertext = "其他";
    /**
     * 标题
     */
    private TextView title;
    /**
     * 取消按钮
     */
    private Button CancelBtn;
    /**
     * 其他按钮
     */
    private Button OtherBtn;
    /**
     * 确定并绑定按钮
     */
    private Button ConfirmBtn;




    private TwoClickListener listener;
    private int width = 400;
    private int height = 250;

    private int Layout;


    private LanguageSelectAdapter adapter = null;
    private ListView lv_language;
    private listviewListener lvlistener;
    private LinearLayout language_view;


    public FileDialog(Context context) {
        super(context);

    }


    public FileDialog(Context context, int theme) {
        super(context, theme);
    }


    public FileDialog(Context context,int layout, int theme) {
        super(context,theme);
        // Only this constructor sets the layout that onCreate inflates; that layout must contain
        // pd_title, CancelBtn, confirm_btn and confirm_bound_btn.
        Layout = layout;
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout);

        title = (TextView) findViewById(R.id.pd_title);
        CancelBtn = (Button) findViewById(R.id.CancelBtn);
        OtherBtn = (Button) findViewById(R.id.confirm_btn);
        ConfirmBtn = (Button) findViewById(R.id.confirm_bound_btn);


        CancelBtn.setOnClickListener(new mlistener());
        OtherBtn.setOnClickListener(new mlistener());
        ConfirmBtn.setOnClickListener(new mlistener());


        // The third button keeps whatever text its layout gives it; only the title and the first
        // two buttons take stored text here.
        title.setText(this.text);
        CancelBtn.setText(this.canceltext);
        OtherBtn.setText(this.othertext);

    }

    /**
     * Overloads Dialog's setTitle for String arguments and only stores the text for the pd_title
     * view, without calling the superclass.
     */
    public void setTitle(String title) {
        this.text = title;
    }

    public void setCancelText(String canceltext) {
        this.canceltext = canceltext;
    }

    public void setOtherText(String othertext) {
        this.othertext = othertext;
    }

    @Override
    public void show() {
        // super.show comes first so that the window exists and onCreate has run before its
        // attributes are changed.
        super.show();
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The defaults are 400 by 250 pixels unless setSize ran earlier; the decor padding is
        // cleared so the content fills that area.
        lp.width = this.width;
        lp.height = this.height;
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setAttributes(lp);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public class mlistener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            // Maps confirm_btn to Other and confirm_bound_btn to Confirm; nothing here dismisses
            // the dialog.
            switch (v.getId()) {
                case R.id.CancelBtn: {
                    if (listener != null) {
                        listener.Cancel();
                    }
                    break;
                }
                case R.id.confirm_btn: {
                    if (listener != null) {
                        listener.Other();
                    }
                    break;
                }
                case R.id.confirm_bound_btn: {
                    if (listener != null) {
                        listener.Confirm();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    public void setTwoClickListener(TwoClickListener listener) {
        this.listener = listener;
    }


    public void setOnListViewListener(listviewListener listener) {
        this.lvlistener = listener;
    }


    public interface TwoClickListener {
        void Cancel();

        void Other();

        void Confirm();
    }


    public interface listviewListener{
        void listviewClick(int position);
    }
}

/*
 * Shows a centred, sized dialog with a title, an editable text field and two buttons. It forwards
 * the buttons to a TwoClickListener and exposes the typed text through getEditText. The title,
 * button texts and initial text are stored by setters and copied into the views once, in onCreate
 * during the first show. The size is applied on every show, which also focuses the field and asks
 * for the soft keyboard. While isInputType is false at show time, a filter is installed that
 * rejects text containing any character above 127.
 */
package evbenor.com.mkslaser.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class InputDialog extends Dialog {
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
     * 对话框内容
     */
    private EditText editText;
    private String editTextStr = "";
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

    private TwoClickListener listener;
    private int width = 400;
    private int height = 250;
    /**
     * 输入类型：true没有限制，false输入英文
     */
    private boolean isInputType = false;

    private int Layout;


    private listviewListener lvlistener;


    public InputDialog(Context context) {
        super(context);

    }


    public InputDialog(Context context, int theme) {
        super(context, theme);
    }


    public InputDialog(Context context, int layout, int theme) {
        super(context, theme);
        // Only this constructor sets the layout; it must contain pd_title, CancelBtn, confirm_btn
        // and pd_editText.
        Layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout);

        title = findViewById(R.id.pd_title);
        CancelBtn = findViewById(R.id.CancelBtn);
        OtherBtn = findViewById(R.id.confirm_btn);

        CancelBtn.setOnClickListener(new mlistener());
        OtherBtn.setOnClickListener(new mlistener());

        title.setText(this.text);
        CancelBtn.setText(this.canceltext);
        OtherBtn.setText(this.othertext);

        editText = findViewById(R.id.pd_editText);
        // The initial text is copied once, so a setEditText call after the first show does not
        // change the field.
        editText.setText(editTextStr);
    }

    /**
     * 获取输入内容
     */
    public String getEditText() {
        // Reads the live field, so it works only after the first show has created the views.
        return editText.getText().toString();
    }

    /**
     * 设置输入内容
     */
    public void setEditText(String editTextStr) {
        this.editTextStr = editTextStr;
    }


    public void setTitle(String title) {
        this.text = title;
    }

    public void setCancelText(String canceltext) {
        this.canceltext = canceltext;
    }

    public void setOtherText(String othertext) {
        this.othertext = othertext;
    }

    public void setInputType(boolean inputType) {
        this.isInputType = inputType;
    }

    @Override
    public void show() {
        // super.show must run first, because onCreate assigns editText, which the focus and filter
        // steps below use.
        super.show();
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = this.width;
        lp.height = this.height;
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setAttributes(lp);

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests the keyboard with no extra options, after the field has been made
        // focusable and focused.
        imm.showSoftInput(editText, 0);

        if (!isInputType) {
            //限制输入英文
            EnglishInputFilter inputFilter = new EnglishInputFilter();
            // setFilters replaces any existing filters on the field with this single one; for
            // example, pasting a word that contains one non-ASCII letter inserts nothing.
            editText.setFilters(new InputFilter[]{inputFilter});
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public class mlistener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            // Nothing here dismisses the dialog; the listener gets Cancel for CancelBtn and Other
            // for confirm_btn.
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
    }


    public interface listviewListener {
        void listviewClick(int position);
    }
}

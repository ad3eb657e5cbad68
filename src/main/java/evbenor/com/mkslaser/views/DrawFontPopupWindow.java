/*
 * A full-width popup with a radio group of four buttons that shows the caller's current choice and
 * reports a new one as an index from 0 to 3. The constructor inflates the layout and configures
 * the window. It then finds the group and buttons and sets this object as each button's click
 * handler. showPopupWindow opens the window and checks the button for the given index, or closes
 * the window if it is already open. onClick maps the tapped button back to its index, calls the
 * listener and dismisses.
 */
package evbenor.com.mkslaser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

public class DrawFontPopupWindow  extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;
    private RadioGroup draw_pen_radiogroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    public DrawFontPopupWindow(Activity constext) {
        super(constext);
        LayoutInflater inflater = (LayoutInflater) constext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.popup_draw_font,null);
        //设置弹出窗体的View
        this.setContentView(contentView);
        //设置弹出窗体的宽
        this.setWidth(constext.getWindowManager().getDefaultDisplay().getWidth());
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        //刷新状态  
        this.update();
        //实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        //点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener，设置其他控件变化等操作
        this.setBackgroundDrawable(dw);

        initWedgit(constext);
        initWedgitListener();
    }

    /**
     * Holds a single receiver. While it is null, onClick neither reports nor dismisses, so a tap
     * only moves the radio selection.
     */
    public void setOnItemClickListener(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
    /**
     * The group is kept for check() in showPopupWindow, and the four buttons receive the click
     * handler. Only radio1 to radio4 are looked up.
     */
    private void initWedgit(Context constext) {
        draw_pen_radiogroup=(RadioGroup)contentView.findViewById(R.id.draw_pen_radiogroup);
        radioButton1=(RadioButton)contentView.findViewById(R.id.draw_pen_radio1);
        radioButton2=(RadioButton)contentView.findViewById(R.id.draw_pen_radio2);
        radioButton3=(RadioButton)contentView.findViewById(R.id.draw_pen_radio3);
        radioButton4=(RadioButton)contentView.findViewById(R.id.draw_pen_radio4);
    }
    private void initWedgitListener() {
        radioButton1.setOnClickListener(this);
        radioButton2.setOnClickListener(this);
        radioButton3.setOnClickListener(this);
        radioButton4.setOnClickListener(this);
    }
    /**
     * selectIndex 0 to 3 checks draw_pen_radio1 to draw_pen_radio4. For example, 2 checks
     * draw_pen_radio3. Any other value leaves the group's earlier check in place. The window is
     * shown first, with bottom gravity and offsets of 600 and 980 px, and the check is applied
     * afterwards.
     */
    public void showPopupWindow(View parent, int selectIndex) {
        if (!this.isShowing()) {
            // The log reads the anchor's layout params, so parent must already have layout params
            // when this is called.
            Log.i("是否点击",parent.getLayoutParams().height+"yes");

            this.showAtLocation(parent, Gravity.BOTTOM, 600, 980);
            if (selectIndex==0){
                draw_pen_radiogroup.check(R.id.draw_pen_radio1);
            }
            else if (selectIndex==1){
                draw_pen_radiogroup.check(R.id.draw_pen_radio2);
            }
            else if (selectIndex==2){
                draw_pen_radiogroup.check(R.id.draw_pen_radio3);
            }
            else if (selectIndex==3){
                draw_pen_radiogroup.check(R.id.draw_pen_radio4);
            }
        }else {
            this.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        // Each button reports its index, e.g. draw_pen_radio4 sends 3, which is the reverse of the
        // mapping in showPopupWindow. The view argument is null and the string is empty, so the
        // listener can rely only on the integer.
        if (onRecyclerViewOnClickListener != null) {
            switch (v.getId()) {
                case R.id.draw_pen_radio1:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 0);
                    break;
                case R.id.draw_pen_radio2:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 1);
                    break;
                case R.id.draw_pen_radio3:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 2);
                    break;
                case R.id.draw_pen_radio4:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 3);
                    break;
                default:
                    break;
            }
            // Dismisses after any click once a listener is set, including ids that match no case.
            this.dismiss();
        }
    }
}

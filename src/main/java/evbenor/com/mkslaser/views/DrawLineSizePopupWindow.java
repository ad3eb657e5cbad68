/*
 * A full-width popup with five radio buttons that shows the current line-size level and reports a
 * chosen level from 1 to 5. The constructor inflates popup_draw_line_size and configures the
 * window. It then finds the group and buttons and registers this object as their click handler.
 * showPopupWindow checks the button for the given level when it opens the window, or closes the
 * window if it is already open. onClick sends the tapped level to the listener but does not
 * dismiss, so the user can change the level several times before closing.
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

public class DrawLineSizePopupWindow  extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;
    private RadioGroup draw_pen_radiogroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    /**
     * Sets the same window options as the sibling popups: full display width, wrapped height,
     * focusable and outside-touchable.
     */
    public DrawLineSizePopupWindow(Activity constext) {
        super(constext);
        LayoutInflater inflater = (LayoutInflater) constext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.popup_draw_line_size,null);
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
     * Keeps one receiver, and a later call replaces it. With null, clicks only move the radio
     * selection.
     */
    public void setOnItemClickListener(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
    /**
     * The group is kept for check() in showPopupWindow, and the five buttons get the click
     * handler.
     */
    private void initWedgit(Context constext) {
        draw_pen_radiogroup=(RadioGroup)contentView.findViewById(R.id.draw_pen_radiogroup);
        radioButton1=(RadioButton)contentView.findViewById(R.id.draw_pen_radio1);
        radioButton2=(RadioButton)contentView.findViewById(R.id.draw_pen_radio2);
        radioButton3=(RadioButton)contentView.findViewById(R.id.draw_pen_radio3);
        radioButton4=(RadioButton)contentView.findViewById(R.id.draw_pen_radio4);
        radioButton5=(RadioButton)contentView.findViewById(R.id.draw_pen_radio5);

    }
    private void initWedgitListener() {
        radioButton1.setOnClickListener(this);
        radioButton2.setOnClickListener(this);
        radioButton3.setOnClickListener(this);
        radioButton4.setOnClickListener(this);
        radioButton5.setOnClickListener(this);
    }
    /**
     * Levels map one to one, from 1 for draw_pen_radio1 to 5 for draw_pen_radio5, so this range
     * starts at 1 rather than 0. A value such as 0 or 6 leaves the earlier check in place. A call
     * while the window is showing dismisses it.
     */
    public void showPopupWindow(View parent, int selectIndex) {

        if (!this.isShowing()) {
            // This log reads only selectIndex, not the parent's layout params.
            Log.i("是否点击","selectIndex=="+selectIndex);
            // Uses bottom gravity with no horizontal offset and 980 px vertically, unlike the 600
            // px horizontal offset of the sibling popups.
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 980);
            if (selectIndex==1){
                draw_pen_radiogroup.check(R.id.draw_pen_radio1);
            }
            else if (selectIndex==2){
                draw_pen_radiogroup.check(R.id.draw_pen_radio2);
            }
            else if (selectIndex==3){
                draw_pen_radiogroup.check(R.id.draw_pen_radio3);
            }
            else if (selectIndex==4){
                draw_pen_radiogroup.check(R.id.draw_pen_radio4);
            }else if (selectIndex==5){
                draw_pen_radiogroup.check(R.id.draw_pen_radio5);
            }
        }else {
            this.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        // Sends the button's level, e.g. draw_pen_radio4 sends 4, matching the values
        // showPopupWindow accepts. No dismiss follows, so the window closes only on an outside
        // touch, the back key or another showPopupWindow call.
        if (onRecyclerViewOnClickListener != null) {
            switch (v.getId()) {
                case R.id.draw_pen_radio1:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 1);
                    break;
                case R.id.draw_pen_radio2:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 2);
                    break;
                case R.id.draw_pen_radio3:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 3);
                    break;
                case R.id.draw_pen_radio4:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 4);
                    break;
                case R.id.draw_pen_radio5:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 5);
                    break;
                default:
                    break;
            }
        }
    }
}

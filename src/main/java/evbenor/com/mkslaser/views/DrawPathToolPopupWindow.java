/*
 * A full-width popup for shape-drawing settings. Five radio buttons pick a size level, a switch
 * toggles between filled and hollow, and a seek bar sets a corner value whose row is visible only
 * for rectangle shapes. Every control reports through one OnPathToolOnClickListener as a key plus
 * an integer: "size" with 1 to 5, "fill" with 1 or 0, and "corner" with the seek bar progress.
 * showPopupWindow loads the current size, shape and radius into the controls, which can fire the
 * switch and seek bar callbacks. For that reason the listener must be set before the window is
 * first shown.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import evbenor.com.mkslaser.Common.OnPathToolOnClickListener;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.doodle.DoodleShape;
import evbenor.com.mkslaser.views.doodle.core.IDoodleShape;

public class DrawPathToolPopupWindow  extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private View contentView;
    private OnPathToolOnClickListener onRecyclerViewOnClickListener;
    private RadioGroup draw_pen_radiogroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private SeekBar mSeekBar;
    private Switch mSwitch;
    private LinearLayout radius_tool_layout;
    /**
     * Same window setup as the sibling popups: full display width, wrapped height, focusable,
     * outside-touchable and a transparent background.
     */
    public DrawPathToolPopupWindow(Activity constext) {
        super(constext);
        LayoutInflater inflater = (LayoutInflater) constext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.popup_draw_pathtool,null);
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
     * Must be called before showPopupWindow and before any switch or seek bar change, because
     * those callbacks call the listener directly, while onClick checks it for null first.
     */
    public void setOnItemClickListener(OnPathToolOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
    /**
     * Besides finding the views, this attaches the switch listener here. The radio buttons and the
     * seek bar are wired later in initWedgitListener.
     */
    private void initWedgit(Context constext) {
        draw_pen_radiogroup=(RadioGroup)contentView.findViewById(R.id.draw_pen_radiogroup);
        radioButton1=(RadioButton)contentView.findViewById(R.id.draw_pen_radio1);
        radioButton2=(RadioButton)contentView.findViewById(R.id.draw_pen_radio2);
        radioButton3=(RadioButton)contentView.findViewById(R.id.draw_pen_radio3);
        radioButton4=(RadioButton)contentView.findViewById(R.id.draw_pen_radio4);
        radioButton5=(RadioButton)contentView.findViewById(R.id.draw_pen_radio5);
        mSeekBar=(SeekBar) contentView.findViewById(R.id.seekBar_bar);
        mSwitch=(Switch)contentView.findViewById(R.id.draw_switch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked switch reports ("fill", 1) and an unchecked one reports ("fill", 0).
                // This runs for user toggles and also for setChecked in showPopupWindow when the
                // state actually changes.
                if (isChecked) {
                    onRecyclerViewOnClickListener.onItemClick("fill",1);
                }else {
                    onRecyclerViewOnClickListener.onItemClick("fill",0);
                }
            }
        });
        // This row holds the corner controls, and showPopupWindow shows or hides it according to
        // the shape.
        radius_tool_layout=(LinearLayout)contentView.findViewById(R.id.radius_tool_layout);
    }
    private void initWedgitListener() {
        radioButton1.setOnClickListener(this);
        radioButton2.setOnClickListener(this);
        radioButton3.setOnClickListener(this);
        radioButton4.setOnClickListener(this);
        radioButton5.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
    }
    /**
     * selectSize 1 to 5 checks draw_pen_radio1 to draw_pen_radio5, and any other value keeps the
     * earlier check. Shape is compared by reference to the DoodleShape constants. For example,
     * HOLLOW_RECT gives an unchecked switch with the radius row shown, while FILL_CIRCLE gives a
     * checked switch with the row hidden.
     */
    public void showPopupWindow(View parent, int selectSize,IDoodleShape Shape,int radius) {
        if (!this.isShowing()) {
            Log.i("是否点击",parent.getLayoutParams().height+"yes");

            this.showAtLocation(parent, Gravity.BOTTOM, 600, 980);
            if (selectSize==1){
                draw_pen_radiogroup.check(R.id.draw_pen_radio1);

            }
            else if (selectSize==2){
                draw_pen_radiogroup.check(R.id.draw_pen_radio2);
            }
            else if (selectSize==3){
                draw_pen_radiogroup.check(R.id.draw_pen_radio3);
            }
            else if (selectSize==4){
                draw_pen_radiogroup.check(R.id.draw_pen_radio4);
            }else if (selectSize==5){
                draw_pen_radiogroup.check(R.id.draw_pen_radio5);
            }
            if (Shape==DoodleShape.FILL_RECT||Shape==DoodleShape.FILL_CIRCLE){
                mSwitch.setChecked(true);
            }else {
                mSwitch.setChecked(false);
            }
            if (Shape==DoodleShape.FILL_RECT||Shape==DoodleShape.HOLLOW_RECT){
                radius_tool_layout.setVisibility(View.VISIBLE);
            }else {
                radius_tool_layout.setVisibility(View.GONE);
            }
            // If radius differs from the current progress, onProgressChanged reports ("corner",
            // progress) back to the listener. SeekBar clamps values outside its range, so the
            // reported value can differ from radius.
            mSeekBar.setProgress(radius);
        }else {
            this.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        // Button n reports ("size", n), e.g. draw_pen_radio3 sends ("size", 3). The window stays
        // open, so several settings can be changed in one visit.
        if (onRecyclerViewOnClickListener != null) {
            switch (v.getId()) {
                case R.id.draw_pen_radio1:
                    onRecyclerViewOnClickListener.onItemClick("size",1);

                    break;
                case R.id.draw_pen_radio2:
                    onRecyclerViewOnClickListener.onItemClick("size",2);

                    break;
                case R.id.draw_pen_radio3:
                    onRecyclerViewOnClickListener.onItemClick("size",3);
                    break;
                case R.id.draw_pen_radio4:
                    onRecyclerViewOnClickListener.onItemClick("size",4);
                    break;
                case R.id.draw_pen_radio5:
                    onRecyclerViewOnClickListener.onItemClick("size",5);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is ignored, so changes made by setProgress in showPopupWindow are reported
            // just like drags.
            onRecyclerViewOnClickListener.onItemClick("corner",seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The start and end of a drag also report the current value, so the listener gets the same
        // corner value several times per drag and must accept repeats.
        onRecyclerViewOnClickListener.onItemClick("corner",seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // At the end of a drag this sends the final progress, which usually matches the last value
        // onProgressChanged sent.
        onRecyclerViewOnClickListener.onItemClick("corner",seekBar.getProgress());
    }
}

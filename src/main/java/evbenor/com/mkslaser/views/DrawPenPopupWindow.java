/*
 * Shows a full-width popup near the bottom of the screen with five radio buttons for choosing a
 * pen head, and reports the choice as an index from 0 to 4. The caller registers a listener with
 * setOnItemClickListener and calls showPopupWindow with the current index. That call either closes
 * an open popup or opens it with the matching button pre-checked. Each button's own click handler,
 * not the group's change callback, forwards the index to the listener and then closes the popup,
 * so a tap gives at most one listener call.
 */
package evbenor.com.mkslaser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

/**
 * 说明:笔头类
 * 设置笔头页面
 */
public class DrawPenPopupWindow extends PopupWindow implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private View contentView;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    /**笔头选择布局*/
    private RadioGroup draw_pen_radiogroup;
    /**接口事件*/
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;

    /**
     * 初始化时传入要显示的父级Activity
     */
    public DrawPenPopupWindow(Activity context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**根据设置的R.layout.popup_draw_pen ID获取需要填充的View页面*/
        contentView = inflater.inflate(R.layout.popup_draw_pen, null);
        /**设置填充的View*/
        setContentView(contentView);
        // Width is the default display's width in pixels, so the popup spans the screen, while the
        // height follows the inflated layout.
        int width = context.getWindowManager().getDefaultDisplay().getWidth();
        context.getWindowManager().getDefaultDisplay().getHeight();
        /**设置弹出窗口的宽度和高度*/
        this.setWidth(width);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        /**设置弹出窗口可获取焦点*/
        this.setFocusable(true);
        /**点击外部区域关闭*/
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.update();
        /**PopupWindow透明*/
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Views must be looked up before listeners are attached, because initWedgitListener
        // dereferences the button fields that initWedgit fills.
        initWedgit(context);
        /**初始化控件事件*/
        initWedgitListener();
    }

    /**
     * 设置这个popupWindow的按钮点击事件
     */
    public void setOnItemClickListener(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        // The listener may be null or replaced at any time; onClick checks it again on each tap.
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }

    /**
     * 初始化控件
     */
    private void initWedgit(Context context) {
        // The layout popup_draw_pen must contain the group and all five button ids, or the later
        // setOnClickListener calls run on null fields.
        draw_pen_radiogroup = (RadioGroup) contentView.findViewById(R.id.draw_pen_radiogroup);
        radioButton1 = (RadioButton) contentView.findViewById(R.id.draw_pen_radio1);
        radioButton2 = (RadioButton) contentView.findViewById(R.id.draw_pen_radio2);
        radioButton3 = (RadioButton) contentView.findViewById(R.id.draw_pen_radio3);
        radioButton4 = (RadioButton) contentView.findViewById(R.id.draw_pen_radio4);
        radioButton5 = (RadioButton) contentView.findViewById(R.id.draw_pen_radio5);
    }

    /**
     * 给控件设置事件
     */
    private void initWedgitListener() {
        radioButton1.setOnClickListener(this);
        radioButton2.setOnClickListener(this);
        radioButton3.setOnClickListener(this);
        radioButton4.setOnClickListener(this);
        radioButton5.setOnClickListener(this);
    }

    /**
     * 显示popupWindow
     * popupWindow的位置
     */
    public void showPopupWindow(View parent, int index) {
        // Acts as a toggle: a call while the popup is showing only dismisses it and ignores index.
        // Otherwise, with BOTTOM gravity, the y offset of 680 raises the popup that many pixels
        // above the bottom of the window.
        if (!this.isShowing()) {
            /**显示在父控件的底部*/
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 680);
            // The index maps to the button position, e.g. 2 checks draw_pen_radio3; a value
            // outside 0 to 4 leaves the group's previous check as it was.
            if (index == 0) {
                draw_pen_radiogroup.check(R.id.draw_pen_radio1);
            } else if (index == 1) {
                draw_pen_radiogroup.check(R.id.draw_pen_radio2);
            } else if (index == 2) {
                draw_pen_radiogroup.check(R.id.draw_pen_radio3);
            } else if (index == 3) {
                draw_pen_radiogroup.check(R.id.draw_pen_radio4);
            } else if (index == 4) {
                draw_pen_radiogroup.check(R.id.draw_pen_radio5);
            }
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onClick(View v) {
        // Without a listener the tap still closes the popup below.
        if (null != onRecyclerViewOnClickListener) {
            switch (v.getId()) {
                case R.id.draw_pen_radio1:
                    // Each button reports its position on the same 0 to 4 scale that
                    // showPopupWindow takes, with a null view and empty text.
                    onRecyclerViewOnClickListener.onItemClick(null,"",0);
                    break;
                case R.id.draw_pen_radio2:
                    onRecyclerViewOnClickListener.onItemClick(null,"",1);
                    break;
                case R.id.draw_pen_radio3:
                    onRecyclerViewOnClickListener.onItemClick(null,"",2);
                    break;
                case R.id.draw_pen_radio4:
                    onRecyclerViewOnClickListener.onItemClick(null,"",3);
                    break;
                case R.id.draw_pen_radio5:
                    onRecyclerViewOnClickListener.onItemClick(null,"",4);
                    break;
                default:
                    break;
            }
        }
        // Dismisses on every tap that reaches this handler, whether or not a listener is set.
        dismiss();
    }
}

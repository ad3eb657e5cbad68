/*
 * A full-width popup with eight radio buttons, each bound to one size value, that shows the
 * current size and reports a newly picked one. The constructor inflates popup_draw_fontsize and
 * configures the window. It then finds the group and the eight buttons and registers this object
 * as the click handler for all of them. showPopupWindow maps a size value to its button, and
 * onClick maps the tapped button back to the same value, so the two tables must change together.
 * The values fall from 144 on radio1 to 12 on radio8.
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

public class DrawFontSizePopupWindow  extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;
    private RadioGroup draw_pen_radiogroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private RadioButton radioButton6;
    private RadioButton radioButton7;
    private RadioButton radioButton8;
    /**
     * Configuration matches the other popups: full display width, wrapped height, focusable,
     * outside touch enabled and a transparent background.
     */
    public DrawFontSizePopupWindow(Activity constext) {
        super(constext);
        LayoutInflater inflater = (LayoutInflater) constext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.popup_draw_fontsize,null);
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
     * Only one receiver is stored. While it is null, clicks are ignored entirely and the window
     * stays open.
     */
    public void setOnItemClickListener(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
    /**
     * Every id used here must exist in popup_draw_fontsize. A missing one leaves its field null,
     * and initWedgitListener would then throw when it sets the handler.
     */
    private void initWedgit(Context constext) {
        draw_pen_radiogroup=(RadioGroup)contentView.findViewById(R.id.draw_pen_radiogroup);
        radioButton1=(RadioButton)contentView.findViewById(R.id.draw_pen_radio1);
        radioButton2=(RadioButton)contentView.findViewById(R.id.draw_pen_radio2);
        radioButton3=(RadioButton)contentView.findViewById(R.id.draw_pen_radio3);
        radioButton4=(RadioButton)contentView.findViewById(R.id.draw_pen_radio4);
        radioButton5=(RadioButton)contentView.findViewById(R.id.draw_pen_radio5);
        radioButton6=(RadioButton)contentView.findViewById(R.id.draw_pen_radio6);
        radioButton7=(RadioButton)contentView.findViewById(R.id.draw_pen_radio7);
        radioButton8=(RadioButton)contentView.findViewById(R.id.draw_pen_radio8);
    }
    private void initWedgitListener() {
        radioButton1.setOnClickListener(this);
        radioButton2.setOnClickListener(this);
        radioButton3.setOnClickListener(this);
        radioButton4.setOnClickListener(this);
        radioButton5.setOnClickListener(this);
        radioButton6.setOnClickListener(this);
        radioButton7.setOnClickListener(this);
        radioButton8.setOnClickListener(this);
    }
    /**
     * size must equal one of 144, 96, 72, 64, 36, 18, 14 or 12, which map to radio1 through
     * radio8. For example, 36 checks draw_pen_radio5. A value outside the table, such as 40,
     * checks nothing new, so the group keeps its earlier selection. A call while the window is
     * showing dismisses it instead.
     */
    public void showPopupWindow(View parent, int size) {

        if (!this.isShowing()) {
            // The log reads the anchor's layout params, so parent must have them set before this
            // is called.
            Log.i("是否点击",parent.getLayoutParams().height+"yes");
            // The window is shown before the check is applied, using bottom gravity with offsets
            // of 600 and 980 px.
            this.showAtLocation(parent, Gravity.BOTTOM, 600, 980);
            if (size==144){
                draw_pen_radiogroup.check(R.id.draw_pen_radio1);
            }
            else if (size==96){
                draw_pen_radiogroup.check(R.id.draw_pen_radio2);
            }
            else if (size==72){
                draw_pen_radiogroup.check(R.id.draw_pen_radio3);
            }
            else if (size==64){
                draw_pen_radiogroup.check(R.id.draw_pen_radio4);
            }
            else if (size==36){
                draw_pen_radiogroup.check(R.id.draw_pen_radio5);
            }
            else if (size==18){
                draw_pen_radiogroup.check(R.id.draw_pen_radio6);
            }
            else if (size==14){
                draw_pen_radiogroup.check(R.id.draw_pen_radio7);
            }
            else if (size==12){
                draw_pen_radiogroup.check(R.id.draw_pen_radio8);
            }

        }else {
            this.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        if (onRecyclerViewOnClickListener != null) {
            // This is the reverse of the table in showPopupWindow. For example, tapping
            // draw_pen_radio3 sends 72 and draw_pen_radio8 sends 12. The null view and empty
            // string carry no data.
            switch (v.getId()) {
                case R.id.draw_pen_radio1:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 144);
                    break;
                case R.id.draw_pen_radio2:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 96);
                    break;
                case R.id.draw_pen_radio3:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 72);
                    break;
                case R.id.draw_pen_radio4:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 64);
                    break;
                case R.id.draw_pen_radio5:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 36);
                    break;
                case R.id.draw_pen_radio6:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 18);
                    break;
                case R.id.draw_pen_radio7:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 14);
                    break;
                case R.id.draw_pen_radio8:
                    onRecyclerViewOnClickListener.onItemClick(null, "", 12);
                    break;
                default:
                    break;
            }
            // Runs after every click once a listener exists, so one pick both reports and closes
            // the popup.
            this.dismiss();
        }
    }
}

/*
 * A full-width popup with two tappable text entries (tv_m3 and tv_m4) that reports a tap on either
 * to one listener as an integer code. The constructor inflates the layout and configures the
 * window. It then finds the two views and registers this object as their click handler, in that
 * order, because the handler wiring needs the views already found. showPopupWindow toggles the
 * window, and onClick turns the tapped view's id into the code passed to onItemClick.
 */
package evbenor.com.mkslaser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

public class DrawAddPicPopupWindow  extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;
    private TextView tvTakePhoto;
    private TextView tvChoosePhoto;
    /**
     * The width comes from the default display, so the popup spans the whole screen width, while
     * the height wraps the inflated layout.
     */
    public DrawAddPicPopupWindow(Activity constext) {
        super(constext);
        LayoutInflater inflater = (LayoutInflater) constext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.popup_draw_add_pic,null);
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

        // The views must be looked up before initWedgitListener runs, or setting their click
        // handlers would hit null fields.
        initWedgit(constext);
        initWedgitListener();
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one. With null, onClick
     * skips the callback but still dismisses for the cancel ids.
     */
    public void setOnItemClickListener(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
    private void initWedgit(Context constext) {
        tvTakePhoto=contentView.findViewById(R.id.tv_m3);
        tvChoosePhoto=contentView.findViewById(R.id.tv_m4);
    }
    private void initWedgitListener() {
        tvTakePhoto.setOnClickListener(this);
        tvChoosePhoto.setOnClickListener(this);
    }
    /**
     * Works as a toggle. If the window is hidden, it is shown with top gravity, no horizontal
     * offset and 550 px down. If it is already showing, the call dismisses it instead.
     */
    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {
            this.showAtLocation(parent, Gravity.TOP, 0, 550);
        }else {
            this.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        // Maps ids to codes: tv_m3 sends 1 and tv_m4 sends 2, leaving the popup open. tv_cancel
        // and rl_printer_control send -1 and then dismiss. The string argument is empty in every
        // case.
        switch (v.getId()) {
            case R.id.tv_cancel:
            case R.id.rl_printer_control:
                if (onRecyclerViewOnClickListener != null) {
                    onRecyclerViewOnClickListener.onItemClick(v, "", -1);
                }
                this.dismiss();
                break;
            case R.id.tv_m3:
                if (onRecyclerViewOnClickListener != null) {
                    onRecyclerViewOnClickListener.onItemClick(v, "", 1);
                }
                break;
            case R.id.tv_m4:
                if (onRecyclerViewOnClickListener != null) {
                    onRecyclerViewOnClickListener.onItemClick(v, "", 2);
                }
                break;


            default:
                break;
        }
    }
}

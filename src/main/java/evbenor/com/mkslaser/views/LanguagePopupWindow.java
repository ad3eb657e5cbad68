/*
 * Shows a full-width, animated popup at the bottom centre and reports the tapped option to an
 * OnRecyclerViewOnClickListener. Each report carries the view, a short code string and an index
 * from 1 to 7. showPopupWindow toggles the popup's visibility. onClick routes each registered
 * view: two ids only dismiss the popup, and the rest call the listener and leave the popup open.
 * setTvIsEnable recolours the three views that carry indices 1 to 3, so callers use the same
 * numbers for enabling and for clicks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

/**
 * 语言选择弹出窗口
 */
public class LanguagePopupWindow extends PopupWindow implements View.OnClickListener {
    private View contentView;
    /**语言*/
    private TextView tv_Japanese;
    /**语言*/
    private TextView tv_Korea;
    /**语言*/
    private TextView tv_Deutsch;
    /**语言*/
    private TextView tv_Russian;
    /**取消*/
    private TextView tvCancel;

    private TextView tvCancelPrint;
    private TextView tvPauseOrResume;
    private TextView tvAjustPrint;
    private RelativeLayout rlPrintControl;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;

    /**
     * 初始化时传入要显示的父级Activity
     */
    public LanguagePopupWindow(Activity context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**根据设置的R.layout.popup_language ID获取需要填充的View页面*/
        contentView = inflater.inflate(R.layout.popup_language, null);
        /**设置填充的View*/
        setContentView(contentView);
        // Width is the default display's width in pixels and the height wraps the content;
        // PopupAnimation, set below, supplies the enter and exit animation.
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
        /**进出动画*/
        setAnimationStyle(R.style.PopupAnimation);
        /**PopupWindow透明*/
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Lookup must come before initWedgitListener, which calls setOnClickListener on every
        // field found here.
        initWedgit(context);
        /**初始化控件事件*/
        initWedgitListener();
    }

    /**
     * 设置这个popupWindow的按钮点击事件
     */
    public void setOnItemClickListener(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }

    /**
     * 初始化控件
     */
    private void initWedgit(Context context) {
        // popup_language must define all nine ids; a missing one leaves its field null for the
        // listener setup below.
        rlPrintControl = contentView.findViewById(R.id.rl_printer_control);
        tvCancelPrint = contentView.findViewById(R.id.tv_cancel_print);
        tvPauseOrResume = contentView.findViewById(R.id.tv_pause_or_resume);
        tvAjustPrint = contentView.findViewById(R.id.tv_ajust_print);
        tvCancel = contentView.findViewById(R.id.tv_cancel);


        tv_Japanese = contentView.findViewById(R.id.tv_Japanese);
        tv_Korea  = contentView.findViewById(R.id.tv_Korea);
        tv_Deutsch  = contentView.findViewById(R.id.tv_Deutsch);
        tv_Russian  = contentView.findViewById(R.id.tv_Russian);

    }


    public void setTvPauseOrResume(Context context, boolean isPauseWord) {
    }

    /**
     * Position 1, 2 or 3 selects tvCancelPrint, tvPauseOrResume or tvAjustPrint, matching the
     * indices onClick reports for them; any other position changes nothing.
     */
    public void setTvIsEnable(boolean isEnable, int position){
        switch (position){
            case 1:
                if (!isEnable) {
                    // Only the text colour switches between the disabled and enabled values;
                    // clicks still reach onClick and the listener either way.
                    tvCancelPrint.setTextColor(0xFF95D1C4);
                } else {
                    tvCancelPrint.setTextColor(0xFF00AA88);
                }
                break;
            case 2:
                if (!isEnable) {
                    tvPauseOrResume.setTextColor(0xFF95D1C4);
                } else {
                    tvPauseOrResume.setTextColor(0xFF00AA88);
                }
                break;
            case 3:
                if (!isEnable) {
                    tvAjustPrint.setTextColor(0xFF95D1C4);
                } else {
                    tvAjustPrint.setTextColor(0xFF00AA88);
                }
                break;
        }
    }
    /**
     * 给控件设置事件
     */
    private void initWedgitListener() {
        // All nine views share this one handler, which tells them apart by id.
        rlPrintControl.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvCancelPrint.setOnClickListener(this);
        tvPauseOrResume.setOnClickListener(this);
        tvAjustPrint.setOnClickListener(this);
        tv_Japanese.setOnClickListener(this);
        tv_Korea.setOnClickListener(this);
        tv_Deutsch.setOnClickListener(this);
        tv_Russian.setOnClickListener(this);
    }

    /**
     * 显示popupWindow
     * popupWindow的位置
     */
    public void showPopupWindow(View parent) {
        // Acts as a toggle: a call while the popup is showing only dismisses it. Otherwise, zero
        // offsets place the popup flush with the bottom edge, centred horizontally in the window
        // that parent belongs to.
        if (!this.isShowing()) {
            /**显示在父控件的底部*/
            this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These two ids close the popup without calling the listener.
            case R.id.rl_printer_control:
                dismiss();
                break;
            case R.id.tv_cancel_print:
                if (null != onRecyclerViewOnClickListener) {
                    // Each reporting case passes the tapped view, its code and its index, e.g.
                    // tv_Korea gives "ko" and 5; the popup stays open afterwards.
                    onRecyclerViewOnClickListener.onItemClick(v,"zh",1);
                }
                break;
            case R.id.tv_pause_or_resume:
                if (null != onRecyclerViewOnClickListener) {
                    onRecyclerViewOnClickListener.onItemClick(v,"en",2);
                }
                break;
            case R.id.tv_ajust_print:
                if (null != onRecyclerViewOnClickListener) {
                    onRecyclerViewOnClickListener.onItemClick(v,"auto",3);
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_Japanese: //日本語
                if (null != onRecyclerViewOnClickListener) {
                    onRecyclerViewOnClickListener.onItemClick(v,"jp",4);
                }
                break;
            case R.id.tv_Korea: //한국어
                if (null != onRecyclerViewOnClickListener) {
                    onRecyclerViewOnClickListener.onItemClick(v,"ko",5);
                }
                break;
            case R.id.tv_Deutsch: //Deutsch
                if (null != onRecyclerViewOnClickListener) {
                    onRecyclerViewOnClickListener.onItemClick(v,"de",6);
                }
                break;


            case R.id.tv_Russian: //Русский
                if (null != onRecyclerViewOnClickListener) {
                    onRecyclerViewOnClickListener.onItemClick(v,"ru",7);
                }
                break;


            // Ids not listed above fall through without any effect.
            default:
                break;
        }
    }
}

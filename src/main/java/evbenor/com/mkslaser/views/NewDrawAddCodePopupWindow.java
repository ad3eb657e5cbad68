/*
 * A full-width popup anchored to the top of the screen that offers two choices from the
 * popup_draw_add_code layout and reports each tap to one listener. The constructor inflates the
 * layout and configures the window, then looks up the views and makes this class their click
 * handler. A tap passes a code to the listener: 1 for select_photo, 2 for select_file, and -1 for
 * the layout's root view. showPopupWindow switches between showing and dismissed. The listener may
 * be set at any time before a tap, because onClick reads it when the tap happens.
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
import android.widget.Button;
import android.widget.PopupWindow;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

public class NewDrawAddCodePopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * The inflated layout; the buttons and the root view are looked up inside it.
     */
    private View contentView;
    private View mview;
    private Button select_photo;
    private Button select_file;

    /**
     * Null until setOnItemClickListener is called; taps before then are ignored, except that a
     * root tap still dismisses the popup.
     */
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;

    public void setOnItemClickListener(OnRecyclerViewOnClickListener onItemClickListener) {
        this.onRecyclerViewOnClickListener = onItemClickListener;
    }


    public NewDrawAddCodePopupWindow(final Activity context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_draw_add_code, null);
        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        int width = context.getWindowManager().getDefaultDisplay().getWidth();

        int height = context.getWindowManager().getDefaultDisplay().getHeight();
        this.setWidth(width);

        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.update();
        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // initWedgit must run first, because initWedgitListener dereferences the fields it fills.
        initWedgit(context);

        initWedgitListener();
    }

    private void initWedgit(Context context) {
        select_photo = (Button) contentView
                .findViewById(R.id.select_photo);
        select_file = (Button) contentView.findViewById(R.id.select_file);

        mview = contentView
                .findViewById(R.id.popup_draw_add_code);
    }

    private void initWedgitListener() {
        select_photo.setOnClickListener(this);
        select_file.setOnClickListener(this);

        mview.setOnClickListener(this);
    }


    /**
     * Works as a toggle: a call while the popup is showing dismisses it instead. The anchor only
     * supplies the window token, and the offsets are zero from the top.
     */
    public void showPopupWindow(View anchor) {
        if (!this.isShowing()) {
            // 在顶部显示popupwindow
            this.showAtLocation(anchor, Gravity.TOP, 0, 0);

        } else {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // The buttons leave the popup open, so the caller decides whether to dismiss it. The
        // string argument is always empty here.
        switch (view.getId()) {
            case R.id.select_photo:
                if (onRecyclerViewOnClickListener != null) {
                    onRecyclerViewOnClickListener.onItemClick(view, "", 1);
                }
                break;
            case R.id.select_file:
                if (onRecyclerViewOnClickListener != null) {
                    onRecyclerViewOnClickListener.onItemClick(view, "", 2);
                }
                break;
            // The root view fills the layout, so a tap outside the buttons lands here. The
            // listener is notified with -1 and the popup then closes.
            case R.id.popup_draw_add_code:
                if (onRecyclerViewOnClickListener != null) {
                    onRecyclerViewOnClickListener.onItemClick(view, "", -1);
                }
                dismiss();
                break;
        }
    }


}

package evbenor.com.mkslaser.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

/**
 * Full-width bottom popup with two choices (ids popup_choice_1 and popup_choice_2) and a cancel
 * row. A choice is reported as onItemClick(view, data, 1 or 2) with the data string the subclass
 * gives; the cancel row (popup_choice_cancel) and a touch outside dismiss it.
 */
public class ChoicePopupWindow extends PopupWindow implements View.OnClickListener {
    private final String mData;
    private final boolean mDismissOnChoice;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;

    protected ChoicePopupWindow(Activity context, int layoutId, String data, boolean dismissOnChoice) {
        super(context);
        mData = data;
        mDismissOnChoice = dismissOnChoice;
        View contentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(contentView);
        setWidth(context.getWindowManager().getDefaultDisplay().getWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupAnimation);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView.findViewById(R.id.popup_choice_1).setOnClickListener(this);
        contentView.findViewById(R.id.popup_choice_2).setOnClickListener(this);
        contentView.findViewById(R.id.popup_choice_cancel).setOnClickListener(this);
    }

    public void setOnItemClickListener(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }

    /** Shows the popup at the bottom, or dismisses it when it is showing. */
    public void showPopupWindow(View parent) {
        if (!isShowing()) {
            showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.popup_choice_1 || id == R.id.popup_choice_2) {
            if (onRecyclerViewOnClickListener != null) {
                onRecyclerViewOnClickListener.onItemClick(v, mData, id == R.id.popup_choice_1 ? 1 : 2);
            }
            if (!mDismissOnChoice) {
                return;
            }
        }
        dismiss();
    }
}

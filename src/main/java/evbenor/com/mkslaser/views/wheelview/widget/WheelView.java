package evbenor.com.mkslaser.views.wheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import evbenor.com.mkslaser.views.wheelview.adapter.BaseWheelAdapter;
import evbenor.com.mkslaser.views.wheelview.graphics.DrawableFactory;

/**
 * Vertical wheel of wheelSize equal rows; the row in the centre is the selection. Scrolling stops
 * with a row snapped to the centre, whose text takes selectedTextColor; the skin draws the
 * background and marks the centre row.
 */
public class WheelView<T> extends ListView {

    public enum Skin { Common, Holo, None }

    /** Colours of the wheel; the background drawable and the row texts use them. */
    public static class WheelViewStyle {
        public int backgroundColor;
        public int textColor;
        public int selectedTextColor;
        public int holoBorderColor;
    }

    private BaseWheelAdapter<T> mAdapter;
    private int mWheelSize = 3;
    private Skin mSkin = Skin.None;
    private WheelViewStyle mStyle;
    private int mItemHeight;
    private int mCurrentPosition;
    private boolean mClickToPosition;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    setSelection(getCentredRow());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (getChildCount() > 0) {
                    mCurrentPosition = clamp(getCentredRow());
                    updateTextColors();
                }
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mClickToPosition) {
                    setSelection(position - mWheelSize / 2);
                }
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        mAdapter = adapter;
        mAdapter.setWheelSize(mWheelSize);
        setAdapter(adapter);
    }

    /** Number of visible rows; odd, so that one row is in the centre. */
    public void setWheelSize(int wheelSize) {
        mWheelSize = wheelSize;
        if (mAdapter != null) {
            mAdapter.setWheelSize(wheelSize);
        }
        requestLayout();
    }

    public void setSkin(Skin skin) {
        mSkin = skin;
        updateBackground();
    }

    public void setWheelData(List<T> list) {
        mItemHeight = 0;
        mAdapter.setData(list);
    }

    /** Whether a tapped row is moved to the centre. */
    public void setClickToPosition(boolean clickToPosition) {
        mClickToPosition = clickToPosition;
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        updateBackground();
        updateTextColors();
    }

    /** Centres data row position (kept within the data). */
    @Override
    public void setSelection(int position) {
        mCurrentPosition = clamp(position);
        // With wheelSize / 2 blank rows first, data row n is centred when list row n is on top.
        super.setSelection(mCurrentPosition);
    }

    /** The data row in the centre. */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mItemHeight == 0 && mAdapter != null && mAdapter.getCount() > 0) {
            View row = mAdapter.getView(0, null, this);
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mItemHeight = row.getMeasuredHeight();
        }
        if (mItemHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight * mWheelSize, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBackground();
    }

    private void updateBackground() {
        if (mStyle != null && getWidth() > 0) {
            setBackground(DrawableFactory.createDrawable(mSkin, getWidth(), getHeight(), mStyle, mWheelSize / 2, getCurrentPosition()));
        }
    }

    /** The list row on top, or the next one when the top row is more than half scrolled out. */
    private int getCentredRow() {
        View first = getChildAt(0);
        return getFirstVisiblePosition() + (-first.getTop() * 2 > first.getHeight() ? 1 : 0);
    }

    private int clamp(int position) {
        int rows = mAdapter == null ? 0 : mAdapter.getCount() - mWheelSize / 2 * 2;
        return Math.max(0, Math.min(position, rows - 1));
    }

    private void updateTextColors() {
        if (mStyle == null) {
            return;
        }
        int centre = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            TextView text = findText(child);
            if (text != null) {
                boolean selected = child.getTop() <= centre && centre < child.getBottom();
                text.setTextColor(selected ? mStyle.selectedTextColor : mStyle.textColor);
            }
        }
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView text = findText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}

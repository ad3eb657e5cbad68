package evbenor.com.mkslaser.views.wheelview.graphics;

import android.graphics.Canvas;

import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

/**
 * Holo skin: the background with a line in holoBorderColor above and below the centre row.
 */
public class HoloDrawable extends WheelDrawable {
    private final int mWheelSize;
    private final int mItemHeight;

    public HoloDrawable(int width, int height, WheelView.WheelViewStyle style, int wheelSize, int itemHeight) {
        super(width, height, style);
        mWheelSize = wheelSize;
        mItemHeight = itemHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        float top = mItemHeight * (mWheelSize / 2);
        float line = Math.max(2, mItemHeight / 20f);
        mPaint.setColor(mStyle.holoBorderColor);
        canvas.drawRect(0, top, mWidth, top + line, mPaint);
        canvas.drawRect(0, top + mItemHeight - line, mWidth, top + mItemHeight, mPaint);
    }
}

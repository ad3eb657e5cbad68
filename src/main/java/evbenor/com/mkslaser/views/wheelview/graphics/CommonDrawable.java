package evbenor.com.mkslaser.views.wheelview.graphics;

import android.graphics.Canvas;

import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

/**
 * Common skin: the background with the centre row filled in holoBorderColor.
 */
public class CommonDrawable extends WheelDrawable {
    private final int mWheelSize;
    private final int mItemHeight;

    public CommonDrawable(int width, int height, WheelView.WheelViewStyle style, int wheelSize, int itemHeight) {
        super(width, height, style);
        mWheelSize = wheelSize;
        mItemHeight = itemHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        float top = mItemHeight * (mWheelSize / 2);
        mPaint.setColor(mStyle.holoBorderColor);
        canvas.drawRect(0, top, mWidth, top + mItemHeight, mPaint);
    }
}

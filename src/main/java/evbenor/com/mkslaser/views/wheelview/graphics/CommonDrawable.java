package evbenor.com.mkslaser.views.wheelview.graphics;

import android.graphics.Canvas;

import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

/**
 * Common skin: the background with the centre row filled in holoBorderColor.
 */
public class CommonDrawable extends WheelDrawable {
    private final int mInitialPosition;

    public CommonDrawable(int width, int height, WheelView.WheelViewStyle style, int initialPosition, int selectItem) {
        super(width, height, style);
        // The band marks the selection's place in the window, whichever item selectItem is.
        mInitialPosition = initialPosition;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The selected row sits initialPosition rows from the top, with as many rows below it.
        float itemHeight = mHeight / (2f * mInitialPosition + 1);
        float top = itemHeight * mInitialPosition;
        mPaint.setColor(mStyle.holoBorderColor);
        canvas.drawRect(0, top, mWidth, top + itemHeight, mPaint);
    }
}

/*
 * Paints the wheel's plain background: each draw fills a width by height rectangle with the
 * style's background colour, and the skin subclasses draw their centre-row marks over it with the
 * same paint.
 */
package evbenor.com.mkslaser.views.wheelview.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

/**
 * Wheel background without a skin: the style's background colour over width by height.
 */
public class WheelDrawable extends Drawable {
    protected final int mWidth;
    protected final int mHeight;
    protected final WheelView.WheelViewStyle mStyle;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelDrawable(int width, int height, WheelView.WheelViewStyle style) {
        mWidth = width;
        mHeight = height;
        mStyle = style;
    }

    @Override
    public void draw(Canvas canvas) {
        // Set on every draw, since the subclasses leave this shared paint in their border colour
        // after drawing.
        mPaint.setColor(mStyle.backgroundColor);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

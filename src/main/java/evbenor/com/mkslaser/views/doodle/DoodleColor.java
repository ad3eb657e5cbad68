/*
 * Holds one packed ARGB int and puts it on a Paint when an item sets up its paint before drawing.
 */
package evbenor.com.mkslaser.views.doodle;

import android.graphics.Paint;

import evbenor.com.mkslaser.views.doodle.core.IDoodleColor;

/**
 * A plain ARGB colour.
 */
public class DoodleColor implements IDoodleColor {
    private final int mColor;

    public DoodleColor(int color) {
        mColor = color;
    }

    @Override
    public void config(Paint paint) {
        paint.setColor(mColor);
    }
}

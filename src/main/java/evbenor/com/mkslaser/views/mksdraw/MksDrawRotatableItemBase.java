package evbenor.com.mkslaser.views.mksdraw;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Base of the picture and text items: rotate is the start angle in degrees. Subclasses measure
 * their local bounds, origin (0, 0), and draw into them.
 */
public abstract class MksDrawRotatableItemBase extends MksDrawSelectableItemBase {
    public MksDrawRotatableItemBase(MksDrawView mksDrawView, float rotate, float x, float y) {
        super(mksDrawView, rotate, x, y);
    }

    @Override
    public abstract void resetBounds(Rect rect);

    @Override
    public abstract void doDraw(Canvas canvas);

    /** Measures rect again. It stays unscaled: the scale is applied about the pivot when drawing. */
    public void resetBoundsScaled(Rect rect) {
        resetBounds(rect);
    }
}

package evbenor.com.mkslaser.views.doodle;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import evbenor.com.mkslaser.views.doodle.core.IDoodlePen;

/**
 * The doodle tools. The eraser clears what lies under its strokes; the others paint over it.
 */
public enum DoodlePen implements IDoodlePen {
    BRUSH, ERASER, TEXT, BITMAP;

    @Override
    public void config(Paint paint) {
        paint.setXfermode(this == ERASER ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }
}

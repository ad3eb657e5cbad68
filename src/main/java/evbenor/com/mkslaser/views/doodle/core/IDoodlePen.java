package evbenor.com.mkslaser.views.doodle.core;

import android.graphics.Paint;

/**
 * The tool an item is made with (brush, eraser, text, picture).
 */
public interface IDoodlePen {
    /** Sets how the paint combines with what is already drawn. */
    void config(Paint paint);
}

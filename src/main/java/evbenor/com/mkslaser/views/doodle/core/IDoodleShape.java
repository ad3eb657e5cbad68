package evbenor.com.mkslaser.views.doodle.core;

import android.graphics.Paint;

/**
 * The figure a stroke makes (freehand, line, rectangle, circle).
 */
public interface IDoodleShape {
    /** Sets the paint's fill or stroke style. */
    void config(Paint paint);
}

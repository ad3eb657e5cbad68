package evbenor.com.mkslaser.views.doodle.core;

import android.graphics.Paint;

/**
 * The colour an item is drawn with.
 */
public interface IDoodleColor {
    /** Sets the paint's colour. */
    void config(Paint paint);
}

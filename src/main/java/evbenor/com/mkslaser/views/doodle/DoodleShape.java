package evbenor.com.mkslaser.views.doodle;

import android.graphics.Paint;

import evbenor.com.mkslaser.views.doodle.core.IDoodleShape;

/**
 * Stroke figures. A line, rectangle or circle runs from the point where the drag starts to where it
 * ends; a circle is centred on the start point.
 */
public enum DoodleShape implements IDoodleShape {
    HAND_WRITE, LINE, HOLLOW_RECT, FILL_RECT, HOLLOW_CIRCLE, FILL_CIRCLE;

    @Override
    public void config(Paint paint) {
        paint.setStyle(this == FILL_RECT || this == FILL_CIRCLE ? Paint.Style.FILL : Paint.Style.STROKE);
    }
}

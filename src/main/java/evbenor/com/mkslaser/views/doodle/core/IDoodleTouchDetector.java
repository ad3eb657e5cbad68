package evbenor.com.mkslaser.views.doodle.core;

import android.view.MotionEvent;

/**
 * Turns a view's touch events into gestures.
 */
public interface IDoodleTouchDetector {
    boolean onTouchEvent(MotionEvent event);
}

package evbenor.com.mkslaser.views.doodle;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import evbenor.com.mkslaser.views.doodle.core.IDoodleTouchDetector;

/**
 * Turns touch events into the listener's down, scroll, tap, scale and up calls. While a pinch is
 * in progress no scroll or tap is reported.
 */
public class DoodleTouchDetector implements IDoodleTouchDetector {
    private final ItemTouchGestureListener<?> mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    public DoodleTouchDetector(Context context, ItemTouchGestureListener<?> listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, listener);
        // A pause in the middle of a stroke must not end it as a long press.
        mGestureDetector.setIsLongpressEnabled(false);
        mScaleGestureDetector = new ScaleGestureDetector(context, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaleGestureDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mListener.onUpOrCancel(event);
        }
        return true;
    }
}

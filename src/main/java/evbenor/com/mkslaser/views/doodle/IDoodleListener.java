package evbenor.com.mkslaser.views.doodle;

import android.graphics.Bitmap;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;

/**
 * Callbacks of a DoodleView.
 */
public interface IDoodleListener {
    /** The drawing was saved as bitmap; callback must run when the listener is done with it. */
    void onSaved(IDoodle doodle, Bitmap doodleBitmap, Runnable callback);

    /** Sent once, after the view first gets its size. */
    void onReady(IDoodle doodle);
}

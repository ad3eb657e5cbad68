package evbenor.com.mkslaser.views.doodle.core;

import android.graphics.Canvas;

/**
 * Something drawn on a doodle board.
 */
public interface IDoodleItem {
    void draw(Canvas canvas);

    /** Draws what must stay above every item, such as the selection frame. */
    void drawAtTheTop(Canvas canvas);
}

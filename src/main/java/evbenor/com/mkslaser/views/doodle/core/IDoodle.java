package evbenor.com.mkslaser.views.doodle.core;

import android.graphics.Bitmap;

/**
 * A doodle board: the pen, shape, colour and size given here apply to the next stroke; items are
 * kept on a stack with undo and redo.
 */
public interface IDoodle {
    void setPen(IDoodlePen pen);

    IDoodlePen getPen();

    void setShape(IDoodleShape shape);

    IDoodleShape getShape();

    void setColor(IDoodleColor color);

    IDoodleColor getColor();

    void setSize(float size);

    float getSize();

    /** Magnifier scale shown while drawing. */
    void setZoomerScale(float scale);

    /** Whether strokes may run past the board's edges. */
    void setIsDrawableOutside(boolean isDrawableOutside);

    void setDoodleMinScale(float minScale);

    void setDoodleMaxScale(float maxScale);

    void addItem(IDoodleItem item);

    void removeItem(IDoodleItem item);

    /** Takes the top item off; returns false when there was none. */
    boolean undo();

    /** Puts back up to step undone items; returns false when none was pending. */
    boolean redo(int step);

    /** Removes every item and the redo history. */
    void clear();

    void refresh();

    /** The whole drawing over a white background. */
    Bitmap getDoodleBitmap();
}

package evbenor.com.mkslaser.views.doodle.core;

import android.graphics.PointF;

/**
 * An item that can be selected, moved and scaled by touch. Location is the top-left corner of the
 * unrotated item, in board units.
 */
public interface IDoodleSelectableItem extends IDoodleItem {
    void setSelected(boolean selected);

    boolean isSelected();

    /** Whether the board point lies inside the item, allowing for its rotation and scale. */
    boolean contains(float x, float y);

    PointF getLocation();

    void setLocation(float x, float y);

    float getScale();

    void setScale(float scale);

    float getSize();

    void setSize(float size);

    IDoodlePen getPen();

    IDoodleShape getShape();

    void setShape(IDoodleShape shape);

    IDoodleColor getColor();

    void addItemListener(IDoodleItemListener listener);

    void removeItemListener(IDoodleItemListener listener);
}

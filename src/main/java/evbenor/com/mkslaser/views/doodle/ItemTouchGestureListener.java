package evbenor.com.mkslaser.views.doodle;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.List;

import evbenor.com.mkslaser.views.doodle.core.IDoodleSelectableItem;

/**
 * Item gestures shared by the doodle board and the MksDraw canvas, fed by DoodleTouchDetector with
 * events in board units. In edit mode a tap selects the topmost item under the finger (empty space
 * clears the selection), a drag that starts on the selected item moves it, and a pinch scales it
 * when item scaling is on.
 */
public abstract class ItemTouchGestureListener<T extends IDoodleSelectableItem>
        extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    private final Class<T> mItemType;
    private T mSelectedItem;
    private boolean mSupportScaleItem;
    private boolean mMovingItem;

    protected ItemTouchGestureListener(Class<T> itemType) {
        mItemType = itemType;
    }

    /** The items, bottom first. */
    protected abstract List<?> getItems();

    /** Tells the selection listener. */
    protected abstract void onSelectedItem(T item, boolean selected);

    protected abstract void refresh();

    /** Whether touches select and move items rather than draw. */
    protected boolean isEditMode() {
        return true;
    }

    public void setSupportScaleItem(boolean supportScaleItem) {
        mSupportScaleItem = supportScaleItem;
    }

    public T getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Selects item, or nothing for null. The old item is reported deselected before the new one is
     * reported selected; getSelectedItem() already returns the new one in both calls.
     */
    public void setSelectedItem(T item) {
        T old = mSelectedItem;
        if (old == item) {
            return;
        }
        mSelectedItem = item;
        if (old != null) {
            old.setSelected(false);
            onSelectedItem(old, false);
        }
        if (item != null) {
            item.setSelected(true);
            onSelectedItem(item, true);
        }
        refresh();
    }

    /** The topmost item containing the point, or null. */
    protected T findItem(float x, float y) {
        List<?> items = getItems();
        for (int i = items.size() - 1; i >= 0; i--) {
            Object item = items.get(i);
            if (mItemType.isInstance(item) && mItemType.cast(item).contains(x, y)) {
                return mItemType.cast(item);
            }
        }
        return null;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mMovingItem = isEditMode() && mSelectedItem != null && mSelectedItem.contains(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mMovingItem) {
            PointF location = mSelectedItem.getLocation();
            mSelectedItem.setLocation(location.x - distanceX, location.y - distanceY);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (isEditMode()) {
            setSelectedItem(findItem(e.getX(), e.getY()));
        }
        return true;
    }

    /** Called by the detector when the last finger lifts or the gesture is cancelled. */
    public void onUpOrCancel(MotionEvent e) {
        mMovingItem = false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mSupportScaleItem && mSelectedItem != null && isEditMode()) {
            mSelectedItem.setScale(mSelectedItem.getScale() * detector.getScaleFactor());
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}

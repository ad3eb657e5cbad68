/*
 * Turns drags into strokes when the DoodleView is out of edit mode, and hands scrolls to the base
 * class in edit mode, where a drag moves the selected item. A stroke is created lazily, on the
 * first scroll after a down, as a DoodlePath anchored at the down point and added to the board at
 * once. Each later scroll either extends the shared freehand Path or, for other shapes, moves the
 * end point so the figure is rebuilt. onDown and onUpOrCancel clear the current path, so every
 * drag yields a separate item.
 */
package evbenor.com.mkslaser.views.doodle;

import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;
import evbenor.com.mkslaser.views.doodle.core.IDoodleSelectableItem;

/**
 * Touch gestures of a DoodleView. Out of edit mode a drag draws one stroke with the board's pen,
 * shape, size and colour; in edit mode items are selected and moved.
 */
public class DoodleOnTouchGestureListener extends ItemTouchGestureListener<IDoodleSelectableItem> {
    public interface ISelectionListener {
        void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected);

        /** Declared for the callers; not sent by this listener. */
        void onCreateSelectableItem(IDoodle doodle, float x, float y);
    }

    private final DoodleView mDoodle;
    private final ISelectionListener mSelectionListener;
    /**
     * Reused for every freehand stroke and reset when one starts; updatePath copies it into the
     * item, so reuse does not alter earlier strokes.
     */
    private final Path mStroke = new Path();
    private DoodlePath mCurrentPath;
    private float mStartX, mStartY;

    public DoodleOnTouchGestureListener(DoodleView doodle, ISelectionListener listener) {
        super(IDoodleSelectableItem.class);
        mDoodle = doodle;
        mSelectionListener = listener;
    }

    @Override
    protected List<?> getItems() {
        return mDoodle.getAllItem();
    }

    @Override
    protected void onSelectedItem(IDoodleSelectableItem item, boolean selected) {
        mSelectionListener.onSelectedItem(mDoodle, item, selected);
    }

    @Override
    protected void refresh() {
        mDoodle.refresh();
    }

    @Override
    protected boolean isEditMode() {
        return mDoodle.isEditMode();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Kept because the stroke item is made only on the first scroll, so a tap with no movement
        // adds nothing.
        mStartX = e.getX();
        mStartY = e.getY();
        mCurrentPath = null;
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isEditMode()) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        if (mCurrentPath == null) {
            mCurrentPath = new DoodlePath(mDoodle);
            mCurrentPath.setSxy(new PointF(mStartX, mStartY));
            mStroke.reset();
            mStroke.moveTo(mStartX, mStartY);
            mDoodle.addItem(mCurrentPath);
        }
        // The shape is the board's at the moment the item was built, so changing the board shape
        // mid-drag does not affect this stroke.
        if (mCurrentPath.getShape() == DoodleShape.HAND_WRITE) {
            mStroke.lineTo(e2.getX(), e2.getY());
            mCurrentPath.updatePath(mStroke);
        }
        // For a freehand stroke this only stores Dxy, since rebuild returns early; for a line,
        // rectangle or circle it rebuilds the figure from Sxy to this point.
        mCurrentPath.setDxy(new PointF(e2.getX(), e2.getY()));
        return true;
    }

    @Override
    public void onUpOrCancel(MotionEvent e) {
        super.onUpOrCancel(e);
        mCurrentPath = null;
    }
}

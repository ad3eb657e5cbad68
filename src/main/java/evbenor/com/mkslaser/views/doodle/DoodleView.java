/*
 * Keeps the board's items in drawing order together with a redo list, and holds the current pen,
 * shape, colour and size that new strokes copy when they are built. Setting these does not redraw
 * or alter existing items. undo moves the last item to the front of the redo list and redo moves
 * items back from that front, while adding an item clears the redo list. Drawing and export both
 * render the items on a separate transparent layer before compositing, and selection frames are
 * drawn only on screen.
 */
package evbenor.com.mkslaser.views.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;
import evbenor.com.mkslaser.views.doodle.core.IDoodleColor;
import evbenor.com.mkslaser.views.doodle.core.IDoodleItem;
import evbenor.com.mkslaser.views.doodle.core.IDoodlePen;
import evbenor.com.mkslaser.views.doodle.core.IDoodleShape;
import evbenor.com.mkslaser.views.doodle.core.IDoodleTouchDetector;

/**
 * A doodle board in view pixels. Out of edit mode its touch detector draws strokes with the current
 * pen, shape, size and colour; in edit mode it selects and moves items. Items are drawn on a
 * transparent layer, so eraser strokes clear what lies under them. The view does not zoom: the
 * zoomer, scale limits and drawable-outside flag are kept but change nothing.
 */
public class DoodleView extends View implements IDoodle {
    /**
     * Only onReady is called on it in this class.
     */
    private final IDoodleListener mListener;
    private final List<IDoodleItem> mItems = new ArrayList<>();
    /**
     * Index 0 holds the most recently undone item, so redo restores in reverse undo order.
     */
    private final List<IDoodleItem> mRedoItems = new ArrayList<>();
    private IDoodleTouchDetector mDefaultTouchDetector;
    private IDoodlePen mPen = DoodlePen.BRUSH;
    private IDoodleShape mShape = DoodleShape.HAND_WRITE;
    private IDoodleColor mColor = new DoodleColor(Color.BLACK);
    private float mSize = 10;
    private boolean mEditMode;
    private boolean mReady;
    private float mZoomerScale, mMinScale, mMaxScale;
    private boolean mIsDrawableOutside;

    /**
     * Calls no overridable method, so subclasses may rely on their own fields. onReady comes once
     * the view is sized. optimizeDrawing is not used: items are always drawn directly.
     */
    public DoodleView(Context context, boolean optimizeDrawing, IDoodleListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size from an early layout pass does not count, and mReady keeps later resizes
        // from sending onReady again.
        if (!mReady && w > 0 && h > 0) {
            mReady = true;
            mListener.onReady(this);
        }
    }

    public void setDefaultTouchDetector(IDoodleTouchDetector touchDetector) {
        mDefaultTouchDetector = touchDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDefaultTouchDetector != null) {
            return mDefaultTouchDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private void drawItems(Canvas canvas) {
        for (IDoodleItem item : mItems) {
            item.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Eraser strokes use CLEAR, which makes pixels transparent only inside this offscreen
        // layer; compositing it back lets the view's background show through instead of blacking
        // it out.
        int layer = canvas.saveLayer(null, null);
        drawItems(canvas);
        canvas.restoreToCount(layer);
        // Frames are drawn after the layer is restored, so an eraser stroke cannot clear them and
        // they sit above every item.
        for (IDoodleItem item : mItems) {
            item.drawAtTheTop(canvas);
        }
    }

    @Override
    public Bitmap getDoodleBitmap() {
        // createBitmap throws for a zero width or height, which a view has before layout, so each
        // side is at least 1.
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Erased areas are transparent in this layer and therefore come out white once it is drawn
        // on the white bitmap; selection frames are not exported.
        drawItems(new Canvas(layer));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(layer, 0, 0, null);
        return bitmap;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        refresh();
    }

    /** A copy of the items, bottom first. */
    public List<IDoodleItem> getAllItem() {
        // A copy, so the gesture listener can walk it while items are added or removed.
        return new ArrayList<>(mItems);
    }

    @Override
    public void addItem(IDoodleItem item) {
        // Null and duplicate items are ignored, so each item appears at most once.
        if (item == null || mItems.contains(item)) {
            return;
        }
        mItems.add(item);
        // Any new item drops the redo history: after an undo, drawing a stroke makes redo return
        // false.
        mRedoItems.clear();
        refresh();
    }

    @Override
    public void removeItem(IDoodleItem item) {
        // Removal leaves the redo list alone and cannot be undone.
        if (mItems.remove(item)) {
            refresh();
        }
    }

    @Override
    public boolean undo() {
        if (mItems.isEmpty()) {
            return false;
        }
        // For example, items [A, B, C] undone twice leave [A] with redo list [B, C], and redo(1)
        // then restores B.
        mRedoItems.add(0, mItems.remove(mItems.size() - 1));
        refresh();
        return true;
    }

    @Override
    public boolean redo(int step) {
        if (mRedoItems.isEmpty()) {
            return false;
        }
        // Stops after step items or when the list empties; a step of 0 or less restores nothing
        // yet still returns true.
        for (int i = 0; i < step && !mRedoItems.isEmpty(); i++) {
            mItems.add(mRedoItems.remove(0));
        }
        refresh();
        return true;
    }

    @Override
    public void clear() {
        mItems.clear();
        mRedoItems.clear();
        refresh();
    }

    @Override
    public void refresh() {
        // Schedules a redraw rather than drawing now, and may be called off the UI thread.
        postInvalidate();
    }

    @Override
    public void setPen(IDoodlePen pen) {
        // Only strokes created later pick this up, since DoodlePath reads the board's pen in its
        // constructor.
        mPen = pen;
    }

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    @Override
    public void setShape(IDoodleShape shape) {
        mShape = shape;
    }

    @Override
    public IDoodleShape getShape() {
        return mShape;
    }

    @Override
    public void setColor(IDoodleColor color) {
        mColor = color;
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    @Override
    public void setSize(float size) {
        mSize = size;
    }

    @Override
    public float getSize() {
        return mSize;
    }

    @Override
    public void setZoomerScale(float scale) {
        // Stored only; no code in this view reads it.
        mZoomerScale = scale;
    }

    @Override
    public void setIsDrawableOutside(boolean isDrawableOutside) {
        mIsDrawableOutside = isDrawableOutside;
    }

    @Override
    public void setDoodleMinScale(float minScale) {
        mMinScale = minScale;
    }

    @Override
    public void setDoodleMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }
}

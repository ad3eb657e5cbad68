package evbenor.com.mkslaser.views.doodle;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;
import evbenor.com.mkslaser.views.doodle.core.IDoodleColor;
import evbenor.com.mkslaser.views.doodle.core.IDoodleItemListener;
import evbenor.com.mkslaser.views.doodle.core.IDoodlePen;
import evbenor.com.mkslaser.views.doodle.core.IDoodleSelectableItem;
import evbenor.com.mkslaser.views.doodle.core.IDoodleShape;

/**
 * Base of the items of a doodle board and of an MksDrawView. An item draws in local units, origin
 * at its location (the top-left of the unrotated item) and extent getBounds(); it is then scaled
 * and rotated (degrees, clockwise) about its pivot, an absolute board point. Moving the location
 * moves the pivot with it. Changes are told to the item listeners as 2 rotation, 3/4 pivot x/y,
 * 5 size and 7 location.
 */
public abstract class DoodleItemBase implements IDoodleSelectableItem {
    public static final int PROPERTY_ROTATE = 2;
    public static final int PROPERTY_PIVOT_X = 3;
    public static final int PROPERTY_PIVOT_Y = 4;
    public static final int PROPERTY_SIZE = 5;
    public static final int PROPERTY_LOCATION = 7;

    private static final Paint SELECTION_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        SELECTION_PAINT.setStyle(Paint.Style.STROKE);
        SELECTION_PAINT.setStrokeWidth(3);
        SELECTION_PAINT.setColor(0xff2196f3);
        SELECTION_PAINT.setPathEffect(new DashPathEffect(new float[]{12, 6}, 0));
    }

    private final IDoodle mDoodle;
    private final Rect mBounds = new Rect();
    private final List<IDoodleItemListener> mListeners = new ArrayList<>();
    private float mX, mY, mPivotX, mPivotY, mRotate, mSize;
    private float mScale = 1;
    private IDoodleColor mColor;
    private IDoodlePen mPen;
    private IDoodleShape mShape;
    private boolean mSelected;

    /**
     * doodle is the board refreshed on changes, or null for an item that refreshes its own view.
     * Location and pivot start at (x, y). Subclass fields are not set yet, so nothing is measured.
     */
    protected DoodleItemBase(IDoodle doodle, float rotate, float x, float y) {
        mDoodle = doodle;
        mRotate = rotate;
        mX = mPivotX = x;
        mY = mPivotY = y;
    }

    /** Fills rect with the local, unscaled bounds. */
    protected abstract void resetBounds(Rect rect);

    /** Draws the content in local units. */
    protected abstract void doDraw(Canvas canvas);

    /** Whether drawing is cut to the bounds. */
    protected boolean isClipToBounds() {
        return false;
    }

    public Rect getBounds() {
        return mBounds;
    }

    /** Measures the bounds again and redraws. */
    public void refresh() {
        resetBounds(mBounds);
        if (mDoodle != null) {
            mDoodle.refresh();
        }
    }

    protected void notifyPropertyChanged(int property) {
        refresh();
        for (IDoodleItemListener listener : new ArrayList<>(mListeners)) {
            listener.onPropertyChanged(property);
        }
    }

    /** Puts the pivot at the centre of the unrotated bounds. */
    protected void centrePivot() {
        resetBounds(mBounds);
        setPivotX(mX + mBounds.exactCenterX());
        setPivotY(mY + mBounds.exactCenterY());
    }

    @Override
    public PointF getLocation() {
        return new PointF(mX, mY);
    }

    @Override
    public void setLocation(float x, float y) {
        mPivotX += x - mX;
        mPivotY += y - mY;
        mX = x;
        mY = y;
        notifyPropertyChanged(PROPERTY_LOCATION);
    }

    public float getPivotX() {
        return mPivotX;
    }

    public void setPivotX(float pivotX) {
        mPivotX = pivotX;
        notifyPropertyChanged(PROPERTY_PIVOT_X);
    }

    public float getPivotY() {
        return mPivotY;
    }

    public void setPivotY(float pivotY) {
        mPivotY = pivotY;
        notifyPropertyChanged(PROPERTY_PIVOT_Y);
    }

    public float getItemRotate() {
        return mRotate;
    }

    public void setItemRotate(float itemRotate) {
        mRotate = itemRotate;
        notifyPropertyChanged(PROPERTY_ROTATE);
    }

    @Override
    public float getSize() {
        return mSize;
    }

    @Override
    public void setSize(float size) {
        mSize = size;
        notifyPropertyChanged(PROPERTY_SIZE);
    }

    @Override
    public float getScale() {
        return mScale;
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
        refresh();
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    public void setColor(IDoodleColor color) {
        mColor = color;
        refresh();
    }

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    public void setPen(IDoodlePen pen) {
        mPen = pen;
        refresh();
    }

    @Override
    public IDoodleShape getShape() {
        return mShape;
    }

    @Override
    public void setShape(IDoodleShape shape) {
        mShape = shape;
        refresh();
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        refresh();
    }

    @Override
    public void addItemListener(IDoodleItemListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeItemListener(IDoodleItemListener listener) {
        mListeners.remove(listener);
    }

    /** Local units to board units. */
    private Matrix getMatrix() {
        Matrix matrix = new Matrix();
        float px = mPivotX - mX;
        float py = mPivotY - mY;
        matrix.setScale(mScale, mScale, px, py);
        matrix.postRotate(mRotate, px, py);
        matrix.postTranslate(mX, mY);
        return matrix;
    }

    @Override
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!getMatrix().invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= mBounds.left && point[0] <= mBounds.right
                && point[1] >= mBounds.top && point[1] <= mBounds.bottom;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(getMatrix());
        if (isClipToBounds()) {
            canvas.clipRect(mBounds);
        }
        doDraw(canvas);
        canvas.restore();
    }

    /** Draws the selection frame around a selected item. */
    @Override
    public void drawAtTheTop(Canvas canvas) {
        if (!mSelected) {
            return;
        }
        canvas.save();
        canvas.concat(getMatrix());
        canvas.drawRect(mBounds, SELECTION_PAINT);
        canvas.restore();
    }
}

package evbenor.com.mkslaser.views.mksdraw;

import evbenor.com.mkslaser.views.doodle.DoodleItemBase;

/**
 * An item of an MksDrawView, in canvas units. Besides DrawItem it has a width and height (a
 * picture's drawn size) and a width/height lock read by the size panel, on by default. Bounds are
 * measured again on every change.
 */
public abstract class MksDrawItem extends DoodleItemBase implements DrawItem {
    private MksDrawView mMksDrawView;
    private boolean mNeedClipOutside;
    private float mWidth, mHeight;
    private boolean mLockWH = true;

    public MksDrawItem(MksDrawView mksDrawView, float rotate, float x, float y) {
        super(null, rotate, x, y);
        mMksDrawView = mksDrawView;
    }

    @Override
    public void setMksDrawView(MksDrawView mksDrawView) {
        mMksDrawView = mksDrawView;
    }

    @Override
    public MksDrawView getMksDrawView() {
        return mMksDrawView;
    }

    /** Whether drawing is cut to the item's bounds. */
    @Override
    public boolean isNeedClipOutside() {
        return mNeedClipOutside;
    }

    @Override
    public void setNeedClipOutside(boolean needClipOutside) {
        mNeedClipOutside = needClipOutside;
        refresh();
    }

    @Override
    protected boolean isClipToBounds() {
        return mNeedClipOutside;
    }

    /** Hook for subclasses; the view does not call it. */
    @Override
    public void onAdd() {
    }

    /** Hook for subclasses, called when the view drops the item. */
    @Override
    public void onRemove() {
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void refresh() {
        super.refresh();
        if (mMksDrawView != null) {
            mMksDrawView.refresh();
        }
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setWidthHeight(float width, float height) {
        mWidth = width;
        mHeight = height;
        notifyPropertyChanged(PROPERTY_SIZE);
    }

    public boolean getLockWH() {
        return mLockWH;
    }

    public void setLockWH(boolean lockWH) {
        mLockWH = lockWH;
    }
}

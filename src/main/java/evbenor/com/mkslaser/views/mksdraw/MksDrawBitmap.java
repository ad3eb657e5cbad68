/*
 * A drawable picture item built on MksDrawRotatableItemBase. It holds a displayed bitmap and a
 * source bitmap, both set to the given bitmap at construction. Its width is the size, and its
 * height keeps the bitmap's aspect ratio. resetBounds fills the item bounds and the source and
 * destination rects; doDraw scales the whole displayed bitmap into that destination rect. Mode,
 * text, filter, brightness and contrast are kept with getters and setters.
 */
package evbenor.com.mkslaser.views.mksdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

public class MksDrawBitmap extends MksDrawRotatableItemBase {

    private Bitmap mBitmap;
    private Bitmap mSrcBitmap;
    private String  mText;
    private Rect mRect = new Rect();
    private   Rect mSrcRect = new Rect();
    private   Rect mDstRect = new Rect();
    private ModeBitmap mModeBitmap = ModeBitmap.NORMAL;
private BitmapFilter mBitmapFilter = BitmapFilter.ORIGINALFILTER;
private int mBrightness = 100;
private int mContrast = 80;
    public enum ModeBitmap{
        NORMAL,LINECODE,QRCODE
    }
    public enum BitmapFilter{
        ORIGINALFILTER,GRAYFILTER,BLACKFILTER,GAUSSBLURFILTER,DITHERFILTER
    }
    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public ModeBitmap getmModeBitmap() {
        return mModeBitmap;
    }

    public MksDrawBitmap(MksDrawView view, Bitmap bitmap, float size, float x, float y, ModeBitmap modeBitmap ) {
        super(view,0, x, y);
        setPivotX(x);
        setPivotY(y);
        mBitmap = bitmap;
        mSrcBitmap = bitmap;
        setSize(size);
        float with = size;
        // The height keeps the aspect ratio: a 200x100 bitmap at size 50 gives a height of 100 *
        // 50 / 200 = 25.
        float height = mBitmap.getHeight() * with / mBitmap.getWidth();
        setWidthHeight(with, height);
        setLocation(x, y);
        this.mModeBitmap = modeBitmap;
    }

    /**
     * Swaps only the displayed bitmap. It recomputes the height from the new bitmap's aspect ratio
     * at the current width, then re-centres the pivot on the unrotated bounds.
     */
    public void setBitmap(Bitmap bitmap) {
         mBitmap = bitmap;
        float with = getSize();
        float height = mBitmap.getHeight() * with / mBitmap.getWidth();
        setWidthHeight(with, height);
        resetBounds(mRect);
        //摆正显示
        setPivotX(getLocation().x+ mRect.width()/2);
        setPivotY(getLocation().y+ mRect.height()/2);//以未旋转的尺寸计算中心点
        resetBoundsScaled(getBounds());
        refresh();
    }
    /**
     * Sizes the item from the source bitmap's aspect ratio, while resetBounds still takes its
     * source rect from the displayed bitmap.
     */
    public void setSrcBitmap(Bitmap bitmap) {
        mSrcBitmap = bitmap;
        float with = getSize();
        float height = mSrcBitmap.getHeight() * with / mSrcBitmap.getWidth();
        setWidthHeight(with, height);
        resetBounds(mRect);
        //摆正显示
        setPivotX(getLocation().x+ mRect.width()/2);
        setPivotY(getLocation().y+ mRect.height()/2);//以未旋转的尺寸计算中心点
        resetBoundsScaled(getBounds());
        refresh();
    }

    @Override
    public float getSize() {
        // A picture's size is its width, so setBitmap and setSrcBitmap keep the width set on it.
        return getWidth();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getSrcBitmap() {
        return mSrcBitmap;
    }

    public void setBitmapFilter(BitmapFilter modeFilter) {
        this.mBitmapFilter = modeFilter;
    }

    /**
     * Returns the enum position, for example 1 for GRAYFILTER.
     */
    public int getBitmapFilter() {
        return mBitmapFilter.ordinal();
    }

    public void setBrightness(int brightness) {
         mBrightness = brightness;
    }

    public void setContrast(int contrast) {
        mContrast = contrast;
    }
    public int getBrightness() {
        return mBrightness;
    }

    public int getContrast() {
        return mContrast;
    }

    @Override
    public void resetBounds(Rect recyclerRect) {
        // With no displayed bitmap, the passed rect and both drawing rects keep their previous
        // values.
        if (mBitmap == null) {
            return;
        }
        getSize();
        // The float width and height are truncated to whole pixels, so 50.9 becomes 50.
        int scaleWidth = (int) (getWidth());
        int scaleHeight =  (int) (getHeight());
        recyclerRect.set(0, 0, scaleWidth, scaleHeight);
        // The source rect spans the whole bitmap, so the full image is drawn and scaled to fit the
        // destination.
        mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // The destination starts at 0,0, so the bitmap is placed relative to the canvas's origin
        // at the time doDraw runs.
        mDstRect.set(0, 0, (int) (getWidth()), (int) (getHeight()));
    }

    @Override
    public void doDraw(Canvas canvas) {
        Log.d("drawBitmap", "doDraw: mDstRect="+mDstRect+",getSize()="+getSize()+",getWidth()="+getWidth()+",getHeight()="+getHeight());
        // A null Paint draws with default settings. If resetBounds has not yet filled mDstRect,
        // the rect is empty and nothing is drawn.
        canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, null);
    }


}

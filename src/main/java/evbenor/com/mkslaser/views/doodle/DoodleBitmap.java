/*
 * Holds a bitmap item on the doodle canvas. The constructor stores the mode and bitmap, sets the
 * BITMAP pen and the size, then centres the pivot. resetBounds sizes the item's box from that size
 * and the bitmap's ratio, and doDraw stretches the bitmap into the box.
 */
package evbenor.com.mkslaser.views.doodle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;

/**
 * A picture item: size is its width, the height follows the bitmap's aspect ratio. Pen BITMAP. A
 * bar or QR code keeps the text it encodes.
 */
public class DoodleBitmap extends DoodleItemBase {
    public enum ModeBitmap {
        NORMAL, LINECODE, QRCODE
    }

    private final ModeBitmap mModeBitmap;
    private Bitmap mBitmap;
    private String mText;

    public DoodleBitmap(IDoodle doodle, Bitmap bitmap, float size, float x, float y, ModeBitmap modeBitmap) {
        super(doodle, 0, x, y);
        mModeBitmap = modeBitmap;
        mBitmap = bitmap;
        setPen(DoodlePen.BITMAP);
        setSize(size);
        centrePivot();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        centrePivot();
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public ModeBitmap getmModeBitmap() {
        return mModeBitmap;
    }

    @Override
    protected void resetBounds(Rect rect) {
        if (mBitmap != null) {
            // Example: size 200 with a 400×300 bitmap gives a height of 200·300/400 = 150, so the
            // bounds are (0, 0, 200, 150). With no bitmap, the rect is left as passed.
            rect.set(0, 0, (int) getSize(), (int) (getSize() * mBitmap.getHeight() / mBitmap.getWidth()));
        }
    }

    @Override
    protected void doDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, null, getBounds(), null);
    }
}

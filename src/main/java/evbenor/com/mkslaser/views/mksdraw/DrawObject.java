/*
 * A plain record whose public fields hold one drawn item's saved state: type, bitmap paths, text
 * and font settings, mirroring, size, location, pivot and rotation. DrawStorage stores lists of
 * these through Gson, and deleteObjectById finds entries by id.
 */
package evbenor.com.mkslaser.views.mksdraw;

public class DrawObject {
    public String id;
    
    public int mDrawObjectType;
    public String mSrcBitmapPath;
    public String mBitmapPath;
    public String mText;
    public boolean mIsMirrorHorizontal;
    public boolean mIsMirrorVertical;
    public float mSize;
    public  float mHeight;
    public float mWidth;
    public float mScale;
    public int mFontFamily;
    public boolean mIsItalic ;
    public int mHorizontalAlign;
    public int mTypefaceItalic;
    public int mTextStyleType;
    public float mLocationX;
    public float mItemRotate;
    public float mLocationY;
    public float mPivotX;
    public float mPivotY;
    public boolean mLockWH ;

}

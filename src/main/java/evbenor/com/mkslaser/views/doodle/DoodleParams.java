package evbenor.com.mkslaser.views.doodle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings for a doodle screen. The defaults are the values in use.
 */
public class DoodleParams implements Parcelable {
    public boolean mOptimizeDrawing = true;
    /** Magnifier scale while drawing. */
    public float mZoomerScale = 2.5f;
    /** Whether a pinch scales the selected item. Off, as a pinch already zooms the canvas. */
    public boolean mSupportScaleItem = false;
    /** Where onSaved writes the image; null for the default folder. */
    public String mSavePath;
    public boolean mSavePathIsDir;
    public boolean mIsDrawableOutside = false;
    public float mMinScale = 0.25f;
    public float mMaxScale = 5f;

    public DoodleParams() {
    }

    protected DoodleParams(Parcel in) {
        mOptimizeDrawing = in.readInt() != 0;
        mZoomerScale = in.readFloat();
        mSupportScaleItem = in.readInt() != 0;
        mSavePath = in.readString();
        mSavePathIsDir = in.readInt() != 0;
        mIsDrawableOutside = in.readInt() != 0;
        mMinScale = in.readFloat();
        mMaxScale = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOptimizeDrawing ? 1 : 0);
        dest.writeFloat(mZoomerScale);
        dest.writeInt(mSupportScaleItem ? 1 : 0);
        dest.writeString(mSavePath);
        dest.writeInt(mSavePathIsDir ? 1 : 0);
        dest.writeInt(mIsDrawableOutside ? 1 : 0);
        dest.writeFloat(mMinScale);
        dest.writeFloat(mMaxScale);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DoodleParams> CREATOR = new Creator<DoodleParams>() {
        @Override
        public DoodleParams createFromParcel(Parcel in) {
            return new DoodleParams(in);
        }

        @Override
        public DoodleParams[] newArray(int size) {
            return new DoodleParams[size];
        }
    };
}

package evbenor.com.mkslaser.views.CropView.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import evbenor.com.mkslaser.views.CropView.callback.BitmapCropCallback;

/**
 * The image under the crop frame: pan, pinch and rotate it (the library's gestures), then
 * cropImage cuts out what the frame shows, at the source's resolution, masked to a shape.
 */
public class GestureCropImageView extends com.yalantis.ucrop.view.GestureCropImageView {

    /** The crop frame in the image's content coordinates (inside the padding). */
    private final RectF mFrame = new RectF();

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, com.yalantis.ucrop.R.styleable.ucrop_UCropView);
        processStyledAttributes(a);
        a.recycle();
    }

    /** Drops the image, its transform and the frame's aspect ratio, ready for a new image. */
    public void reset() {
        cancelAllAnimations();
        setImageDrawable(null);
        setTargetAspectRatio(SOURCE_IMAGE_ASPECT_RATIO);
        mBitmapLaidOut = false;
        mFrame.setEmpty();
    }

    /**
     * Shows the bitmap. Once laid out it fills the frame, which takes the image's aspect ratio
     * after reset(), and the listener gets onLoadComplete.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmapDecoded = true;
        mBitmapLaidOut = false;
        super.setImageBitmap(bitmap);
        requestLayout();
    }

    /** Where a file result would go; cropImage hands its result back in memory, so it is not kept. */
    public void setImageOutputPath(String imageOutputPath) {
    }

    @Override
    public void setCropRect(RectF cropRect) {
        mFrame.set(cropRect.left - getPaddingLeft(), cropRect.top - getPaddingTop(),
                cropRect.right - getPaddingLeft(), cropRect.bottom - getPaddingTop());
        super.setCropRect(cropRect);
    }

    /**
     * Crops src, the bitmap shown here (or the same picture at another size), to what the frame
     * shows: one output pixel per source pixel, axes along the frame. Pixels outside the shape,
     * or outside the image, are transparent. The result goes to onBitmapCropped(Bitmap) before
     * this returns; with no image or frame, to onCropFailure.
     */
    public void cropImage(Bitmap src, OverlayView.OverlayType type, BitmapCropCallback callback) {
        Drawable drawable = getDrawable();
        if (src == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || mFrame.isEmpty()) {
            callback.onCropFailure(new IllegalStateException("No image or crop frame"));
            return;
        }
        // Source pixels per drawable pixel, and view pixels per source pixel, from the matrix the
        // image is drawn with.
        Matrix imageMatrix = getImageMatrix();
        float toSrc = src.getWidth() / (float) drawable.getIntrinsicWidth();
        float scale = getMatrixScale(imageMatrix) / toSrc;
        int w = Math.round(mFrame.width() / scale);
        int h = Math.round(mFrame.height() / scale);
        if (w <= 0 || h <= 0) {
            callback.onCropFailure(new IllegalStateException("Crop frame too small"));
            return;
        }
        float stepX = mFrame.width() / w;
        float stepY = mFrame.height() / h;

        // View to source coordinates: the inverse image matrix, then toSrc.
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        inverse.postScale(toSrc, toSrc);
        float[] m = new float[9];
        inverse.getValues(m);

        // Read only the part of src under the frame.
        float[] corners = {mFrame.left, mFrame.top, mFrame.right, mFrame.top,
                mFrame.right, mFrame.bottom, mFrame.left, mFrame.bottom};
        inverse.mapPoints(corners);
        int left = src.getWidth(), top = src.getHeight(), right = 0, bottom = 0;
        for (int i = 0; i < corners.length; i += 2) {
            left = Math.min(left, (int) Math.floor(corners[i]));
            right = Math.max(right, (int) Math.ceil(corners[i]));
            top = Math.min(top, (int) Math.floor(corners[i + 1]));
            bottom = Math.max(bottom, (int) Math.ceil(corners[i + 1]));
        }
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.min(right, src.getWidth());
        bottom = Math.min(bottom, src.getHeight());
        int[] region = new int[0];
        int regionW = right - left;
        if (regionW > 0 && bottom > top) {
            region = new int[regionW * (bottom - top)];
            src.getPixels(region, 0, regionW, left, top, regionW, bottom - top);
        }

        float[] shape = OverlayView.getShapePoints(type);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            float[] xs = OverlayView.getCrossings(shape, (y + 0.5f) / h);
            float vy = mFrame.top + (y + 0.5f) * stepY;
            for (int k = 0; k + 1 < xs.length; k += 2) {
                int from = Math.max(0, (int) Math.ceil(xs[k] * w - 0.5f));
                int to = Math.min(w, (int) Math.ceil(xs[k + 1] * w - 0.5f));
                for (int x = from; x < to; x++) {
                    float vx = mFrame.left + (x + 0.5f) * stepX;
                    int sx = (int) Math.floor(m[Matrix.MSCALE_X] * vx + m[Matrix.MSKEW_X] * vy + m[Matrix.MTRANS_X]);
                    int sy = (int) Math.floor(m[Matrix.MSKEW_Y] * vx + m[Matrix.MSCALE_Y] * vy + m[Matrix.MTRANS_Y]);
                    if (sx >= left && sx < right && sy >= top && sy < bottom) {
                        out[y * w + x] = region[(sy - top) * regionW + sx - left];
                    }
                }
            }
        }
        callback.onBitmapCropped(Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888));
    }
}

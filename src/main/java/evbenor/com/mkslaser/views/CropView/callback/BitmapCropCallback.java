package evbenor.com.mkslaser.views.CropView.callback;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Result of GestureCropImageView.cropImage, delivered on the calling (main) thread before
 * cropImage returns.
 */
public interface BitmapCropCallback {

    /** The crop as a bitmap; outside the shape it is transparent. */
    void onBitmapCropped(Bitmap bitmap);

    /** The crop as a file, placed at offsetX, offsetY in the source image. */
    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);
}

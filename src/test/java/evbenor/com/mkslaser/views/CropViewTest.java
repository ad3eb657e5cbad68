/*
 * Robolectric test that lays out a UCropView with a square frame over a 200 x 100 bitmap, red on
 * the left and blue on the right, then crops it once for each OverlayView shape. Every crop must
 * be 100 x 100 and switch from red to blue at its centre. Only the Rectangle shape keeps the
 * corner pixel; the other shapes leave it transparent.
 */
package evbenor.com.mkslaser.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evbenor.com.mkslaser.views.CropView.callback.BitmapCropCallback;
import evbenor.com.mkslaser.views.CropView.view.GestureCropImageView;
import evbenor.com.mkslaser.views.CropView.view.OverlayView;
import evbenor.com.mkslaser.views.CropView.view.UCropView;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {
    /**
     * Set by onBitmapCropped. The assertions read it right after cropImage, so the callback has to
     * run before cropImage returns.
     */
    private Bitmap result;

    @Test
    public void cropsTheFrameToEachShape() {
        UCropView view = new UCropView(RuntimeEnvironment.getApplication(), null);
        GestureCropImageView image = view.getCropImageView();
        // 200 x 100 source, red left half, blue right half.
        int[] pixels = new int[200 * 100];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 200 < 100 ? Color.RED : Color.BLUE;
        }
        Bitmap src = Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888);
        image.reset();
        image.setImageBitmap(src);
        // A square frame on a 200 x 200 view: the image is shown at 2x, the frame covers its
        // middle 100 x 100 source pixels (x 50..149).
        image.setTargetAspectRatio(1f);
        // Twice the left padding is added, so the area inside the padding is 200 x 200 on each
        // axis.
        int size = 200 + 2 * image.getPaddingLeft();
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);

        for (OverlayView.OverlayType type : OverlayView.OverlayType.values()) {
            view.getOverlayView().setOverlayType(type);
            // Cleared for each shape so that a result left over from the previous shape cannot
            // pass the checks.
            result = null;
            image.cropImage(src, view.getOverlayView().getOverlayType(), new BitmapCropCallback() {
                @Override
                public void onBitmapCropped(Bitmap bitmap) {
                    result = bitmap;
                }

                @Override
                public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                }

                @Override
                public void onCropFailure(Throwable t) {
                    // Turns a crop failure into a test failure that carries its cause.
                    throw new AssertionError(t);
                }
            });
            assertEquals(type.name(), 100, result.getWidth());
            assertEquals(type.name(), 100, result.getHeight());
            // The crop starts at source x 50, so crop x 45 is source 95 (red) and crop x 55 is
            // source 105 (blue).
            assertEquals(type.name(), Color.RED, result.getPixel(45, 55));
            assertEquals(type.name(), Color.BLUE, result.getPixel(55, 55));
            int corner = type == OverlayView.OverlayType.Rectangle ? Color.RED : Color.TRANSPARENT;
            assertEquals(type.name(), corner, result.getPixel(1, 1));
        }
    }
}

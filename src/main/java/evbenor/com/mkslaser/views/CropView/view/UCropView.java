package evbenor.com.mkslaser.views.CropView.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yalantis.ucrop.callback.CropBoundsChangeListener;
import com.yalantis.ucrop.callback.OverlayViewChangeListener;

/**
 * Crop container: the image the user pans, pinches and rotates, with the crop frame over it. A
 * new image sets the frame to the image's aspect ratio; a frame the user resizes is applied to
 * the image, which is kept covering it.
 */
public class UCropView extends FrameLayout {
    private final GestureCropImageView mGestureCropImageView;
    private final OverlayView mViewOverlay;

    public UCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = getResources().getDimensionPixelSize(com.yalantis.ucrop.R.dimen.ucrop_padding_crop_frame);
        mGestureCropImageView = new GestureCropImageView(context, null);
        mGestureCropImageView.setPadding(padding, padding, padding, padding);
        mViewOverlay = new OverlayView(context, null);
        mViewOverlay.setPadding(padding, padding, padding, padding);
        addView(mGestureCropImageView);
        addView(mViewOverlay);

        mGestureCropImageView.setCropBoundsChangeListener(new CropBoundsChangeListener() {
            @Override
            public void onCropAspectRatioChanged(float cropRatio) {
                mViewOverlay.setTargetAspectRatio(cropRatio);
            }
        });
        mViewOverlay.setOverlayViewChangeListener(new OverlayViewChangeListener() {
            @Override
            public void onCropRectUpdated(RectF cropRect) {
                mGestureCropImageView.setCropRect(cropRect);
            }
        });
    }

    public GestureCropImageView getCropImageView() {
        return mGestureCropImageView;
    }

    public OverlayView getOverlayView() {
        return mViewOverlay;
    }
}

package evbenor.com.mkslaser.views.CropView.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's image view that holds the image matrix. It is named here for its nested
 * TransformImageListener (load, scale and rotate events), which GestureCropImageView reports to.
 */
public class TransformImageView extends com.yalantis.ucrop.view.TransformImageView {

    public TransformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Builds the default wheel row in code: a horizontal, centred layout holding an image view and a
 * 16sp text view, at least 40dp high.
 */
package evbenor.com.mkslaser.views.wheelview.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Default wheel row: an optional image and a centred text, 40dp high.
 */
public class WheelItem extends LinearLayout {
    private ImageView mImage;
    private TextView mText;

    public WheelItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 40dp turned into pixels with the screen density, e.g. 100 px at density 2.5.
        setMinimumHeight((int) (40 * getResources().getDisplayMetrics().density));
        mImage = new ImageView(context);
        // Gone takes no space, so text-only rows centre the text alone; only setImage shows the
        // image.
        mImage.setVisibility(View.GONE);
        addView(mImage);
        mText = new TextView(context);
        mText.setTextSize(16);
        addView(mText);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setImage(int resId) {
        mImage.setImageResource(resId);
        mImage.setVisibility(View.VISIBLE);
    }
}

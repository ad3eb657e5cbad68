/*
 * A LinearLayout compound control that shows an icon, a title, a SeekBar with min and max labels,
 * and an optional value label, all configured from XML attributes. The constructor reads the title
 * and image from the HomeItem styleable, and the max, min and showValue settings from SeekbarItem.
 * init then inflates seekbar_item, fills its views and adds it as a child. The value label follows
 * the bar as "N%". An OnSeekBarViewChangeListener is told the progress when a drag starts (state
 * 1) and when it ends (state 0). Moves in between only update the label.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class SeekbarItem extends LinearLayout {
    private String title;
    private Drawable image_normal;
    private Context contexts;
    private View rootView;

    private TextView textView, maxTextView, minTextView, valueView;

    private ImageView imageView;
    private SeekBar seekBar;
    private int maxProgress;
    private int minProgress;
    private int seekBarProgress;
    private boolean showValue;

    public SeekbarItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        contexts = context;
        // Two styleables are read in turn, and each TypedArray is recycled before the next one is
        // obtained.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.HomeItem);
        title = typedArray.getString(R.styleable.HomeItem_item_a_title);
        image_normal = typedArray.getDrawable(R.styleable.HomeItem_item_d_image);
        typedArray.recycle();
        typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SeekbarItem);
        // Defaults when an attribute is absent: max 255, min 0, and the value label hidden.
        maxProgress = typedArray.getInt(R.styleable.SeekbarItem_seekbar_max, 255);
        minProgress = typedArray.getInt(R.styleable.SeekbarItem_seekbar_min, 0);
        showValue = typedArray.getBoolean(R.styleable.SeekbarItem_seekbar_showValue, false);
        typedArray.recycle();

        init();

    }

    private void init() {
        // Inflated without attaching, then added by hand below, so rootView stays the inflated
        // view.
        rootView = LayoutInflater.from(contexts).inflate(R.layout.seekbar_item, this, false);

        imageView = (ImageView) rootView.findViewById(R.id.seekBar_image);
        textView = (TextView) rootView.findViewById(R.id.seekBar_title);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar_bar);
        minTextView = (TextView) rootView.findViewById(R.id.seekBar_min);
        maxTextView = (TextView) rootView.findViewById(R.id.seekBar_max);
        valueView = (TextView) rootView.findViewById(R.id.seekBar_value);

        //给ui赋上默认的值
        imageView.setImageDrawable(image_normal);
        textView.setText(title);
        if(showValue){
            valueView.setVisibility(VISIBLE);
        }else{
            valueView.setVisibility(GONE);
        }
        // Progress is set to 0 before the max, so the bar always starts at 0. minProgress is not
        // given to the SeekBar, so the bar's range is 0 to maxProgress.
        seekBar.setProgress(0);
        seekBar.setMax(maxProgress);
        // The raw numbers get a percent sign: a max of 255 shows as "255%", not as a scaled value.
        minTextView.setText(minProgress + "%");
        maxTextView.setText(maxProgress + "%");
        valueView.setText(getSeekBarProgress() + "%");

        //将自定义的视图关联到最外层的容器
        this.addView(rootView);

        seekBar.setOnSeekBarChangeListener(new SeekBarViewChangeListener());
    }

    public int getSeekBarProgress() {
        return seekBar.getProgress();
    }

    /**
     * SeekBar clamps the value, so with a max of 255, a call with 300 shows "255%". A change also
     * fires onProgressChanged, and the label is set again here for the case where the progress did
     * not change.
     */
    public void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
        valueView.setText(getSeekBarProgress() + "%");
    }

    public interface OnSeekBarViewChangeListener {
        void ChangeItem(int change_state, int progress);
    }

    public void setOnSeekBarViewChangeListener(OnSeekBarViewChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Null until set; drags then only update the label.
     */
    private OnSeekBarViewChangeListener listener;

    class SeekBarViewChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            valueView.setText(getSeekBarProgress() + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                // Reports the value at the moment the touch begins, before any movement.
                listener.ChangeItem(1, getSeekBarProgress());
                valueView.setText(getSeekBarProgress() + "%");
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                // Reports the final value when the finger lifts. This is the only report of where
                // the drag ended.
                listener.ChangeItem(0, getSeekBarProgress());
                valueView.setText(getSeekBarProgress() + "%");
            }
        }
    }

}

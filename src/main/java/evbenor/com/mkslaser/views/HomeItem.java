package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * 主页图标组合控件
 */

public class HomeItem extends LinearLayout {
    private View rootView;
    private ImageView imageView;
    private Drawable image_normal;
    private Drawable image_press;
    private String title;
    private TextView textView;
    private Context contexts;
    public HomeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.contexts=context;
        // Missing attributes give null.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
        title = typedArray.getString(R.styleable.HomeItem_item_a_title);
        image_normal = typedArray.getDrawable(R.styleable.HomeItem_item_d_image);
        image_press = typedArray.getDrawable(R.styleable.HomeItem_item_e_image_press);
        typedArray.recycle();
        init();
    }

    private void init() {
        // Inflated without a parent, so the layout's root parameters are dropped and it is added
        // with LinearLayout defaults.
        rootView = LayoutInflater.from(contexts).inflate(R.layout.home_item, null);
        imageView = rootView.findViewById(R.id.home_item_image);
        textView = rootView.findViewById(R.id.home_item_textview);
        imageView.setImageDrawable(image_normal);
        imageView.setAdjustViewBounds(Boolean.TRUE);
        textView.setText(title);
        textView.setTextColor(getResources().getColor(R.color.black));
        this.addView(rootView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, and up or cancel, change the look; other actions keep the current state.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                imageView.setImageDrawable(image_press);
                imageView.setAdjustViewBounds(Boolean.TRUE);
                rootView.setBackground(getResources().getDrawable(R.drawable.corner_bg));
                textView.setTextColor(getResources().getColor(R.color.white));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                imageView.setImageDrawable(image_normal);
                imageView.setAdjustViewBounds(Boolean.TRUE);
                rootView.setBackground(getResources().getDrawable(R.drawable.stroke_green_10));
                textView.setTextColor(getResources().getColor(R.color.black));
                break;
        }
        // If this returns false on down, later events never arrive. The item must be clickable so
        // that the up branch restores the normal look.
        return super.onTouchEvent(event);
    }
}

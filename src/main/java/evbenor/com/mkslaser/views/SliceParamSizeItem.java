/*
 * Inflates slice_param_size_item into this layout and fills its icon, title and unit from the
 * HomeItem attributes. It then keeps the width and height fields for the getters and setters.
 * Callers get the text exactly as typed and must do any parsing themselves.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * Labeled width and height fields. The HomeItem attributes give the title, the unit
 * and the icon; the fields take digits only, and the getters return the raw text, which may
 * be empty.
 */
public class SliceParamSizeItem extends LinearLayout {
    private EditText widthText;
    private EditText heightText;

    public SliceParamSizeItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Read before inflation and recycled only after the three views are filled. An attribute
        // missing from the XML leaves its view blank.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.HomeItem);
        // Inflated with attachToRoot false and then added explicitly, so the inflated row becomes
        // this LinearLayout's only child.
        View rootView = LayoutInflater.from(context).inflate(R.layout.slice_param_size_item, this, false);
        ((ImageView) rootView.findViewById(R.id.param_image)).setImageDrawable(typedArray.getDrawable(R.styleable.HomeItem_item_d_image));
        ((TextView) rootView.findViewById(R.id.param_title)).setText(typedArray.getString(R.styleable.HomeItem_item_a_title));
        ((TextView) rootView.findViewById(R.id.param_unit)).setText(typedArray.getString(R.styleable.HomeItem_item_c_unit));
        typedArray.recycle();
        widthText = rootView.findViewById(R.id.param_width);
        heightText = rootView.findViewById(R.id.param_height);
        this.addView(rootView);
    }

    public String getWidthValue() {
        return widthText.getText().toString();
    }

    public void setWidthValue(String val) {
        widthText.setText(val);
    }

    public String getHeightValue() {
        return heightText.getText().toString();
    }

    public void setHeightValue(String val) {
        heightText.setText(val);
    }
}

/*
 * A LinearLayout compound control for one labelled text field. Its icon, title, unit and type code
 * come from HomeItem attributes, and the type code picks the rule that filters input. Type "0"
 * switches the field to plain text and strips every character except ASCII letters and digits.
 * Type "1" drops a trailing non-digit and limits the value to 0 through 8000; type "2" applies the
 * same rule with 0 through 1000. The rules run in afterTextChanged and edit the Editable in place.
 * Each edit triggers the watcher again, so the text is filtered repeatedly until no rule changes
 * it. getValue and setValue read and write the raw text.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class SliceParamItem extends LinearLayout {
    private String title;
    private Drawable image;
    private Context contexts;
    private View rootView;
    private TextView textView;
    private TextView unittextView;
    private EditText editText;
    private ImageView imageView;
    private String unit;
    /**
     * A string code ("0", "1" or "2") rather than a number. The item_b_type attribute must be set,
     * because init calls equals on it and a null value throws.
     */
    private String type;

    public SliceParamItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        contexts = context;
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.HomeItem);
        title = typedArray.getString(R.styleable.HomeItem_item_a_title);
        image = typedArray.getDrawable(R.styleable.HomeItem_item_d_image);
        unit = typedArray.getString(R.styleable.HomeItem_item_c_unit);
        type = typedArray.getString(R.styleable.HomeItem_item_b_type);
        typedArray.recycle();

        init();

    }

    private void init(){
        // Inflated without attaching to this view and then added by hand below, so rootView stays
        // the inflated layout.
        rootView = LayoutInflater.from(contexts).inflate(R.layout.slice_param_item, this, false);
        imageView = (ImageView) rootView.findViewById(R.id.param_image);
        textView = (TextView) rootView.findViewById(R.id.param_title);
        unittextView = (TextView) rootView.findViewById(R.id.param_unit);
        editText = (EditText) rootView.findViewById(R.id.param_name);

        //给ui赋上默认的值
        imageView.setImageDrawable(image);
        textView.setText(title);
        unittextView.setText(unit);
        //将自定义的视图关联到最外层的容器
        this.addView(rootView);

        // Only type "0" changes the input type; other types keep the one declared in
        // slice_param_item.
        if (type.equals("0")){
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A type other than "0", "1" or "2" matches no case, so any text is accepted
                // unchanged.
                switch (type){
                    case "0"://文件名称
                        try {
                            String val = s.toString();
                            // Every character is checked, wherever the cursor typed it. The first
                            // bad one is removed, and the call the removal makes checks the rest.
                            for (int i = 0; i < val.length(); i++) {
                                char tai = val.charAt(i);
                                // The three ranges are the ASCII codes for '0' to '9', 'A' to 'Z'
                                // and 'a' to 'z'.
                                if (tai >= 48 && tai <= 57) {
                                    //数字
                                    continue;
                                }
                                if (tai >= 65 && tai <= 90) {
                                    //大写
                                    continue;
                                }
                                if (tai >= 97 && tai <= 122) {
                                    //小写
                                    continue;
                                }
                                // Anything other than an ASCII letter or digit is removed, e.g.
                                // "a_b" becomes "ab".
                                s.delete(i, i + 1);
                                break;
                            }
                        } catch (Exception e) {
                            // Any exception is printed and the text is left as it was after any
                            // deletions already made.
                            e.printStackTrace();
                        }
                        break;
                    case "1"://速度
                        try {
                            String val = s.toString();
                            if (val.length() > 0) {
                                // Only the last character is tested, and a non-digit there is
                                // removed: "12a" becomes "12".
                                char tai = val.substring(val.length() - 1).toCharArray()[0];
                                if (tai >= 48 && tai <= 57) {
                                    //数字

                                } else {
                                    s.delete(val.length() - 1, val.length());
                                }

                                // The text is re-read because the delete above may have shortened
                                // it, or emptied it when only one character was present.
                                val = s.toString();
                                if (val.length() > 0) {
                                    float speedInt = Float.parseFloat(val);
                                    // An out-of-range value is replaced outright: "9000" becomes
                                    // "8000". The clear call re-runs the watcher on empty text,
                                    // which the length check skips, and the append call re-runs it
                                    // on "8000", which passes.
                                    if (speedInt > 8000) {
                                        s.clear();
                                        s.append("8000");
                                    }
                                    if (speedInt < 0) {
                                        s.clear();
                                        s.append("0");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // If the parse fails, for example because a non-digit sits before the
                            // last character, the exception is printed and the text is kept.
                            e.printStackTrace();
                        }
                        break;
                    case "2"://延时
                        try {
                            String val = s.toString();
                            if (val.length() > 0) {
                                char tai = val.substring(val.length() - 1).toCharArray()[0];
                                if (tai >= 48 && tai <= 57) {
                                    //数字

                                } else {
                                    s.delete(val.length() - 1, val.length());
                                }

                                val = s.toString();
                                if (val.length() > 0) {
                                    // The delay field uses the same steps as speed with a cap of
                                    // 1000: "1500" becomes "1000".
                                    float delayInt = Float.parseFloat(val);
                                    if (delayInt > 1000) {
                                        s.clear();
                                        s.append("1000");
                                    }
                                    if (delayInt < 0) {
                                        s.clear();
                                        s.append("0");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns the text unparsed, and an empty string when the field is blank; callers do any
     * number conversion.
     */
    public String getValue(){
        return editText.getText().toString();
    }

    /**
     * The new text passes through the watcher, so the type's rule applies. On a type "1" item,
     * setValue("9000") leaves "8000".
     */
    public void setValue(String val){
        editText.setText(val);
    }

}

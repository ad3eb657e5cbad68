/*
 * Decodes the picture named by the "path" URI once and keeps that bitmap unchanged. The preview
 * swaps between it and a dithered copy as the switch toggles. Next passes on only the URI string
 * and the switch state, never the preview bitmap, and leaves this screen on the back stack.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import java.io.FileNotFoundException;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.BeautyUtil;

/**
 * The step between a picture and SliceSettingsActivity: shows the picture at "path" (a URI string),
 * lets the user choose dithering, with a preview, and hands both on.
 */
public class FilterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The URI string from the intent, handed to the next screen unchanged.
     */
    private String path;
    /**
     * The undithered picture; it stays null when the stream cannot be opened, and the switch then
     * changes nothing.
     */
    private Bitmap bitmap;
    private ImageView filter_image;
    private Switch filter_dither;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        findViewById(R.id.re_back_btn).setOnClickListener(this);
        findViewById(R.id.filter_next).setOnClickListener(this);
        filter_image = findViewById(R.id.filter_image);
        filter_dither = findViewById(R.id.filter_dither);
        path = getIntent().getStringExtra("path");
        try {
            // decodeStream also gives null for data it cannot decode, which leaves the same empty
            // preview as a missing file.
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(path)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        filter_image.setImageBitmap(bitmap);
        filter_dither.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bitmap != null) {
                    // Each switch-on dithers the original again, not the last preview, so toggling
                    // never compounds the effect.
                    filter_image.setImageBitmap(isChecked ? BeautyUtil.convertGreyImgByFloyd(bitmap) : bitmap);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.filter_next:
                Intent intent = new Intent(this, SliceSettingsActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("isDither", filter_dither.isChecked());
                startActivity(intent);
                break;
        }
    }
}

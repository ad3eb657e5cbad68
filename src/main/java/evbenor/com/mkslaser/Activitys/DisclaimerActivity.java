/*
 * Shows a disclaimer built from a fixed sequence of string resources, joined into one string and
 * placed in a scrollable TextView. The back control closes the screen. initView must run before
 * the text is set, because it looks up the TextView.
 */
package evbenor.com.mkslaser.Activitys;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class DisclaimerActivity extends BaseActivity {


    private LinearLayout llBackToSetting;
    private TextView dis;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        initView();
        // Lines within a group are separated by "\n" and groups by "\n\n". Resources 100 to 105
        // are placed between 15 and 16, so the text does not follow numeric order. Four newlines
        // come before disclaimer_23.
        String result = getResources().getString(R.string.disclaimer_1) + "\n" +
                getResources().getString(R.string.disclaimer_2) + "\n\n" +

                getResources().getString(R.string.disclaimer_3) + "\n" +
                getResources().getString(R.string.disclaimer_4) + "\n" +
                getResources().getString(R.string.disclaimer_5) + "\n\n" +

                getResources().getString(R.string.disclaimer_6) + "\n" +
                getResources().getString(R.string.disclaimer_7) + "\n" +
                getResources().getString(R.string.disclaimer_8) + "\n" +
                getResources().getString(R.string.disclaimer_9) + "\n" +
                getResources().getString(R.string.disclaimer_10) + "\n" +
                getResources().getString(R.string.disclaimer_11) + "\n" +
                getResources().getString(R.string.disclaimer_12) + "\n" +
                getResources().getString(R.string.disclaimer_13) + "\n" +
                getResources().getString(R.string.disclaimer_14) + "\n" +
                getResources().getString(R.string.disclaimer_15) + "\n" +
                getResources().getString(R.string.disclaimer_100) + "\n" +
                getResources().getString(R.string.disclaimer_101) + "\n" +
                getResources().getString(R.string.disclaimer_102) + "\n" +
                getResources().getString(R.string.disclaimer_103) + "\n" +
                getResources().getString(R.string.disclaimer_104) + "\n" +
                getResources().getString(R.string.disclaimer_105) + "\n" +
                getResources().getString(R.string.disclaimer_16) + "\n\n" +

                getResources().getString(R.string.disclaimer_17) + "\n" +
                getResources().getString(R.string.disclaimer_18) + "\n\n" +

                getResources().getString(R.string.disclaimer_19) + "\n" +
                getResources().getString(R.string.disclaimer_20) + "\n\n" +

                getResources().getString(R.string.disclaimer_21) + "\n" +
                getResources().getString(R.string.disclaimer_22) + "\n\n\n\n" +

                getResources().getString(R.string.disclaimer_23) + "\n\n";

        // The text is set once, in onCreate, so a change of locale takes effect only when the
        // activity is recreated.
        dis.setText(result);

    }

    private void initView() {
        llBackToSetting = findViewById(R.id.re_back_btn);
        llBackToSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dis = findViewById(R.id.tv_disclaimer_intro);
        // With ScrollingMovementMethod the TextView scrolls its own content, so the long joined
        // text is reachable without a wrapping ScrollView.
        dis.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * onResume and onDestroy only call through to the superclass and add no behavior.
     */
    @Override
    protected void onResume() {
        super.onResume();


    }
    @Override
    protected void onDestroy() {
       super.onDestroy();

    }


}

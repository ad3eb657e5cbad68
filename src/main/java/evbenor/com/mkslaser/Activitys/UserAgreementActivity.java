/*
 * A fixed text screen: the back button finishes it, and the agreement string resource fills one
 * TextView.
 */
package evbenor.com.mkslaser.Activitys;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * Shows the user agreement in a TextView that scrolls, as DisclaimerActivity shows the disclaimer.
 */
public class UserAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        findViewById(R.id.re_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView agreement = findViewById(R.id.tv_agreement);
        // Lets the TextView scroll its own text when the text is taller than the view, with no
        // ScrollView around it.
        agreement.setMovementMethod(ScrollingMovementMethod.getInstance());
        agreement.setText(R.string.user_agreement);
    }
}

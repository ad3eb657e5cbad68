/*
 * Checks on a bare BaseActivity that a dialog from ToolUtil.openDialog shows the cancel and other
 * texts, set before show, on its cancel and confirm buttons.
 */
package evbenor.com.mkslaser.Activitys;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.NormalDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void normalDialogShowsItsButtonTexts() {
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        NormalDialog dialog = ToolUtil.openDialog(activity);
        dialog.setCancelText("No");
        dialog.setOtherText("Yes");
        dialog.show();
        assertEquals("No", ((Button) dialog.findViewById(R.id.CancelBtn)).getText().toString());
        // The other text is expected on the confirm button, not on a separate one.
        assertEquals("Yes", ((Button) dialog.findViewById(R.id.confirm_btn)).getText().toString());
    }
}

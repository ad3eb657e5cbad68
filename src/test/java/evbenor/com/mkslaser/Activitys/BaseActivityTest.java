package evbenor.com.mkslaser.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.InputDialog;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void permissionIsRequestedThenGranted() {
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        assertFalse(activity.requestCameraPermiss());
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppContext.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(activity.requestCameraPermiss());
    }

    @Test
    public void clearBindPhoneFinishesOpenScreens() {
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).setup();
        assertTrue(AppContext.Activitylist.contains(first.get()));
        AppContext.clearBindPhone();
        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
        first.destroy();
        second.destroy();
        assertTrue(AppContext.Activitylist.isEmpty());
    }

    @Test
    public void normalDialogShowsTextsAndCallsListener() {
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        final List<String> calls = new ArrayList<>();
        NormalDialog dialog = ToolUtil.openDialog(activity);
        dialog.setTitle("Stop engraving?");
        dialog.setCancelText("No");
        dialog.setOtherText("Yes");
        dialog.setSize(300, 200);
        dialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                calls.add("cancel");
            }

            @Override
            public void Other() {
                calls.add("other");
            }
        });
        dialog.show();
        assertEquals("Stop engraving?", ((TextView) dialog.findViewById(R.id.pd_title)).getText().toString());
        Button cancel = dialog.findViewById(R.id.CancelBtn);
        Button other = dialog.findViewById(R.id.confirm_btn);
        assertEquals("No", cancel.getText().toString());
        assertEquals("Yes", other.getText().toString());
        other.performClick();
        cancel.performClick();
        assertEquals("[other, cancel]", calls.toString());
        assertTrue(dialog.isShowing());
        assertEquals(300, dialog.getWindow().getAttributes().width);
    }

    @Test
    public void factoryDialogsInflateTheirLayouts() {
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        ProgressDialog progress = ToolUtil.openProgressDialog(activity);
        progress.show();
        progress.setTitle("Uploading");
        progress.setProgressBar(150);
        assertEquals(100, progress.getProgressBar());
        InputDialog input = ToolUtil.openInputDialog(activity);
        input.setEditText("name");
        input.show();
        assertEquals("name", input.getEditText());
    }
}

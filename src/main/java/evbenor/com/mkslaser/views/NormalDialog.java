package evbenor.com.mkslaser.views;

import android.content.Context;

/**
 * The app's two-button question dialog (title, cancel and other button), made by
 * ToolUtil.openDialog. It is the PermissionDialog under the name the screens use.
 */
public class NormalDialog extends PermissionDialog {

    public NormalDialog(Context context) {
        super(context);
    }

    public NormalDialog(Context context, int theme) {
        super(context, theme);
    }
}

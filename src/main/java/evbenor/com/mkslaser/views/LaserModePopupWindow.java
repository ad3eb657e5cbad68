package evbenor.com.mkslaser.views;

import android.app.Activity;

import evbenor.com.mkslaser.R;

/**
 * Laser mode choice: position 1 = M3, 2 = M4, reported with the literal "0" that tells the caller
 * it came from this popup. The caller dismisses it.
 */
public class LaserModePopupWindow extends ChoicePopupWindow {

    public LaserModePopupWindow(Activity context) {
        super(context, R.layout.popup_laser_mode, "0", false);
    }
}

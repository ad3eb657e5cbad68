package evbenor.com.mkslaser.views;

import android.app.Activity;

import evbenor.com.mkslaser.R;

/**
 * Engraving direction choice: position 1 = horizontal (H), 2 = vertical (V), reported with the
 * literal "1" that tells the caller it came from this popup. The caller dismisses it.
 */
public class LaserDirectionPopupWindow extends ChoicePopupWindow {

    public LaserDirectionPopupWindow(Activity context) {
        super(context, R.layout.popup_laser_direction, "1", false);
    }
}

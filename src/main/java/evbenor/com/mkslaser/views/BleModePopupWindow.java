package evbenor.com.mkslaser.views;

import android.app.Activity;

import evbenor.com.mkslaser.R;

/**
 * Bluetooth module choice: position 1 = ESP32, 2 = Feasycom. It closes itself after a choice.
 */
public class BleModePopupWindow extends ChoicePopupWindow {

    public BleModePopupWindow(Activity context) {
        super(context, R.layout.popup_ble_mode, "", true);
    }
}

package evbenor.com.mkslaser.Utils;

import android.widget.CheckBox;

import java.util.List;

/**
 * Makes a list of CheckBoxes act as a radio group. A box's tag is its index in the list.
 */
public class CheckBoxUtil {

    /** Checks the box at index tag and unchecks all the others. */
    public static void checkOne(List<CheckBox> boxes, String tag) {
        int index = Integer.parseInt(tag);
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setChecked(i == index);
        }
    }

    /** Unchecks every box. */
    public static void unCheck(List<CheckBox> boxes) {
        for (CheckBox box : boxes) {
            box.setChecked(false);
        }
    }
}

/*
 * Robolectric test that builds a five-row WheelView of the values 0% to 100% with a given style.
 * After a selection, a tap on a row and a jump to the last value, it checks that the middle row
 * shows the chosen value in the selected text colour.
 */
package evbenor.com.mkslaser.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import evbenor.com.mkslaser.Adapters.MyWheelAdapter;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * An activity taken through its setup lifecycle, used as the wheel's context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void powerWheelCentresTheSelectionAndATappedRow() {
        // As NewControlActivity builds it.
        WheelView<String> wheel = new WheelView<>(activity, null);
        wheel.setWheelAdapter(new MyWheelAdapter(activity));
        wheel.setWheelSize(5);
        wheel.setSkin(WheelView.Skin.Holo);
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i <= 100; i++) {
            data.add(i + "%");
        }
        wheel.setWheelData(data);
        wheel.setClickToPosition(true);
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.backgroundColor = Color.WHITE;
        style.textColor = Color.DKGRAY;
        style.selectedTextColor = Color.BLACK;
        wheel.setStyle(style);

        wheel.setSelection(42);
        assertCentre(wheel, 42);
        // Child 3 is the row just below the centre row (child 2), so tapping it moves the
        // selection from 42 to 43.
        wheel.performItemClick(wheel.getChildAt(3), wheel.getFirstVisiblePosition() + 3, 0);
        assertCentre(wheel, 43);
        // 100 is the last item. The centre row must still show it, and the wheel must still hold
        // five children there.
        wheel.setSelection(100);
        assertCentre(wheel, 100);
    }

    private void assertCentre(WheelView<String> wheel, int position) {
        // Width is exact and height unspecified, so the wheel sizes its own height. Layout is
        // redone before every check so that the children match the current position.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, 300, wheel.getMeasuredHeight());
        assertEquals(position, wheel.getCurrentPosition());
        assertEquals(5, wheel.getChildCount());
        TextView centre = wheel.getChildAt(2).findViewById(R.id.item_name);
        assertEquals(position + "%", centre.getText().toString());
        assertEquals(Color.BLACK, centre.getCurrentTextColor());
    }
}

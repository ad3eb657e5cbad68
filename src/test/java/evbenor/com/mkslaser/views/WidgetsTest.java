package evbenor.com.mkslaser.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evbenor.com.mkslaser.Adapters.MeterailListAdapter;
import evbenor.com.mkslaser.Adapters.MyWheelAdapter;
import evbenor.com.mkslaser.Common.OnLanguageViewOnClickListener;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LanInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Clicks reported as {view, data, position}. */
    private final List<Object[]> clicks = new ArrayList<>();
    private final OnRecyclerViewOnClickListener recorder = new OnRecyclerViewOnClickListener() {
        @Override
        public void onItemClick(View v, String data, int position) {
            clicks.add(new Object[]{v, data, position});
        }

        @Override
        public void onItemClick(View v, FileInfo data, int position) {
        }

        @Override
        public void onItemClick(View v, PrinterFiles data, int position) {
        }
    };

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
        wheel.performItemClick(wheel.getChildAt(3), wheel.getFirstVisiblePosition() + 3, 0);
        assertCentre(wheel, 43);
        wheel.setSelection(100);
        assertCentre(wheel, 100);
    }

    private void assertCentre(WheelView<String> wheel, int position) {
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, 300, wheel.getMeasuredHeight());
        assertEquals(position, wheel.getCurrentPosition());
        assertEquals(5, wheel.getChildCount());
        TextView centre = wheel.getChildAt(2).findViewById(R.id.item_name);
        assertEquals(position + "%", centre.getText().toString());
        assertEquals(Color.BLACK, centre.getCurrentTextColor());
    }

    @Test
    public void choicePopupsReportTheCodesTheirCallersRead() {
        View anchor = activity.getWindow().getDecorView();
        BleModePopupWindow ble = new BleModePopupWindow(activity);
        LaserModePopupWindow mode = new LaserModePopupWindow(activity);
        LaserDirectionPopupWindow direction = new LaserDirectionPopupWindow(activity);
        for (PopupWindow popup : new PopupWindow[]{ble, mode, direction}) {
            ((ChoicePopupWindow) popup).setOnItemClickListener(recorder);
            ((ChoicePopupWindow) popup).showPopupWindow(anchor);
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(R.id.popup_choice_1).performClick();
            popup.getContentView().findViewById(R.id.popup_choice_2).performClick();
            // Only the Bluetooth popup closes itself; the slice settings screens dismiss theirs.
            assertEquals(popup != ble, popup.isShowing());
        }
        // MineFragment: 2 = Feasycom, any other = ESP32.
        assertEquals(1, clicks.get(0)[2]);
        assertEquals(2, clicks.get(1)[2]);
        // NewSliceSettingsActivity compares data with ==: "0" mode (1 = M3, 2 = M4), "1" direction
        // (1 = H, 2 = V).
        for (int i = 2; i < 6; i++) {
            assertSame(i < 4 ? "0" : "1", clicks.get(i)[1]);
            assertEquals(i % 2 + 1, clicks.get(i)[2]);
        }
        ble.showPopupWindow(anchor);
        ble.getContentView().findViewById(R.id.popup_choice_cancel).performClick();
        assertFalse(ble.isShowing());
    }

    @Test
    public void languagePopupOffersTheCodesMineFragmentKnows() {
        final List<String> values = new ArrayList<>();
        LanguagePopupWindowNew popup = new LanguagePopupWindowNew(activity);
        popup.setOnItemClickListener(new OnLanguageViewOnClickListener() {
            @Override
            public void onItemClick(LanInfo laInfo, int position) {
                values.add(laInfo.getValue());
            }
        });
        ListView list = popup.getContentView().findViewById(R.id.lv_language);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
        }
        assertEquals(Arrays.asList("zh", "en", "de", "es", "fr", "it", "jp", "ko", "ru", "auto"), values);
    }

    @Test
    public void clipArtTapReportsTheImageAndItsDrawableId() {
        MeterailListAdapter adapter = new MeterailListAdapter(Arrays.asList(android.R.drawable.star_on, android.R.drawable.star_off));
        adapter.setOnItemClick(recorder);
        MeterailListAdapter.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.tv_image).performClick();
        assertEquals(R.id.tv_image, ((View) clicks.get(0)[0]).getId());
        assertEquals(String.valueOf(android.R.drawable.star_off), clicks.get(0)[1]);
        assertEquals(1, clicks.get(0)[2]);
    }
}

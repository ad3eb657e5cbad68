/*
 * Checks the launcher's home tab: its three buttons each start their screen, and the grid of saved
 * designs lists them newest first, reopening one in the editor when tapped. Designs are stored
 * through the helpers from DesignsJobsTest, and every test runs with the disclaimer already
 * accepted so no gate dialog covers the tab.
 */
package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.DesignsJobsTest.image;
import static evbenor.com.mkslaser.Activitys.DesignsJobsTest.notAnImage;
import static evbenor.com.mkslaser.Activitys.DesignsJobsTest.save;
import static evbenor.com.mkslaser.Activitys.DesignsJobsTest.thumbnail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;

/**
 * The home tab; its connect button is checked with the link relay in MainJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * With ACCEPT stored as true the disclaimer gate does not show at start.
     */
    @Before
    public void accept() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MKSLASER", Context.MODE_PRIVATE)
                .edit().putString("ACCEPT", "true").commit();
    }

    /**
     * The BLEMode preference set in savedDesignsGrid leaves BLE_MODE at 1, so it goes back to 2
     * for later tests.
     */
    @After
    public void tearDown() {
        Constants.BLE_MODE = 2;
    }

    /**
     * The home tab is whatever fragment currently fills the fragment container.
     */
    private static View home(NewMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** Control, create and manage open their screens (create with no design named). */
    @Test
    public void buttonsOpenScreens() {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        home(main).findViewById(R.id.control_btn).performClick();
        // Each getNextStartedActivity call takes the next started intent, so the three checks must
        // follow the click order.
        assertEquals(NewControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        home(main).findViewById(R.id.create_btn).performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(NewDrawActivity.class.getName(), create.getComponent().getClassName());
        assertNull(create.getStringExtra("name"));
        home(main).findViewById(R.id.manage_project_btn).performClick();
        assertEquals(SaveProjectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Saved designs, newest first, a missing thumbnail left out; a tap reopens one. */
    @Test
    public void savedDesignsGrid() throws Exception {
        // Stored before the activity starts, so startup reads ESP32 and sets BLE_MODE to 1.
        PrefUtil.getInstance().put("BLEMode", "ESP32");
        save("a", image(Color.BLUE));
        save("b", "file:///nowhere/missing.png");
        save("c", notAnImage());
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        assertEquals(1, Constants.BLE_MODE);
        assertTrue(home(main).findViewById(R.id.titleView_layout).isShown());
        RecyclerView grid = home(main).findViewById(R.id.recyclerView);
        // Of the three saves only b, whose file does not exist, is left out; c, saved last, comes
        // first and a comes second.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Index 1 is design a, so the editor must open with name a.
        thumbnail(grid, 1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewDrawActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a", open.getStringExtra("name"));
    }
}

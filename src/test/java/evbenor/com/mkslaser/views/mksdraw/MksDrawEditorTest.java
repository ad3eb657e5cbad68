/*
 * Robolectric tests for MksDrawView items, driven through the same touch detector path as the
 * editor. Taps select the topmost item that is hit, and drags move only a selected item and its
 * pivot. Rotation and scale move the hit area, and size changes update the bounds and fire
 * listener codes. Undo, redo and clear manage the item list. The selection listener records each
 * callback into events so that the order of deselect and select can be checked.
 */
package evbenor.com.mkslaser.views.mksdraw;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evbenor.com.mkslaser.views.doodle.DoodleColor;
import evbenor.com.mkslaser.views.doodle.DoodleTouchDetector;
import evbenor.com.mkslaser.views.doodle.core.IDoodle;

/** The canvas items as NewDrawActivity wires them: touches go through MksDrawView and its detector. */
@RunWith(RobolectricTestRunner.class)
public class MksDrawEditorTest {
    private MksDrawView view;
    private MksDrawOnTouchGestureListener listener;
    private final List<String> events = new ArrayList<>();
    /**
     * Fake event time. Each touch adds 20 ms, and each tap or drag first adds 1000 ms.
     */
    private long clock = 10000;

    @Before
    public void setUp() {
        view = new MksDrawView(RuntimeEnvironment.getApplication(), null);
        listener = new MksDrawOnTouchGestureListener(view, new MksDrawOnTouchGestureListener.ISelectionListener() {
            @Override
            public void onSelectedItem(MksDrawView v, MksDrawSelectableItemBase item, boolean selected) {
                // Records the item's x location and the selection flag, plus " none" when the
                // gesture listener holds no selection at that moment.
                events.add((int) item.getLocation().x + " " + selected
                        + (listener.getSelectedItem() == null ? " none" : ""));
            }

            @Override
            public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
            }
        });
        view.setDefaultTouchDetector(new DoodleTouchDetector(RuntimeEnvironment.getApplication(), listener));
    }

    /**
     * An item at (0,0) therefore spans x 0..100 and y 0..50.
     */
    private MksDrawBitmap bitmap(float x, float y) {
        // 400 x 200 px at width 100 gives a 100 x 50 item.
        return new MksDrawBitmap(view, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, x, y,
                MksDrawBitmap.ModeBitmap.NORMAL);
    }

    private void touch(int action, float x, float y) {
        // Each event's down time is the clock value before its own 20 ms step, not the time of the
        // gesture's first down event.
        view.onTouchEvent(MotionEvent.obtain(clock, clock += 20, action, x, y, 0));
    }

    private void tap(float x, float y) {
        clock += 1000;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        clock += 1000;
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void tapSelectsTopmostItemAndEmptySpaceDeselects() {
        MksDrawBitmap below = bitmap(0, 0);
        MksDrawBitmap above = bitmap(20, 10);
        view.addItem(below);
        view.addItem(above);

        // Point (25,15) lies in both items, below at 0..100 x 0..50 and above at 20..120 x 10..60,
        // and the item added last wins. Point (10,5) is only in below, and (300,300) is in
        // neither.
        tap(25, 15);
        assertSame(above, listener.getSelectedItem());
        assertTrue(above.isSelected());
        tap(10, 5);
        assertSame(below, listener.getSelectedItem());
        tap(300, 300);
        assertNull(listener.getSelectedItem());
        assertFalse(below.isSelected());
        // The old item is told first, and getSelectedItem() already gives the new one.
        assertEquals(Arrays.asList("20 true", "20 false", "0 true", "0 false none"), events);
    }

    @Test
    public void dragMovesOnlyTheSelectedItemAndItsPivot() {
        MksDrawBitmap item = bitmap(100, 100);
        view.addItem(item);
        List<Integer> codes = new ArrayList<>();
        item.addItemListener(codes::add);

        // Dragging an item that is not selected leaves its location unchanged.
        drag(120, 120, 170, 150);
        assertEquals(new PointF(100, 100), item.getLocation());

        // Once the item is selected, a drag of +50, +30 moves its location from (100,100) to
        // (150,130) and its pivot from (150,125) to (200,155).
        tap(120, 120);
        item.setPivotX(150);
        item.setPivotY(125);
        codes.clear();
        drag(120, 120, 170, 150);
        assertEquals(new PointF(150, 130), item.getLocation());
        assertEquals(200, item.getPivotX(), 0.01);
        assertEquals(155, item.getPivotY(), 0.01);
        // Code 7 must be among the codes the item reports during the move.
        assertTrue(codes.contains(7));
    }

    @Test
    public void rotationAndScaleMoveTheHitArea() {
        MksDrawBitmap item = bitmap(100, 100);
        // The pivot is the centre of the 100..200 by 100..150 box. Point (190,120) is inside the
        // box and (150,170) is below it.
        item.setPivotX(150);
        item.setPivotY(125);
        assertTrue(item.contains(190, 120));
        assertFalse(item.contains(150, 170));

        List<Integer> codes = new ArrayList<>();
        item.addItemListener(codes::add);
        // Turning 90 degrees about the centre changes the box to 125..175 by 75..175. Point
        // (190,120) drops out, (150,170) comes in, and the listener receives code 2 exactly once.
        item.setItemRotate(90);
        assertEquals(Arrays.asList(2), codes);
        assertFalse(item.contains(190, 120));
        assertTrue(item.contains(150, 170));

        item.setItemRotate(0);
        // Scale 2 about the same pivot doubles the box to 50..250 by 75..175, so x 240 is inside
        // and x 260 is outside.
        item.setScale(2);
        assertTrue(item.contains(240, 140));
        assertFalse(item.contains(260, 140));
    }

    @Test
    public void boundsFollowSizeChanges() {
        MksDrawBitmap item = bitmap(0, 0);
        assertEquals(100, item.getBounds().width());
        assertEquals(50, item.getBounds().height());
        List<Integer> codes = new ArrayList<>();
        item.addItemListener(codes::add);
        // The item sits at (0,0), so resizing gives bounds of exactly 300 x 120 and reports code 5
        // once; point (290,110) now hits the item.
        item.setWidthHeight(300, 120);
        assertEquals(300, item.getBounds().width());
        assertEquals(120, item.getBounds().height());
        assertEquals(Arrays.asList(5), codes);
        assertTrue(item.contains(290, 110));

        // Text is measured again when it changes (text size shows only with native fonts).
        MksDrawText text = new MksDrawText(view, "Hi", 40, new DoodleColor(Color.BLACK), 0, 0);
        int width = text.getBounds().width();
        assertTrue(width > 0);
        text.setText("Hello");
        assertTrue(text.getBounds().width() > width);
    }

    @Test
    public void undoRedoAndClear() {
        MksDrawBitmap a = bitmap(0, 0);
        MksDrawText b = new MksDrawText(view, "B", 40, new DoodleColor(Color.BLACK), 0, 0);
        view.addItem(a);
        view.addItem(b);

        // Undo drops the last added item, and redo(1) puts it back in the same place.
        assertTrue(view.undo());
        assertEquals(Arrays.asList(a), view.getAllItem());
        assertTrue(view.redo(1));
        assertEquals(Arrays.asList(a, b), view.getAllItem());
        // Undoing twice empties the list, so a third undo has nothing left. A later redo(1)
        // restores only a.
        view.undo();
        view.undo();
        assertFalse(view.undo());
        view.redo(1);
        assertEquals(Arrays.asList(a), view.getAllItem());
        // A new item drops what was left to redo.
        view.addItem(b);
        assertFalse(view.redo(1));
        // Two steps undone at once come back in their order.
        view.undo(2);
        view.redo(1);
        assertEquals(Arrays.asList(a), view.getAllItem());
        view.redo(1);
        assertEquals(Arrays.asList(a, b), view.getAllItem());

        // After clear, neither undo nor redo has anything left to act on.
        view.clear();
        assertTrue(view.getAllItem().isEmpty());
        assertFalse(view.undo());
        assertFalse(view.redo(1));
    }
}

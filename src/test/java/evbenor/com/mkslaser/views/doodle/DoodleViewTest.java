/*
 * Robolectric test that wires a DoodleView to a touch detector, lays it out at 200 x 200, and
 * draws a brush line and an eraser line with synthetic touch streams. It checks the stored items
 * with their pen, size and bounds, and that undo and clear remove them. The onReady count shows
 * that readiness is reported once, on the first layout, not at construction.
 */
package evbenor.com.mkslaser.views.doodle;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;
import evbenor.com.mkslaser.views.doodle.core.IDoodleItem;
import evbenor.com.mkslaser.views.doodle.core.IDoodleSelectableItem;

/** The freehand panel as NewDrawActivity wires it. */
@RunWith(RobolectricTestRunner.class)
public class DoodleViewTest {
    /**
     * Event time in milliseconds. It only increases, so each stroke's events carry rising times
     * and each stroke starts later than the last.
     */
    private long clock = 10000;
    private int ready;

    /**
     * Sends one down event, ten evenly spaced moves 20 ms apart, and an up event at the end point.
     */
    private void stroke(DoodleView view, float x0, float y0, float x1, float y1) {
        clock += 1000;
        long down = clock;
        view.onTouchEvent(MotionEvent.obtain(down, clock, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.onTouchEvent(MotionEvent.obtain(down, clock += 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(down, clock += 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void strokesKeepTheirPenAndUndoOrClearDropThem() {
        DoodleView view = new DoodleView(RuntimeEnvironment.getApplication(), true, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {
            }

            @Override
            public void onReady(IDoodle doodle) {
                ready++;
            }
        });
        DoodleOnTouchGestureListener listener = new DoodleOnTouchGestureListener(view,
                new DoodleOnTouchGestureListener.ISelectionListener() {
                    @Override
                    public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem item, boolean selected) {
                    }

                    @Override
                    public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
                    }
                });
        view.setDefaultTouchDetector(new DoodleTouchDetector(RuntimeEnvironment.getApplication(), listener));
        assertEquals(0, ready);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        assertEquals(1, ready);

        view.setEditMode(false);
        view.setShape(DoodleShape.HAND_WRITE);
        view.setPen(DoodlePen.BRUSH);
        view.setSize(10);
        // A horizontal brush line at y 100 from x 20 to 180, size 10. Its expected bounds of
        // 15..185 by 95..105 extend by half the size, 5, on each side.
        stroke(view, 20, 100, 180, 100);
        view.setPen(DoodlePen.ERASER);
        view.setSize(30);
        // A vertical eraser line of size 30 that crosses the middle of the brush line.
        stroke(view, 100, 20, 100, 180);
        // Strokes are kept as items, the eraser's on top so it clears the brush line under it.
        List<IDoodleItem> items = view.getAllItem();
        assertEquals(2, items.size());
        DoodlePath brush = (DoodlePath) items.get(0), eraser = (DoodlePath) items.get(1);
        assertEquals(DoodlePen.BRUSH, brush.getPen());
        assertEquals(new Rect(15, 95, 185, 105), brush.getBounds());
        assertEquals(DoodlePen.ERASER, eraser.getPen());
        assertEquals(30, eraser.getSize(), 0);
        // The doodle bitmap takes the laid-out width of 200.
        assertEquals(200, view.getDoodleBitmap().getWidth());

        // Undo removes the last item, the eraser, and leaves the brush line; clear then empties
        // the list.
        assertTrue(view.undo());
        assertEquals(Arrays.asList(brush), view.getAllItem());
        view.clear();
        assertTrue(view.getAllItem().isEmpty());
    }
}

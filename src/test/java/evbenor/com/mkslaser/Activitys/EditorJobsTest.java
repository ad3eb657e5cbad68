/*
 * Drives NewDrawActivity under Robolectric through each editing job: adding photos, text, clip
 * art, sketches and codes, transforming and filtering pictures, styling text, undo and clear,
 * saving, reopening, and moving on to slice settings. Two shadows make LEGACY graphics behave
 * closely enough to a device. PictureCanvas copies pixels for the src/dst form of drawBitmap, and
 * FontPaint makes text width depend on italic and bold. The helpers click, type, tap the canvas or
 * pick popup and list rows, then run the main looper idle so that posted work lands before the
 * asserts. Saves run on a worker and are awaited by polling for their toast. The new project name
 * is found by comparing DrawStorage names before and after the save.
 */
package evbenor.com.mkslaser.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.CropView.view.OverlayView;
import evbenor.com.mkslaser.views.CropView.view.UCropView;
import evbenor.com.mkslaser.views.doodle.DoodleBitmap;
import evbenor.com.mkslaser.views.doodle.DoodleView;
import evbenor.com.mkslaser.views.mksdraw.DrawObject;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;
import evbenor.com.mkslaser.views.mksdraw.DrawStorage;
import evbenor.com.mkslaser.views.mksdraw.MksDrawBitmap;
import evbenor.com.mkslaser.views.mksdraw.MksDrawItem;
import evbenor.com.mkslaser.views.mksdraw.MksDrawText;
import evbenor.com.mkslaser.views.mksdraw.MksDrawView;

/** The editor's jobs through NewDrawActivity as the app starts and joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EditorJobsTest.PictureCanvas.class, EditorJobsTest.FontPaint.class})
public class EditorJobsTest {

    /**
     * LEGACY graphics copy pixels only for drawBitmap(bitmap, x, y). The canvas items draw with
     * drawBitmap(bitmap, src, dst, paint), so this copies those too, scaled to dst and put at its
     * corner (canvas moves and turns are ignored), so that a canvas with a picture renders
     * non-empty as on a device.
     */
    @Implements(value = Canvas.class, isInAndroidSdk = false)
    public static class PictureCanvas extends ShadowLegacyCanvas {
        /**
         * Draws the src part of the bitmap at dst size, with dst's top-left as the only placement.
         * For example, a 40x20 picture with a null src and a dst of (100,100)-(600,350) is scaled
         * to 500x250 and drawn at 100,100.
         */
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // A null src stands for the whole bitmap. Otherwise the src rectangle is cut out
            // first, so src must lie inside the bitmap.
            Bitmap part = src == null ? bitmap : Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
            // Math.max(1, ...) keeps an empty dst from asking createScaledBitmap for a zero size,
            // which it rejects. Filtering is off so the scaled pixels keep their exact colours.
            // The result goes to the single-point drawBitmap, whose pixels LEGACY graphics do
            // copy.
            drawBitmap(Bitmap.createScaledBitmap(part, Math.max(1, dst.width()), Math.max(1, dst.height()), false),
                    dst.left, dst.top, paint);
        }
    }

    /**
     * LEGACY graphics measure text at one unit a character in any face. Here an italic face
     * measures twice as wide and a bold one three times, so a text frame shows which face
     * measured it.
     */
    @Implements(value = Paint.class, isInAndroidSdk = false)
    public static class FontPaint extends ShadowPaint {
        /**
         * Scales the base one-unit-per-character width by the style bits of the paint's typeface.
         */
        @Implementation
        protected float measureText(String text) {
            Typeface face = getTypeface();
            // A paint with no typeface counts as NORMAL, so it gets no factor.
            int style = face == null ? Typeface.NORMAL : face.getStyle();
            // The italic and bold bits multiply independently. "Hi" is 2 wide plain, 4 italic, 6
            // bold, and 12 when both bits are set (2 x 2 x 3).
            return super.measureText(text) * ((style & Typeface.ITALIC) != 0 ? 2 : 1) * ((style & Typeface.BOLD) != 0 ? 3 : 1);
        }
    }

    // Starts the screen fully set up. A non-null name goes in as the "name" extra, which the
    // reopen test uses to load a saved design.
    private NewDrawActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewDrawActivity.class);
        if (name != null) {
            intent.putExtra("name", name);
        }
        NewDrawActivity a = Robolectric.buildActivity(NewDrawActivity.class, intent).setup().get();
        // Runs tasks the screen posted while starting, so the first assert sees a settled layout.
        idle();
        return a;
    }

    // Runs every task due now on the paused main looper. Every helper that acts on a view ends
    // with this.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // performClick runs the listener at once. The idle then lets anything the listener posted
    // finish.
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    // Setting the text fires the field's text watchers synchronously. The idle flushes what they
    // post.
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    // Returns the canvas's live item list in drawing order, so the last added item is last.
    private static List<MksDrawItem> items(Activity a) {
        return ((MksDrawView) a.findViewById(R.id.mksDrawView)).getAllItem();
    }

    /** A w x h picture, left half red and right half blue. */
    private static Bitmap picture(int w, int h) {
        // The whole bitmap is painted blue first, then columns 0 to w/2-1 are overwritten red. For
        // an odd width, the extra middle column stays blue.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w / 2; x++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        return b;
    }

    private static Uri png(Bitmap b) throws Exception {
        // Writes into the app cache dir so the screen can decode the file through a plain file
        // URI.
        File f = File.createTempFile("pic", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (OutputStream out = new FileOutputStream(f)) {
            // PNG at quality 100 is lossless, so the decoded picture keeps the exact red and blue.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Adds a picture the way a gallery pick (request 102) hands it back. */
    private static MksDrawBitmap addPicture(NewDrawActivity a, Bitmap b) throws Exception {
        // Calls onActivityResult directly with request 102, skipping the popup and the gallery
        // intent. The picture is only read back as a file URI.
        a.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(png(b)));
        List<MksDrawItem> all = items(a);
        // Assumes the result appended an item. On an empty list the index would be -1 and the get
        // would throw.
        return (MksDrawBitmap) all.get(all.size() - 1);
    }

    /** Taps a choice in the popup that shows last. */
    private static void popupItem(int id) {
        // Uses whichever popup the application saw open last, so the caller must have just opened
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** A tap on the canvas, in canvas units (no pan or zoom yet). */
    private static void tap(Activity a, float x, float y) {
        // Events go straight to the canvas view with no pan or zoom applied. Coordinates are
        // therefore in the same units as item locations; for example, 150,150 falls inside a
        // picture placed at 100,100 with width 500.
        View canvas = a.findViewById(R.id.mksDrawView);
        long t = SystemClock.uptimeMillis();
        // A DOWN then an UP 50 ms later at the same point, with no MOVE, reads as a tap rather
        // than a drag.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    // Only VISIBLE counts; INVISIBLE and GONE both give false.
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // A childId of 0 clicks the whole row; any other id clicks that child inside the row.
    private static void clickRow(Activity a, int recyclerId, int position, int childId) {
        RecyclerView list = a.findViewById(recyclerId);
        // A RecyclerView that has not been measured and laid out creates no view holders. Forcing
        // a 1000x1000 exact layout makes the row at the position exist, as long as it fits in that
        // space.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        // findViewHolderForAdapterPosition returns null when the row was not bound, and this line
        // would then throw.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (childId == 0 ? row : row.findViewById(childId)).performClick();
        idle();
    }

    /** Saves through save_btn and waits for the worker's toast. */
    private static String save(Activity a) throws Exception {
        // Takes the project names before saving so the new one can be picked out afterwards.
        Set<String> before = DrawStorage.getAllProjectNames(a);
        // Clears earlier toasts, so the wait below only ends on a toast raised by this save.
        ShadowToast.reset();
        click(a, R.id.save_btn);
        // Waits up to 500 rounds of 10 ms, about five seconds, running the looper each time. The
        // worker's toast only shows once its posted task runs on the main thread.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The save path and the blank-canvas path are both expected to end in this same toast
        // text.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        Set<String> after = DrawStorage.getAllProjectNames(a);
        after.removeAll(before);
        // Any name that is new since the click is the saved design. When nothing was written the
        // difference is empty and null comes back; with several new names, only the iterator's
        // first is returned.
        return after.isEmpty() ? null : after.iterator().next();
    }

    private static boolean samePixels(Bitmap x, Bitmap y) {
        // Compares only the size and the two opposite corner pixels. Pictures that match there but
        // differ inside count as the same.
        return x.getWidth() == y.getWidth() && x.getHeight() == y.getHeight()
                && x.getPixel(0, 0) == y.getPixel(0, 0)
                && x.getPixel(x.getWidth() - 1, x.getHeight() - 1) == y.getPixel(y.getWidth() - 1, y.getHeight() - 1);
    }

    @Test
    public void addPhotoFromGalleryFileAndCamera() throws Exception {
        NewDrawActivity a = open(null);
        Uri picture = png(picture(40, 20));
        ShadowActivity shadow = shadowOf(a);

        // Without the camera permission the gallery choice only asks for it.
        click(a, R.id.btn_add_photo);
        // The add-photo button opens a popup rather than starting an activity, so the choices are
        // read from its content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.select_photo).performClick();
        assertFalse(popup.isShowing());
        // Choosing the gallery without CAMERA granted closes the popup and asks only for that
        // permission.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The next started activity is not a gallery pick, because nothing is opened until the
        // permission is granted.
        assertFalse(Intent.ACTION_PICK.equals(shadow.getNextStartedActivity().getAction()));
        // Grants CAMERA at the application level, so the later gallery and camera choices go
        // through without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // 1 gallery (102)
        click(a, R.id.btn_add_photo);
        popupItem(R.id.select_photo);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(102, gallery.requestCode);
        // receiveResult feeds the result back through the screen's own onActivityResult with the
        // request code it used.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));

        // 2 file (103), through a chooser, no permission needed
        click(a, R.id.btn_add_photo);
        popupItem(R.id.select_file);
        ShadowActivity.IntentForResult file = shadow.getNextStartedActivityForResult();
        // The file choice wraps its intent in a chooser and uses request 103.
        assertEquals(Intent.ACTION_CHOOSER, file.intent.getAction());
        assertEquals(103, file.requestCode);
        shadow.receiveResult(file.intent, Activity.RESULT_OK, new Intent().setData(picture));

        // 3 camera (101): the picture is written to the FileProvider URI the screen hands out.
        click(a, R.id.btn_add_photo);
        popupItem(R.id.take_photo);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(101, camera.requestCode);
        // The camera is handed a content URI as EXTRA_OUTPUT, so the photo comes back in that file
        // rather than in the result data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The file backing the URI sits in the external Pictures dir under the URI's last path
        // segment. It already exists when the camera starts, so the screen created it first.
        File photo = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(photo.exists());
        try (OutputStream out = new FileOutputStream(photo)) {
            picture(60, 60).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera result carries no data intent. The item comes from the 60x60 picture written
        // into the output file just above.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);

        // A cancelled pick adds nothing.
        shadow.receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);

        // The cancelled gallery result added nothing, so only the three accepted pictures remain.
        List<MksDrawItem> all = items(a);
        assertEquals(3, all.size());
        for (MksDrawItem item : all) {
            // Every added picture is expected at width 500 with its top-left at 100,100, whatever
            // its source size.
            assertEquals(500f, item.getWidth(), 0.01f);
            assertEquals(100f, item.getLocation().x, 0.01f);
            assertEquals(100f, item.getLocation().y, 0.01f);
        }
        // Height follows the aspect ratio: the 40x20 gallery picture gives 500 x 20 / 40 = 250.
        assertEquals(250f, all.get(0).getHeight(), 0.01f);
        // The 60x60 camera picture is square, so its height equals its width of 500.
        assertEquals(500f, all.get(2).getHeight(), 0.01f);
        // Pixel 0,0 lies in the red left half, which shows the camera item holds the picture
        // written to the output file.
        assertEquals(Color.RED, ((MksDrawBitmap) all.get(2)).getBitmap().getPixel(0, 0));
    }

    @Test
    public void addTextIsSelectedWithTextToolbar() {
        NewDrawActivity a = open(null);
        click(a, R.id.btn_add_text);
        assertTrue(shown(a, R.id.layout_add_text));
        // Text that is only spaces is expected to add no item once OK is pressed.
        type(a, R.id.add_text_edittext, "  ");
        click(a, R.id.button_text_ok);
        assertTrue(items(a).isEmpty());

        click(a, R.id.btn_add_text);
        // The surrounding spaces are expected to be trimmed, leaving "Laser".
        type(a, R.id.add_text_edittext, " Laser ");
        click(a, R.id.button_text_ok);
        assertFalse(shown(a, R.id.layout_add_text));
        MksDrawText text = (MksDrawText) items(a).get(0);
        assertEquals("Laser", text.getText());
        // A new text starts at size 120 and at x 100, the same x as pictures.
        assertEquals(120f, text.getSize(), 0.01f);
        assertEquals(100f, text.getLocation().x, 0.01f);
        // Adding text selects it, so the text toolbar replaces the main button row.
        assertTrue(shown(a, R.id.button_layout_text_layout));
        assertFalse(shown(a, R.id.button_layout));
    }

    @Test
    public void addClipArtFromLibraryGrid() {
        NewDrawActivity a = open(null);
        click(a, R.id.btn_add_lib);
        assertTrue(shown(a, R.id.layout_add_lib));
        // Clicks the image view in grid row 3, which the test expects to add drawable lib13.
        clickRow(a, R.id.lib_recyclerView, 3, R.id.tv_image);
        assertFalse(shown(a, R.id.layout_add_lib));
        MksDrawBitmap item = (MksDrawBitmap) items(a).get(0);
        Bitmap lib13 = BitmapFactory.decodeResource(a.getResources(), R.drawable.lib13);
        // The picture is compared with a fresh decode of lib13 by size and corners only, since the
        // item holds its own bitmap.
        assertTrue(samePixels(lib13, item.getBitmap()));
        // Clip art gets the same width of 500 as gallery pictures.
        assertEquals(500f, item.getWidth(), 0.01f);
    }

    @Test
    public void sketchBecomesBitmapItem() {
        NewDrawActivity a = open(null);
        click(a, R.id.btn_add_pen);
        assertTrue(shown(a, R.id.layout_pen_layout));
        ViewGroup container = a.findViewById(R.id.draw_pen_container);
        // The pen layout hosts the DoodleView as the first child of its container. The test keeps
        // a handle to the pad so it can draw on it directly.
        DoodleView pad = (DoodleView) container.getChildAt(0);

        // An empty pad gives no item.
        click(a, R.id.btn_pen_ok);
        // Pressing OK on an empty pad only shows the draw-first toast.
        assertEquals(a.getString(R.string.draw_first), ShadowToast.getTextOfLatestToast());
        assertTrue(items(a).isEmpty());

        // A drag draws one stroke; clean wipes the pad.
        click(a, R.id.btn_add_pen);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 40, 0));
        // A DOWN, MOVE and UP sequence records exactly one stroke item on the pad.
        assertEquals(1, pad.getAllItem().size());
        // The clean button empties the pad's item list.
        click(a, R.id.btn_pen_clean);
        assertTrue(pad.getAllItem().isEmpty());

        // LEGACY graphics draw no stroke pixels, so a black block stands for the strokes.
        Bitmap ink = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        ink.eraseColor(Color.BLACK);
        // The black block is placed on the pad as a bitmap item standing for strokes, because
        // LEGACY graphics leave stroke pixels blank.
        pad.addItem(new DoodleBitmap(pad, ink, 30, 50, 60, DoodleBitmap.ModeBitmap.NORMAL));
        click(a, R.id.btn_pen_ok);
        assertFalse(shown(a, R.id.layout_pen_layout));
        MksDrawBitmap item = (MksDrawBitmap) items(a).get(0);
        // The item's bitmap is expected to be exactly the 30x10 block, black at its corner. It
        // still gets the standard width of 500 on the canvas.
        assertEquals(30, item.getBitmap().getWidth());
        assertEquals(10, item.getBitmap().getHeight());
        assertEquals(Color.BLACK, item.getBitmap().getPixel(0, 0));
        assertEquals(500f, item.getWidth(), 0.01f);

        // Opening the pen again starts from a clean pad.
        click(a, R.id.btn_add_pen);
        // Reopening the pen clears what the previous sketch left on the pad.
        assertTrue(pad.getAllItem().isEmpty());
    }

    @Test
    public void addCodeFromCodeScreen() throws Exception {
        NewDrawActivity a = open(null);
        click(a, R.id.btn_add_code);
        popupItem(R.id.select_file);
        // The code popup's select_file choice starts CodeActivity for request 104 with the string
        // extra "code" set to "2".
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(104, started.requestCode);
        assertEquals("2", started.intent.getStringExtra("code"));
        assertEquals(CodeActivity.class.getName(), started.intent.getComponent().getClassName());

        // CodeActivity is run on the very intent that was started, then its result is passed back
        // by hand. Robolectric does not route results between separately built activities.
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, started.intent).setup().get();
        type(code, R.id.linecode_EditText, "MKS42");
        click(code, R.id.linecreate_code);
        click(code, R.id.btn_export);
        // Export finishes the code screen, and its result code and intent are what the draw screen
        // receives.
        assertTrue(code.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());

        MksDrawBitmap item = (MksDrawBitmap) items(a).get(0);
        // The returned code image is expected to be 600 pixels wide and to come in 250 units tall
        // on the canvas.
        assertEquals(600, item.getBitmap().getWidth());
        assertEquals(250f, item.getHeight(), 0.01f);
    }

    @Test
    public void transformSizePositionRotateFlip() throws Exception {
        NewDrawActivity a = open(null);
        MksDrawBitmap item = addPicture(a, picture(40, 20));
        // Taps inside the new picture, which spans 100..600 by 100..350, to select it and show the
        // bitmap toolbar.
        tap(a, 150, 150);
        assertTrue(shown(a, R.id.button_layout_bitmap));
        click(a, R.id.btn_bitmap_edit);

        click(a, R.id.btn_bitmap_edit_size);
        assertTrue(shown(a, R.id.button_layout_bitmap_edit_size));
        // The width field shows 125 for the item's width of 500, so field units are a quarter of
        // canvas units.
        assertEquals(125f, Float.parseFloat(((EditText) a.findViewById(R.id.draw_bitmap_edit_width)).getText().toString()), 0.01f);
        type(a, R.id.draw_bitmap_edit_width, "50");
        // Typing 50 sets the width to 50 x 4 = 200. With the aspect locked, the 2:1 picture's
        // height becomes 100, and the height field shows 25.
        assertEquals(200f, item.getWidth(), 0.01f);
        assertEquals(100f, item.getHeight(), 0.01f);
        assertEquals("25", ((EditText) a.findViewById(R.id.draw_bitmap_edit_height)).getText().toString());
        type(a, R.id.draw_bitmap_edit_width, "9000");
        // 9000 x 4 would be 36000, but the width is expected to stop at 8000.
        assertEquals(8000f, item.getWidth(), 0.01f);
        // The lock toggles off, so the new height no longer drags the width along: 10 becomes 40
        // while the width stays 8000.
        click(a, R.id.draw_bitmap_edit_wh_lock);
        type(a, R.id.draw_bitmap_edit_height, "10");
        assertEquals(8000f, item.getWidth(), 0.01f);
        assertEquals(40f, item.getHeight(), 0.01f);

        click(a, R.id.btn_bitmap_edit_pos);
        type(a, R.id.draw_bitmap_edit_posx, "10");
        type(a, R.id.draw_bitmap_edit_posy, "300");
        // Position entries map to canvas units: x 10 gives 40, and y 300 is expected to give 400.
        assertEquals(40f, item.getLocation().x, 0.01f);
        assertEquals(400f, item.getLocation().y, 0.01f);

        click(a, R.id.btn_bitmap_edit_rotate);
        type(a, R.id.draw_bitmap_edit_rotate, "400");
        // An angle above 360 is rewritten in the field as 360.
        assertEquals("360", ((EditText) a.findViewById(R.id.draw_bitmap_edit_rotate)).getText().toString());
        type(a, R.id.draw_bitmap_edit_rotate, "30");
        // Each rotate button adds or subtracts the typed 30 degrees: one clockwise gives 30, and
        // two anticlockwise give 30 - 60 = -30.
        click(a, R.id.btn_bitmap_edit_rotate_clockwise);
        assertEquals(30f, item.getItemRotate(), 0.01f);
        click(a, R.id.btn_bitmap_edit_rotate_anticlockwise);
        click(a, R.id.btn_bitmap_edit_rotate_anticlockwise);
        assertEquals(-30f, item.getItemRotate(), 0.01f);

        click(a, R.id.btn_bitmap_edit_horizontal);
        // A horizontal flip keeps the size. It mirrors the shown bitmap so the blue right half
        // lands at 0,0, while the source bitmap stays unflipped.
        assertEquals(8000f, item.getWidth(), 0.01f);
        assertEquals(Color.BLUE, item.getBitmap().getPixel(0, 0));
        assertEquals(Color.RED, item.getSrcBitmap().getPixel(0, 0));
        click(a, R.id.btn_bitmap_edit_vertical);
        // After the vertical flip, the bottom-left pixel of the 40x20 bitmap is still in the blue
        // column brought over by the horizontal flip.
        assertEquals(Color.BLUE, item.getBitmap().getPixel(0, 19));
    }

    @Test
    public void filterAndToneFromSource() throws Exception {
        NewDrawActivity a = open(null);
        Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A single flat colour lets every filter be checked on one pixel.
        src.eraseColor(Color.rgb(200, 40, 40));
        MksDrawBitmap item = addPicture(a, src);
        tap(a, 150, 150);
        click(a, R.id.btn_bitmap_fit);
        assertTrue(shown(a, R.id.button_layout_bitmap_fit));

        clickRow(a, R.id.bitmap_fit_recyclerView, 1, 0);
        // Filter row 1 turns pixels grey, with equal red, green and blue.
        int grey = item.getBitmap().getPixel(3, 3);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));

        clickRow(a, R.id.bitmap_fit_recyclerView, 2, 0);
        // Filter row 2 leaves only pure black or pure white.
        int bw = item.getBitmap().getPixel(3, 3);
        assertTrue(bw == Color.BLACK || bw == Color.WHITE);

        // Brightness reapplies the filter in force (grey) to the source, not to the grey result.
        clickRow(a, R.id.bitmap_fit_recyclerView, 1, 0);
        click(a, R.id.btn_bitmap_set);
        SeekBar brightness = a.findViewById(R.id.seekBar_brightness);
        // Brightness starts at 100, the midpoint used as no change.
        assertEquals(100, brightness.getProgress());
        brightness.setProgress(160);
        // setProgress from code does not call onStopTrackingTouch, and the screen applies
        // brightness there, so the listener is called directly.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        int brighter = item.getBitmap().getPixel(3, 3);
        assertEquals(Color.red(brighter), Color.blue(brighter));
        assertTrue(Color.red(brighter) > Color.red(grey));
        // The brighter result is still grey, so the grey filter was applied again. The source
        // keeps its original colour.
        assertEquals(Color.rgb(200, 40, 40), item.getSrcBitmap().getPixel(3, 3));

        clickRow(a, R.id.bitmap_fit_recyclerView, 0, 0);
        // Row 0 restores colour from the source, so red again outweighs blue.
        assertTrue(Color.red(item.getBitmap().getPixel(3, 3)) > Color.blue(item.getBitmap().getPixel(3, 3)));
    }

    @Test
    public void cropAndShapeMaskReplaceThePicture() throws Exception {
        NewDrawActivity a = open(null);
        MksDrawBitmap item = addPicture(a, picture(40, 40));
        Bitmap before = item.getBitmap();
        tap(a, 150, 150);

        click(a, R.id.btn_bitmap_crop);
        assertTrue(shown(a, R.id.button_layout_bitmap_crop));
        // The crop view is loaded with the picture when crop mode opens.
        assertNotNull(((UCropView) a.findViewById(R.id.ucrop)).getCropImageView().getDrawable());
        click(a, R.id.button_layout_bitmap_crop_cancel);
        // Cancelling crop keeps the very same bitmap object.
        assertSame(before, item.getBitmap());
        click(a, R.id.btn_bitmap_crop);
        click(a, R.id.button_layout_bitmap_crop_ok);
        assertFalse(shown(a, R.id.button_layout_bitmap_crop));
        // The new frame covers the whole picture. LEGACY graphics misplace the picture inside the
        // crop view, so its pixels are left to CropViewTest.
        Bitmap cropped = item.getBitmap();
        assertNotSame(before, cropped);
        assertEquals(40, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
        // A confirmed crop makes the cropped bitmap the new source as well, so later filters start
        // from it.
        assertSame(cropped, item.getSrcBitmap());

        click(a, R.id.btn_bitmap_layer);
        // Choosing the round layer marks its button selected and sets the overlay type of the
        // layer view.
        click(a, R.id.ucrop_layer_Round);
        assertTrue(a.findViewById(R.id.ucrop_layer_Round).isSelected());
        UCropView layer = a.findViewById(R.id.ucrop_layer);
        assertEquals(OverlayView.OverlayType.Round, layer.getOverlayView().getOverlayType());
        click(a, R.id.button_layout_bitmap_layer_ok);
        assertNotSame(cropped, item.getBitmap());
        // Confirming the layer replaces the bitmap again and makes the result the source too.
        assertSame(item.getBitmap(), item.getSrcBitmap());
    }

    @Test
    public void textStyleFontItalicAlignment() {
        NewDrawActivity a = open(null);
        click(a, R.id.btn_add_text);
        type(a, R.id.add_text_edittext, "Hi");
        click(a, R.id.button_text_ok);
        MksDrawText text = (MksDrawText) items(a).get(0);

        click(a, R.id.btn_text_grave);
        // Engrave type 2 maps to HOLLOW_DASHED and type 0 to STROKE_ONLY.
        click(a, R.id.btn_text_grave_type2);
        assertEquals(MksDrawText.TextStyleType.HOLLOW_DASHED, text.getTextStyleType());
        click(a, R.id.btn_text_grave_type0);
        assertEquals(MksDrawText.TextStyleType.STROKE_ONLY, text.getTextStyleType());

        click(a, R.id.btn_text_font);
        assertTrue(shown(a, R.id.button_layout_text_font_layout));
        // Font row 2 sets font family 2 on the text.
        clickRow(a, R.id.text_font_recyclerView, 2, 0);
        assertEquals(2, text.getFontFamily());
        click(a, R.id.btn_text_edit_italic);
        assertTrue(text.getIsItalic());
        // With FontPaint, "Hi" in italic measures 2 x 2 = 4. The frame width reflects that
        // measure.
        assertEquals(4, text.getBounds().width());
        clickRow(a, R.id.text_font_recyclerView, 1, 0);
        // After font row 1 the width is 12 = 2 x 2 x 3, so that face measures with both the italic
        // and bold bits set.
        assertEquals(12, text.getBounds().width());

        click(a, R.id.btn_text_alignment);
        click(a, R.id.btn_text_align_type2);
        // Alignment type 2 is expected to map to the third constant of the horizontal align enum.
        assertEquals(2, text.getHorizontalAlign().ordinal());

        click(a, R.id.btn_text_edit);
        click(a, R.id.btn_bitmap_edit_size);
        // The font size field shows 30.0 for a text size of 120, again a quarter of canvas units.
        // Typing 20 therefore gives 80.
        assertEquals("30.0", ((EditText) a.findViewById(R.id.draw_bitmap_edit_fontsize)).getText().toString());
        type(a, R.id.draw_bitmap_edit_fontsize, "20");
        assertEquals(80f, text.getSize(), 0.01f);
        click(a, R.id.btn_bitmap_edit_horizontal);
        // For text, the horizontal flip button sets a mirror flag rather than changing any bitmap.
        assertTrue(text.getMirrorHorizontal());
    }

    @Test
    public void undoRedoAndConfirmedClear() throws Exception {
        NewDrawActivity a = open(null);
        addPicture(a, picture(4, 4));
        addPicture(a, picture(4, 4));
        click(a, R.id.undo_btn);
        assertEquals(1, items(a).size());
        // One undo removes the last picture and one redo brings it back. A second redo has nothing
        // left to redo, so the count stays at 2.
        click(a, R.id.redo_btn);
        assertEquals(2, items(a).size());
        click(a, R.id.redo_btn);
        assertEquals(2, items(a).size());

        click(a, R.id.clear_btn);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Clear asks first. Cancel closes the dialog and leaves both items.
        dialog.findViewById(R.id.CancelBtn).performClick();
        assertEquals(2, items(a).size());
        click(a, R.id.clear_btn);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming closes the dialog and empties the canvas.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(items(a).isEmpty());
    }

    @Test
    public void saveDesignWritesRecordImagesAndThumbnail() throws Exception {
        NewDrawActivity a = open(null);
        addPicture(a, picture(40, 20));
        String name = save(a);
        assertNotNull(name);
        DrawProject project = DrawStorage.loadProject(a, name);
        assertEquals(1, project.objects.size());
        DrawObject obj = project.objects.get(0);
        // A picture item is stored as object type 0 with its canvas width.
        assertEquals(0, obj.mDrawObjectType);
        assertEquals(500f, obj.mWidth, 0.01f);
        // The saved image path is a URI string, so it is parsed before decoding. The decoded image
        // is expected to keep the red left edge.
        Bitmap saved = BitmapFactory.decodeFile(Uri.parse(obj.mBitmapPath).getPath());
        assertEquals(Color.RED, saved.getPixel(0, 0));
        Bitmap thumbnail = BitmapFactory.decodeFile(Uri.parse(project.info.thumbnailPath).getPath());
        // The thumbnail is expected to be 1600 pixels wide.
        assertEquals(1600, thumbnail.getWidth());
        // Saving again replaces the design just saved.
        save(a);
        // A second save of the same screen is expected to write under a new name and remove the
        // first.
        assertFalse(DrawStorage.getAllProjectNames(a).contains(name));

        // A canvas that renders blank (only a white picture) saves nothing, and the screen goes on.
        NewDrawActivity blank = open(null);
        Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        addPicture(blank, white);
        // A canvas holding only a white picture still shows the success toast, but no new project
        // name appears.
        assertNull(save(blank));
    }

    @Test
    public void reopenSavedDesignAndResaveReplacesIt() throws Exception {
        NewDrawActivity first = open(null);
        addPicture(first, picture(40, 20));
        tap(first, 150, 150);
        click(first, R.id.btn_bitmap_edit);
        click(first, R.id.btn_bitmap_edit_rotate);
        type(first, R.id.draw_bitmap_edit_rotate, "45");
        click(first, R.id.btn_bitmap_edit_rotate_clockwise);
        click(first, R.id.btn_bitmap_edit_horizontal);
        click(first, R.id.btn_add_text);
        type(first, R.id.add_text_edittext, "Hi");
        click(first, R.id.button_text_ok);
        click(first, R.id.btn_text_font);
        click(first, R.id.btn_text_edit_italic);
        click(first, R.id.btn_text_alignment);
        click(first, R.id.btn_text_align_type1);
        String name = save(first);

        NewDrawActivity a = open(name);
        List<MksDrawItem> all = items(a);
        assertEquals(2, all.size());
        MksDrawBitmap bitmap = (MksDrawBitmap) all.get(0);
        assertEquals(45f, bitmap.getItemRotate(), 0.01f);
        assertEquals(100f, bitmap.getLocation().x, 0.01f);
        assertEquals(250f, bitmap.getHeight(), 0.01f);
        // The flipped picture shows; filters start again from the unflipped source.
        assertEquals(Color.BLUE, bitmap.getBitmap().getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getSrcBitmap().getPixel(0, 0));
        MksDrawText text = (MksDrawText) all.get(1);
        assertEquals("Hi", text.getText());
        assertEquals(120f, text.getSize(), 0.01f);
        assertTrue(text.getIsItalic());
        assertEquals(1, text.getHorizontalAlign().ordinal());

        String second = save(a);
        assertFalse(DrawStorage.getAllProjectNames(a).contains(name));
        assertTrue(DrawStorage.getAllProjectNames(a).contains(second));
    }

    @Test
    public void nextRefusesEmptyCanvasThenOpensSliceSettings() throws Exception {
        // Built without an intent, so no "name" extra, and the controller is kept so the screen
        // can be paused and resumed.
        ActivityController<NewDrawActivity> controller = Robolectric.buildActivity(NewDrawActivity.class).setup();
        NewDrawActivity a = controller.get();
        click(a, R.id.next_btn);
        // With no items, next only shows the draw-first toast and starts nothing.
        assertEquals(a.getString(R.string.draw_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        addPicture(a, picture(40, 20));
        // Drops the draw-first toast so later toast checks start from a clean slate.
        ShadowToast.reset();
        click(a, R.id.next_btn);
        // Left while saving, the screen takes the next step when it comes back.
        controller.pause();
        // Waits up to about five seconds for the saved project to appear in storage. The extra 50
        // ms and the idle let the worker's follow-up post reach the main looper.
        for (int i = 0; i < 500 && DrawStorage.getAllProjectNames(a).isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        idle();
        // Nothing is started while the screen is paused.
        assertNull(shadowOf(a).getNextStartedActivity());
        controller.resume();
        Intent next = null;
        // After resume, polls for up to about five seconds until the deferred next step starts an
        // activity.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        // The latest dialog shown during the step is closed by the time the next screen starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(NewSliceSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets the saved project's name and the path of a rendered canvas image.
        assertTrue(DrawStorage.getAllProjectNames(a).contains(next.getStringExtra("projectName")));
        Bitmap canvas = BitmapFactory.decodeFile(Uri.parse(next.getStringExtra("path")).getPath());
        assertEquals(1600, canvas.getWidth());
        // The picture sits at 100,100 with width 500, so canvas point 150,150 lies in its red left
        // half.
        assertEquals(Color.RED, canvas.getPixel(150, 150));
    }
}

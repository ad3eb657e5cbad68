package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.Activitys.EngraverTap.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.mksdraw.DrawObject;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;
import evbenor.com.mkslaser.views.mksdraw.DrawStorage;
import evbenor.com.mkslaser.views.mksdraw.ProjectInfo;

/**
 * The saved-designs screen over DrawStorage and the app's image files.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignsJobsTest {

    /** Saves a design with one item (source and processed image) and this thumbnail. */
    static DrawObject save(String name, String thumbnail) {
        Context context = RuntimeEnvironment.getApplication();
        DrawObject item = new DrawObject();
        item.mSrcBitmapPath = image(Color.RED);
        item.mBitmapPath = image(Color.BLACK);
        // The items are wrapped in an ArrayList because Collections.singletonList is fixed-size.
        DrawStorage.saveProject(context, new DrawProject(new ProjectInfo(name, thumbnail),
                new ArrayList<>(Collections.singletonList(item))));
        return item;
    }

    /** A small PNG in the app's image files, as a file:// URI string. */
    static String image(int color) {
        // A 4x4 bitmap filled with one colour, saved through ToolUtil, which returns the URI
        // string.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return ToolUtil.saveBitmapToFile(RuntimeEnvironment.getApplication(), bitmap);
    }

    /**
     * A file that exists but is no image (Robolectric's legacy decoder still makes a blank bitmap
     * of it, so the placeholder the screens show for it on a device cannot be checked here).
     */
    static String notAnImage() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.png");
        Files.write(file.toPath(), "not a picture".getBytes());
        return Uri.fromFile(file).toString();
    }

    static File file(String uri) {
        return new File(Uri.parse(uri).getPath());
    }

    static ImageView thumbnail(RecyclerView grid, int position) {
        // Idling lets the RecyclerView lay out and bind; findViewHolderForAdapterPosition returns
        // null for positions not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_image);
    }

    /** The grid, newest first; select mode; delete removes the record and its images. */
    @Test
    public void browseAndDelete() throws Exception {
        String thumbA = image(Color.BLUE);
        DrawObject older = save("a", thumbA);
        byte[] png = Files.readAllBytes(file(thumbA).toPath());
        boolean[] closed = {false};
        // The resolver shadow supplies thumbA's bytes and records close(), so closed[0] shows the
        // screen closed the stream it opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse(thumbA),
                () -> new ByteArrayInputStream(png) {
                    @Override
                    public void close() {
                        closed[0] = true;
                    }
                });
        // Four designs: a readable thumbnail, a missing file, a non-image and the newest; the grid
        // then counts three of them.
        save("b", "file:///nowhere/missing.png");
        save("c", notAnImage());
        String thumb = image(Color.GREEN);
        DrawObject newest = save("d", thumb);
        SaveProjectActivity activity = Robolectric.buildActivity(SaveProjectActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertTrue(closed[0]);

        View select = activity.findViewById(R.id.select_btn);
        View del = activity.findViewById(R.id.del_btn);
        select.performClick();
        assertTrue(del.isShown() && activity.findViewById(R.id.copy_btn).isShown());
        activity.findViewById(R.id.cancel_btn).performClick();
        assertTrue(select.isShown() && !del.isShown());

        // In select mode the first cell, the newest design d, is selected and deleted.
        select.performClick();
        thumbnail(grid, 0).performClick();
        del.performClick();
        // Delete opens no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Set<String> names = DrawStorage.getAllProjectNames(activity);
        assertFalse(names.contains("d"));
        assertTrue(names.contains("a"));
        assertFalse(file(thumb).exists());
        assertFalse(file(newest.mBitmapPath).exists());
        // Delete removes processed images only; source images stay.
        assertTrue(file(newest.mSrcBitmapPath).exists());
        // The other design's images are left alone.
        assertTrue(file(older.mBitmapPath).exists());
        assertEquals(2, grid.getAdapter().getItemCount());
        // After the delete the screen is back out of select mode.
        assertTrue(select.isShown() && !del.isShown());
    }

    /**
     * Copy needs a selection (a tap outside select mode selects nothing); the copy has new
     * image files (source ones too) and a new name; a screen left while copying still ends it.
     */
    @Test
    public void duplicate() throws Exception {
        DrawObject item = save("a", image(Color.BLUE));
        ActivityController<SaveProjectActivity> controller = Robolectric.buildActivity(SaveProjectActivity.class).setup();
        SaveProjectActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // This tap comes before select mode, so when copy is pressed in select mode nothing is
        // selected and the toast appears.
        thumbnail(grid, 0).performClick();
        activity.findViewById(R.id.select_btn).performClick();
        activity.findViewById(R.id.copy_btn).performClick();
        assertEquals("请先选择", ShadowToast.getTextOfLatestToast());

        thumbnail(grid, 0).performClick();
        activity.findViewById(R.id.copy_btn).performClick();
        // The screen is paused while the copy runs; the success toast still appears, and after
        // resume the progress dialog is closed.
        controller.pause();
        waitFor(() -> "复制成功".equals(ShadowToast.getTextOfLatestToast()));
        controller.resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Set<String> names = DrawStorage.getAllProjectNames(activity);
        assertEquals(2, names.size());
        // With exactly two names, removing "a" leaves the copy's generated name.
        names.remove("a");
        DrawProject copy = DrawStorage.loadProject(activity, names.iterator().next());
        // The thumbnail, processed image and source image each get a new path that exists on disk.
        assertNotEquals(DrawStorage.loadProject(activity, "a").info.thumbnailPath, copy.info.thumbnailPath);
        assertTrue(file(copy.info.thumbnailPath).exists());
        DrawObject copied = copy.objects.get(0);
        assertNotEquals(item.mBitmapPath, copied.mBitmapPath);
        assertTrue(file(copied.mBitmapPath).exists());
        assertNotEquals(item.mSrcBitmapPath, copied.mSrcBitmapPath);
        assertTrue(file(copied.mSrcBitmapPath).exists());
        // The grid shows the copy next to the original.
        assertEquals(2, grid.getAdapter().getItemCount());
    }
}

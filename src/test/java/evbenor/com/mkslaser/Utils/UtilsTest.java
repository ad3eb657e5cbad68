/*
 * Robolectric tests for ToolUtil and CacheUtil. They cover mapping language codes to Locales,
 * cropping a bitmap to its non-white content, the empty-bitmap check, turning white pixels
 * transparent, and clearing the cache while keeping saved project images. Bitmaps come from
 * canvas, which paints black points on white, so the expected crop boxes can be worked out from
 * the coordinates passed in.
 */
package evbenor.com.mkslaser.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import evbenor.com.mkslaser.AppContext;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Context from AppContext, used for the cache directories and the content resolver.
     */
    private final Context ctx = AppContext.getInstance();

    /** A white w x h bitmap with black pixels at the given x, y pairs. */
    private static Bitmap canvas(int w, int h, int... xy) {
        // The varargs are read as x, y pairs, so the count must be even.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int i = 0; i < xy.length; i += 2) {
            b.setPixel(xy[i], xy[i + 1], Color.BLACK);
        }
        return b;
    }

    @Test
    public void languageCodesMapToLocales() {
        // Under the default test configuration, "auto" and the empty string fall back to English,
        // and "jp" maps to the language "ja".
        assertEquals(Locale.SIMPLIFIED_CHINESE, ToolUtil.getLan("zh", null));
        assertEquals("ja", ToolUtil.getLan("jp", null).getLanguage());
        assertEquals("ko", ToolUtil.getLan("ko", null).getLanguage());
        assertEquals("ru", ToolUtil.getLan("ru", null).getLanguage());
        assertEquals("es", ToolUtil.getLan("es", null).getLanguage());
        assertEquals(Locale.ENGLISH, ToolUtil.getLan("auto", null));
        assertEquals(Locale.ENGLISH, ToolUtil.getLan("", null));
        // Switches the Robolectric device qualifiers for the rest of this test, so "auto" now
        // follows the Chinese device language.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals(Locale.SIMPLIFIED_CHINESE, ToolUtil.getLan("auto", null));
    }

    @Test
    public void contentCropGivesBoxAndOffsets() {
        // Black points at (5,7) and (12,20) give a box from x 5 to 12 and y 7 to 20. That is 8 x
        // 14 with offsets 5 and 7, and the second point lands at (7,13) in the crop. The
        // transparent pixel at (30,25) must not widen the box.
        Bitmap b = canvas(40, 30, 5, 7, 12, 20);
        b.setPixel(30, 25, Color.TRANSPARENT);
        List<Object> res = ToolUtil.getContentBitmapNew(b);
        Bitmap crop = (Bitmap) res.get(0);
        assertEquals(8, crop.getWidth());
        assertEquals(14, crop.getHeight());
        assertEquals(5, (int) res.get(1));
        assertEquals(7, (int) res.get(2));
        assertEquals(Color.BLACK, crop.getPixel(7, 13));
        assertEquals(8, ToolUtil.getContentBitmap(b).getWidth());

        // An all-white bitmap has no content. The result then keeps the full 10-pixel width with
        // zero offsets.
        Bitmap blank = canvas(10, 10);
        List<Object> none = ToolUtil.getContentBitmapNew(blank);
        assertEquals(10, ((Bitmap) none.get(0)).getWidth());
        assertEquals(0, (int) none.get(1));
        assertEquals(0, (int) none.get(2));
    }

    @Test
    public void emptyMeansOnlyWhiteOrTransparent() {
        // Null counts as empty, and a transparent pixel keeps the bitmap empty. A single pixel
        // just below white, 254 in each channel, makes it non-empty.
        assertTrue(ToolUtil.isEmptyBitmap(null));
        Bitmap b = canvas(20, 20);
        b.setPixel(3, 3, Color.TRANSPARENT);
        assertTrue(ToolUtil.isEmptyBitmap(b));
        b.setPixel(19, 19, 0xFFFEFEFE);
        assertFalse(ToolUtil.isEmptyBitmap(b));
    }

    @Test
    public void whiteBackgroundBecomesTransparent() {
        // Pure white becomes transparent and the black pixel is kept. The source still reads white
        // afterwards, so the result is a separate bitmap.
        Bitmap b = canvas(4, 4, 1, 1);
        Bitmap out = ToolUtil.removeWhiteBackground(b);
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertEquals(Color.BLACK, out.getPixel(1, 1));
        assertEquals(Color.WHITE, b.getPixel(0, 0));
        assertNull(ToolUtil.removeWhiteBackground(null));
    }

    /**
     * Opens the string as a content URI through the resolver and decodes it. The stream is closed
     * even if decoding throws.
     */
    private Bitmap read(String uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void clearingTheCacheKeepsProjectFiles() throws Exception {
        // Fills the cache with a 5000-byte file in the internal cache, a 2048-byte file under crop
        // in the external cache, and whatever saveImage writes. The total must be non-zero before
        // clearing and exactly "0B" after.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getCacheDir(), "sliced.nc"))) {
            out.write(new byte[5000]);
        }
        new File(ctx.getExternalCacheDir(), "crop").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getExternalCacheDir(), "crop/c.png"))) {
            out.write(new byte[2048]);
        }
        ToolUtil.saveImage(ctx, canvas(50, 50, 1, 1), 100);
        String project = ToolUtil.saveBitmapToFile(ctx, canvas(8, 8, 1, 1));
        assertNotEquals("0B", CacheUtil.getTotalSize(ctx));

        CacheUtil.clearCache(ctx);
        assertEquals("0B", CacheUtil.getTotalSize(ctx));
        // The image saved by saveBitmapToFile must still decode through its returned URI string,
        // with its black pixel at (1,1), after the cache is cleared.
        assertEquals(Color.BLACK, read(project).getPixel(1, 1));
    }
}

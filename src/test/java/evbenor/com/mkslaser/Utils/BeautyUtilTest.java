/*
 * Robolectric tests that feed small hand-built ARGB bitmaps to BeautyUtil's filters and dither and
 * check the pixels that come back. The helpers of, pixels and flat turn a packed colour array into
 * a bitmap and back, so each test states its input and expected output as plain ints.
 */
package evbenor.com.mkslaser.Utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor's picture filters and the slicer's dither. */
@RunWith(RobolectricTestRunner.class)
public class BeautyUtilTest {

    /**
     * Height comes from integer division, so a pixel count that is not a multiple of width drops
     * the last partial row. The array is read row by row with a stride equal to width.
     */
    private static Bitmap of(int width, int... pixels) {
        int height = pixels.length / width;
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.setPixels(pixels, 0, width, 0, 0, width, height);
        return b;
    }

    private static int[] pixels(Bitmap b) {
        // Failing here on a null result turns a filter that returns null into an assertion failure
        // rather than a NullPointerException further on.
        assertNotNull(b);
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    private static Bitmap flat(int size, int color) {
        int[] p = new int[size * size];
        java.util.Arrays.fill(p, color);
        return of(size, p);
    }

    @Test
    public void contrastClampsToTheByteRange() {
        // The row holds greys 64, 128 and 192. With arguments 2 and 0 the test expects the darkest
        // red channel to reach 0 and the lightest to reach 255, so results are clamped and not
        // wrapped.
        Bitmap src = of(3, 0xff404040, 0xff808080, 0xffc0c0c0);
        int[] stronger = pixels(BeautyUtil.beautyImageTestb(src, 2, 0));
        assertEquals(0, Color.red(stronger[0]));
        assertEquals(255, Color.red(stronger[2]));
    }

    @Test
    public void greyAndBlackWhiteKeepSizeAndTransparency() {
        // Index 2 is the fully transparent pixel. Both filters must leave its alpha at 0, and
        // bwImage must keep the 2 x 2 size.
        Bitmap src = of(2, 0xffff0000, 0xff20c040, 0x00000000, 0xff303030);
        assertEquals(0, Color.alpha(pixels(BeautyUtil.beautyImage(src, "black"))[2]));
        Bitmap bw = BeautyUtil.bwImage(src, 128f, 1.6f, 0, false);
        assertEquals(2, bw.getWidth());
        assertEquals(2, bw.getHeight());
        assertEquals(0, Color.alpha(pixels(bw)[2]));
    }

    @Test
    public void sketchIsLighterWithDarkEdges() {
        // The left 20 columns are dark grey and the right 20 are white, so the only edge is at
        // column 20.
        int n = 40;
        int[] src = new int[n * n];
        for (int i = 0; i < src.length; i++) {
            int x = i % n;
            src[i] = x < 20 ? 0xff202020 : Color.WHITE;
        }
        int[] out = pixels(BeautyUtil.testGaussBlur(of(n, src), 10, 10));
        assertEquals(src.length, out.length);
        long before = 0, after = 0;
        for (int i = 0; i < src.length; i++) {
            before += Color.red(src[i]);
            after += Color.red(out[i]);
        }
        assertTrue(after > before);
        // In row 20, column 2 lies deep in the dark half and must come out light. Column 19 is
        // next to the edge and must stay dark. Column 30 is well into the white half and must stay
        // exactly white.
        int row = 20 * n;
        assertTrue(Color.red(out[row + 2]) > 200);
        assertTrue(Color.red(out[row + 19]) < 100);
        assertEquals(Color.WHITE, out[row + 30]);
    }

    @Test
    public void ditherIsPureBlackAndWhite() {
        // A 20 x 20 mid-grey has 400 pixels. About half should turn black, so the check accepts
        // 151 to 249.
        Bitmap grey = flat(20, 0xff808080);
        int[] p = pixels(BeautyUtil.convertGreyImgByFloyd(grey));
        int black = 0;
        for (int c : p) {
            assertTrue(c == Color.BLACK || c == Color.WHITE);
            black += c == Color.BLACK ? 1 : 0;
        }
        assertTrue(black > 150 && black < 250);

        // This 2 x 2 bitmap has a transparent pixel at index 1. The dither keeps that pixel
        // transparent, while getDitherData reports it as white. For the opaque grey, every value
        // it returns has alpha 255.
        Bitmap withHole = of(2, 0xff000000, 0x00000000, 0xffffffff, 0xff000000);
        assertEquals(0, Color.alpha(pixels(BeautyUtil.convertGreyImgByFloyd(withHole))[1]));
        int[] data = BeautyUtil.getDitherData(withHole);
        assertEquals(4, data.length);
        assertEquals(Color.BLACK, data[0]);
        assertEquals(Color.WHITE, data[1]);
        for (int c : BeautyUtil.getDitherData(grey)) {
            assertEquals(255, Color.alpha(c));
        }
    }
}

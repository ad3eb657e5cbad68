/*
 * Produces mirrored copies of a bitmap by reading its pixels into one array, remapping every
 * position row by row, and building a new bitmap of the same width and height.
 */
package evbenor.com.mkslaser.Utils;

import android.graphics.Bitmap;

/**
 * Mirrored copies of pictures, alpha kept.
 */
public class BitmapUtils {

    /** Left and right swapped. */
    public static Bitmap flipBitmapHorizontal(Bitmap src) {
        return flip(src, true);
    }

    /** Top and bottom swapped. */
    public static Bitmap flipBitmapVertical(Bitmap src) {
        return flip(src, false);
    }

    private static Bitmap flip(Bitmap src, boolean horizontal) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] p = BeautyUtil.getPixels(src);
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Horizontal reads column w-1-x of the same row and vertical reads row h-1-y of
                // the same column; with w=4, x=0 takes index y*4+3.
                out[y * w + x] = horizontal ? p[y * w + w - 1 - x] : p[(h - 1 - y) * w + x];
            }
        }
        return BeautyUtil.toBitmap(out, w, h);
    }
}

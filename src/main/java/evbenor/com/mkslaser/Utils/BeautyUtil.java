package evbenor.com.mkslaser.Utils;

import android.graphics.Bitmap;

/**
 * Picture filters of the editor and the dither of the raster slicer. Each filter returns a new
 * bitmap of the same size, leaves its input alone and keeps every pixel's alpha. Grey levels use
 * the slicer's weights, 0.3 R + 0.59 G + 0.11 B.
 */
public class BeautyUtil {

    /** The ARGB pixels of b, row by row. */
    static int[] getPixels(Bitmap b) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return pixels;
    }

    static Bitmap toBitmap(int[] pixels, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.setPixels(pixels, 0, width, 0, 0, width, height);
        return b;
    }

    private static int grey(int c) {
        return (int) (((c >> 16) & 0xff) * .3 + ((c >> 8) & 0xff) * .59 + (c & 0xff) * .11);
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    /** Grey level v with the alpha of c. */
    private static int withGrey(int c, int v) {
        return (c & 0xff000000) | v << 16 | v << 8 | v;
    }

    /** Stretches each channel around mid-grey by contrast (1 keeps it), then adds bright. */
    public static Bitmap beautyImageTestb(Bitmap src, float contrast, float bright) {
        int[] p = getPixels(src);
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            int r = clamp((((c >> 16) & 0xff) - 128) * contrast + 128 + bright);
            int g = clamp((((c >> 8) & 0xff) - 128) * contrast + 128 + bright);
            int b = clamp(((c & 0xff) - 128) * contrast + 128 + bright);
            p[i] = (c & 0xff000000) | r << 16 | g << 8 | b;
        }
        return toBitmap(p, src.getWidth(), src.getHeight());
    }

    /** The grey picture. "black" is the only mode in use; any other gives the same. */
    public static Bitmap beautyImage(Bitmap src, String mode) {
        int[] p = getPixels(src);
        for (int i = 0; i < p.length; i++) {
            p[i] = withGrey(p[i], grey(p[i]));
        }
        return toBitmap(p, src.getWidth(), src.getHeight());
    }

    /**
     * Black where the grey level is below threshold, white elsewhere. contrast and bright are not
     * applied again, as the caller has applied them already; flag is not used.
     */
    public static Bitmap bwImage(Bitmap src, float threshold, float contrast, float bright, boolean flag) {
        int[] p = getPixels(src);
        for (int i = 0; i < p.length; i++) {
            p[i] = withGrey(p[i], grey(p[i]) < threshold ? 0 : 255);
        }
        return toBitmap(p, src.getWidth(), src.getHeight());
    }

    /**
     * Pencil sketch: the grey picture colour-dodged by a Gaussian blur (radius, sigma) of its
     * negative. Flat areas turn white and edges dark.
     */
    public static Bitmap testGaussBlur(Bitmap src, int radius, int sigma) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] p = getPixels(src);
        float[] negative = new float[p.length];
        for (int i = 0; i < p.length; i++) {
            negative[i] = 255 - grey(p[i]);
        }
        float[] kernel = new float[2 * radius + 1];
        float sum = 0;
        for (int k = -radius; k <= radius; k++) {
            kernel[k + radius] = (float) Math.exp(-k * k / (2.0 * Math.max(sigma, 1) * Math.max(sigma, 1)));
            sum += kernel[k + radius];
        }
        float[] rows = new float[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float acc = 0;
                for (int k = -radius; k <= radius; k++) {
                    acc += kernel[k + radius] * negative[y * w + Math.min(w - 1, Math.max(0, x + k))];
                }
                rows[y * w + x] = acc / sum;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float blur = 0;
                for (int k = -radius; k <= radius; k++) {
                    blur += kernel[k + radius] * rows[Math.min(h - 1, Math.max(0, y + k)) * w + x];
                }
                blur /= sum;
                int i = y * w + x;
                p[i] = withGrey(p[i], blur >= 255 ? 255 : clamp(grey(p[i]) * 255 / (255 - blur)));
            }
        }
        return toBitmap(p, w, h);
    }

    /**
     * Floyd-Steinberg error diffusion of the grey level, seen over white, to opaque black
     * 0xFF000000 or white 0xFFFFFFFF.
     */
    private static int[] dither(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] p = getPixels(src);
        float[] g = new float[p.length];
        for (int i = 0; i < p.length; i++) {
            g[i] = 255 - (p[i] >>> 24) * (255 - grey(p[i])) / 255f;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float error = g[i] < 128 ? g[i] : g[i] - 255;
                p[i] = g[i] < 128 ? 0xff000000 : 0xffffffff;
                if (x + 1 < w) {
                    g[i + 1] += error * 7 / 16;
                }
                if (y + 1 < h) {
                    if (x > 0) {
                        g[i + w - 1] += error * 3 / 16;
                    }
                    g[i + w] += error * 5 / 16;
                    if (x + 1 < w) {
                        g[i + w + 1] += error / 16;
                    }
                }
            }
        }
        return p;
    }

    /** Dithered to pure black and white, keeping each pixel's alpha. */
    public static Bitmap convertGreyImgByFloyd(Bitmap src) {
        int[] alpha = getPixels(src);
        int[] p = dither(src);
        for (int i = 0; i < p.length; i++) {
            p[i] = (alpha[i] & 0xff000000) | (p[i] & 0xffffff);
        }
        return toBitmap(p, src.getWidth(), src.getHeight());
    }

    /** The dither as opaque ARGB pixels, row by row, for the slicer. */
    public static int[] getDitherData(Bitmap src) {
        return dither(src);
    }
}

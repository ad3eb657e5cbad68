package evbenor.com.mkslaser.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.FileDialog;
import evbenor.com.mkslaser.views.InputDialog;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;

/**
 * Helpers shared by the screens and the links.
 */
public class ToolUtil {

    /** The last work coordinate offset reported (WCO), used to turn MPos into work positions. */
    private static BigDecimal[] workOffset = {BigDecimal.ZERO, BigDecimal.ZERO};

    /**
     * Reads every complete "<State|MPos:x,y,z|...>" report in the text into
     * Constants.currentLaserInfo. The state maps idle, jog, run and hold to IDLE, JOG, PRINTING and
     * PAUSE; any other state is kept in capitals. Positions are work coordinates: WPos as given, or
     * MPos less the last WCO. A report without a position leaves the position alone, and text that
     * is not a complete report changes nothing.
     */
    public static void getLaserInfoFromString(String s) {
        if (s == null) {
            return;
        }
        LaserInfo info = Constants.currentLaserInfo;
        int start = s.indexOf('<');
        while (start >= 0) {
            int end = s.indexOf('>', start);
            if (end < 0) {
                return;
            }
            String[] fields = s.substring(start + 1, end).split("\\|");
            String state = fields[0].split(":")[0].trim().toLowerCase();
            if (!state.isEmpty()) {
                if (state.contains("idle")) {
                    info.setStatus("IDLE");
                } else if (state.contains("jog")) {
                    info.setStatus("JOG");
                } else if (state.contains("run")) {
                    info.setStatus("PRINTING");
                } else if (state.contains("hold")) {
                    info.setStatus("PAUSE");
                } else {
                    info.setStatus(state.toUpperCase());
                }
            }
            BigDecimal[] mPos = null;
            BigDecimal[] wPos = null;
            for (int i = 1; i < fields.length; i++) {
                BigDecimal[] xy = parseXY(fields[i]);
                if (xy == null) {
                    continue;
                }
                if (fields[i].startsWith("WCO:")) {
                    workOffset = xy;
                } else if (fields[i].startsWith("MPos:")) {
                    mPos = xy;
                } else if (fields[i].startsWith("WPos:")) {
                    wPos = xy;
                }
            }
            if (wPos == null && mPos != null) {
                wPos = new BigDecimal[]{mPos[0].subtract(workOffset[0]), mPos[1].subtract(workOffset[1])};
            }
            if (wPos != null) {
                info.setxPos(wPos[0].toPlainString());
                info.setyPos(wPos[1].toPlainString());
            }
            start = s.indexOf('<', end);
        }
    }

    /** The first two numbers of a "Name:x,y,..." field, or null when they do not parse. */
    private static BigDecimal[] parseXY(String field) {
        int colon = field.indexOf(':');
        String[] values = field.substring(colon + 1).split(",");
        if (colon < 0 || values.length < 2) {
            return null;
        }
        try {
            return new BigDecimal[]{new BigDecimal(values[0].trim()), new BigDecimal(values[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A new, not yet shown two-button dialog. */
    public static NormalDialog openDialog(Context context) {
        return new NormalDialog(context, R.style.AppDialog);
    }

    /** A new, not yet shown dialog with cancel, engrave and frame buttons. */
    public static FileDialog openFileDialog(Context context) {
        return new FileDialog(context, R.layout.dialog_file, R.style.AppDialog);
    }

    /** A new, not yet shown dialog with a text field. */
    public static InputDialog openInputDialog(Context context) {
        return new InputDialog(context, R.layout.dialog_input, R.style.AppDialog);
    }

    /** A new, not yet shown dialog with a 0-100 progress bar. */
    public static ProgressDialog openProgressDialog(Context context) {
        return new ProgressDialog(context, R.layout.dialog_progress, R.style.AppDialog);
    }

    /** The bitmap smoothly scaled to exactly width by height. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap with both sides scaled by the factor (at least 1 px). */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return scaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }

    /**
     * Saves a hand-over image under the cache as PNG (lossless, so white stays exactly white; the
     * quality is therefore unused). Returns its file:// URI string, or null on failure.
     */
    public static String saveImage(Context context, Bitmap bitmap, int quality) {
        return savePng(new File(context.getCacheDir(), "images"), bitmap);
    }

    /**
     * Saves a project image (thumbnail, item source or result) as PNG in the app's files, which
     * clearing the cache leaves alone. Returns its file:// URI string, or null on failure.
     */
    public static String saveBitmapToFile(Context context, Bitmap bitmap) {
        return savePng(new File(context.getFilesDir(), "images"), bitmap);
    }

    private static String savePng(File dir, Bitmap bitmap) {
        if (bitmap == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        try {
            File file = File.createTempFile("img_", ".png", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    file.delete();
                    return null;
                }
            }
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes an image given as a file:// or content:// URI string or a plain path; silent on failure. */
    public static void deleteImageFromPath(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            Uri uri = Uri.parse(path);
            if ("content".equals(uri.getScheme())) {
                AppContext.getInstance().getContentResolver().delete(uri, null, null);
            } else {
                new File("file".equals(uri.getScheme()) ? uri.getPath() : path).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new empty file for the camera to write, in the app's external pictures (or internal files)
     * directory, both shared through the FileProvider. Null when it cannot be made.
     */
    public static File createImageFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        try {
            dir.mkdirs();
            return File.createTempFile("photo_", ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Blank means fully transparent or exactly opaque white, the pixels the slicer skips. */
    private static boolean isBlank(int pixel) {
        return pixel >>> 24 == 0 || pixel == 0xFFFFFFFF;
    }

    /** {left, top, right, bottom} (right and bottom exclusive) of the non-blank pixels, or null. */
    private static int[] contentBounds(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] row = new int[w];
        int left = w, top = -1, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (!isBlank(row[x])) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                }
            }
        }
        return top < 0 ? null : new int[]{left, top, right + 1, bottom + 1};
    }

    /** True for null, an empty bitmap, or one with only white or transparent pixels. */
    public static boolean isEmptyBitmap(Bitmap bitmap) {
        return bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0
                || contentBounds(bitmap) == null;
    }

    /** The bitmap cut to its content (the whole bitmap when it has none). */
    public static Bitmap getContentBitmap(Bitmap bitmap) {
        return (Bitmap) getContentBitmapNew(bitmap).get(0);
    }

    /**
     * The bitmap cut to its content: [0] the cut bitmap, [1] and [2] the Integer x and y of its
     * top left corner in the given bitmap. A bitmap without content is returned whole at 0, 0.
     */
    public static List<Object> getContentBitmapNew(Bitmap bitmap) {
        List<Object> result = new ArrayList<>();
        int[] b = contentBounds(bitmap);
        if (b == null) {
            result.add(bitmap);
            result.add(0);
            result.add(0);
        } else {
            result.add(Bitmap.createBitmap(bitmap, b[0], b[1], b[2] - b[0], b[3] - b[1]));
            result.add(b[0]);
            result.add(b[1]);
        }
        return result;
    }

    /** A copy in which the white pixels are transparent; null for a missing or empty bitmap. */
    public static Bitmap removeWhiteBackground(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0xFFFFFFFF) {
                pixels[i] = 0;
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** True when a network (Wi-Fi or mobile) is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The Locale for a LANGUAGE code: zh, en, jp, ko, de, ru, es, fr, it. "auto", "" and unknown
     * codes follow the system: Chinese when its language is Chinese, English otherwise. The editor
     * is left as it is; the code is already stored under LANGUAGE.
     */
    public static Locale getLan(String code, SharedPreferences.Editor editor) {
        switch (code == null ? "" : code) {
            case "zh":
                return Locale.SIMPLIFIED_CHINESE;
            case "en":
                return Locale.ENGLISH;
            case "jp":
                return Locale.JAPANESE;
            case "ko":
                return Locale.KOREAN;
            case "de":
                return Locale.GERMAN;
            case "ru":
                return Constants.Locale_RUSSIA;
            case "es":
                return Constants.Locale_Es;
            case "fr":
                return Locale.FRENCH;
            case "it":
                return Locale.ITALIAN;
            default:
                Locale system = Resources.getSystem().getConfiguration().locale;
                return system.toString().contains("zh") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        }
    }
}

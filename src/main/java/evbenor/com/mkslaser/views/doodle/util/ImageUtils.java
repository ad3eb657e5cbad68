package evbenor.com.mkslaser.views.doodle.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

/**
 * Image helpers for the doodle screens.
 */
public class ImageUtils {
    /** Adds a saved JPEG file to the media store, so galleries list it. */
    public static void addImage(ContentResolver cr, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}

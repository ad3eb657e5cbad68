package evbenor.com.mkslaser.views.doodle.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers for the doodle screens.
 */
public class Util {
    /** Closes c, if any, ignoring errors. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}

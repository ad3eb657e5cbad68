package evbenor.com.mkslaser.views.doodle.util;

/**
 * Logging switch of the doodle screens.
 */
public class LogUtil {
    /** Whether doodle debug logs are written. */
    public static boolean sIsLog = false;
}

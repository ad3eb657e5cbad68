package evbenor.com.mkslaser.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import evbenor.com.mkslaser.AppContext;

/**
 * Settings and live flags shared by screens, services and worker threads. A value put on one thread
 * is seen by the next get on any thread.
 */
public class PrefUtil {
    private static final String PREF_NAME = "MKSLASER_settings";
    private static PrefUtil instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PrefUtil(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Made from the application on first use, and again if the application was replaced.
     */
    public static synchronized PrefUtil getInstance() {
        if (instance == null || instance.context != AppContext.getInstance()) {
            instance = new PrefUtil(AppContext.getInstance());
        }
        return instance;
    }

    public boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String get(String key, String def) {
        return prefs.getString(key, def);
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}

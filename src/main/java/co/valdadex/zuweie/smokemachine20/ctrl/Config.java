package co.valdadex.zuweie.smokemachine20.ctrl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's int settings, kept in SharedPreferences so that they outlive the process.
 * SmokerApp registers the context once at start.
 */
public class Config {

    static final String PREFS_NAME = "smoker_config";

    private static SharedPreferences prefs;

    public static void register(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 when the key was never set.
     */
    public static int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}

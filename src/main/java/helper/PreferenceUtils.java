/*
 * Thin typed getters and setters over the app_preferences file that ActivationManager opens. The
 * setters use apply, so a new value is visible at once in memory while the disk write happens
 * later.
 */
package helper;

import android.content.SharedPreferences;

import com.velvavan.tec.app.MyApp;

import manager.ActivationManager;

/**
 * Reads and writes the app's preferences.
 */
public final class PreferenceUtils {
    private PreferenceUtils() {
    }

    /**
     * The file is looked up on every call through MyApp.instance, so the application must exist
     * before any use.
     */
    private static SharedPreferences preferences() {
        return ActivationManager.getPreferences(MyApp.instance);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns 0 when the key is missing.
     */
    public static long getLong(String key) {
        return preferences().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}

/*
 * Keeps the device's activation data in the private preferences file app_preferences, which
 * PreferenceUtils, UserSession and the location listeners also use. Reads fall back to fixed
 * defaults. The activation key is created on first request and reused after that.
 */
package manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velvavan.tec.app.MyApp;

import java.util.UUID;

/**
 * The device's activation: its key, its state and the user id the server gave it.
 */
public final class ActivationManager {
    public static final String PREFERENCES = "app_preferences";

    private ActivationManager() {
    }

    /**
     * The application context is used so every caller, activity or not, reaches the same file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The user id stored on activation, -1 when there is none. */
    public static long getUserId(Context context) {
        return getPreferences(context).getLong("user_id", -1L);
    }

    public static String getAccount(Context context) {
        return getPreferences(context).getString("user_account", null);
    }

    /** "activate_failed" after a failed activation, "activated" after a successful one, else "". */
    public static String getActivationState(Context context) {
        return getPreferences(context).getString("activate_state", "");
    }

    public static void setActivationState(Context context, String state) {
        getPreferences(context).edit().putString("activate_state", state).apply();
    }

    public static String getDeviceInfo(Context context) {
        // Gives text of the form "MANUFACTURER MODEL; Android RELEASE", built from the Build
        // fields.
        return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE;
    }

    public static String getVersion() {
        try {
            return MyApp.instance.getPackageManager().getPackageInfo(MyApp.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version is returned when the package cannot be found.
            return "";
        }
    }

    /** The device's own key, made once and kept. */
    public static synchronized String getActivationKey(Context context) {
        String key = getPreferences(context).getString("activation_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            getPreferences(context).edit().putString("activation_key", key).apply();
        }
        return key;
    }
}

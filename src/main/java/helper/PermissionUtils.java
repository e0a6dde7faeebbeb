/*
 * Answers three yes/no questions from the shared preferences and the permission state: whether the
 * location tip was switched on (gps_switch_status_show), whether either location permission is
 * granted, and whether the device counts as activated (app_activate). Both preference flags
 * default to false.
 */
package helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Which permission tips to show and whether the chat may connect.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    /** The location tip is on once the main screen has switched it on. */
    public static boolean isPermissionTipEnabled() {
        return PreferenceUtils.getBoolean("gps_switch_status_show", false);
    }

    public static boolean hasPermission(Context context) {
        // A grant of coarse location alone is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The chat needs an activated device. */
    public static boolean canConnectChat() {
        return PreferenceUtils.getBoolean("app_activate", false);
    }
}

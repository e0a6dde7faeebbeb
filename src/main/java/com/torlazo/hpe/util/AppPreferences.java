/*
 * Static access to one private SharedPreferences file, opened on first use and shared from then
 * on. saveMasterPackage writes at once with commit. getPackageName reads the key made from an
 * appId and returns null when that key is not stored.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push service's preferences: the master package and the package of each appId.
 */
public final class AppPreferences {
    public static SharedPreferences preferences;

    private AppPreferences() {
    }

    /**
     * Synchronized so that two first calls can't both open the file; the context matters only on
     * the first call.
     */
    private static synchronized SharedPreferences get(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("hpnsPreferences", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static void saveMasterPackage(Context context, String packageName) {
        get(context).edit().putString("MasterPackage", packageName).commit();
    }

    public static String getPackageName(Context context, int appId) {
        return get(context).getString("PackageName_" + appId, null);
    }
}

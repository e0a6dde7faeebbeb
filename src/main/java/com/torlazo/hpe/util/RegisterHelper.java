/*
 * Builds the CHECK intent with this app's package name and a version extra. It sends the intent to
 * every service on the device that declares a filter for it, starting each one by its explicit
 * component.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Asks every push service on the device which one is the master.
 */
public final class RegisterHelper {
    private RegisterHelper() {
    }

    public static void checkMaster(Context context) {
        Intent check = new Intent("com.nq.hpns.android.intent.CHECK")
                .putExtra("packageName", context.getPackageName())
                .putExtra("version", 10);
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(check, 0)) {
            // Each target is named explicitly because recent Android releases refuse to start
            // services from implicit intents.
            Intent intent = new Intent(check).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            context.startService(intent);
        }
    }
}

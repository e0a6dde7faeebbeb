/*
 * Thin wrapper that maps each level onto android.util.Log. logException always writes under the
 * HpnsService tag and includes the exception's stack trace.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.util.Log;

/**
 * Log helper of the push service.
 */
public final class HpnsLogger {
    private HpnsLogger() {
    }

    public static void debug(String tag, Context context, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, Context context, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(Exception e) {
        Log.e("HpnsService", "exception", e);
    }
}

/*
 * Writes a debug line with the caller-supplied line number appended as (line N).
 */
package utils;

import android.util.Log;

/**
 * Debug log that names the line it was called from.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(int line, String tag, String msg) {
        Log.d(tag, msg + " (line " + line + ")");
    }
}

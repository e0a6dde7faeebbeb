/*
 * Static helpers: logging gated by debug, with a chunked variant; loading assets/channel.json into
 * channelInfo[0]; and rounding dp to pixels.
 */
package utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Logging, the channel info the app ships, and unit conversion.
 */
public final class AppUtils {
    public static boolean debug = true;
    public static boolean channelLoaded;
    /** [0] the channel JSON shipped in assets/channel.json, [1] a fallback; null when missing. */
    public static String[] channelInfo = new String[2];

    private AppUtils() {
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    /** Logs a long message in pieces, since logcat cuts long lines. */
    public static void logLong(String tag, String msg) {
        // A 7000-character message logs as pieces 0–2999, 3000–5999 and 6000–6999. An empty
        // message logs nothing.
        for (int i = 0; i < msg.length(); i += 3000) {
            log(tag, msg.substring(i, Math.min(msg.length(), i + 3000)));
        }
    }

    public static void loadChannelInfo(Context context) {
        try (InputStream in = context.getAssets().open("channel.json")) {
            channelInfo[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("AppUtils", "loadChannelInfo: " + e);
        }
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5,
        // plus 0.5 is 5.0, stored as 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

/*
 * Routes one permission answer to one callback kept in a static slot. request stores the callback
 * and opens the system dialog with code 3, unless the activity is a BaseLocationActivity whose
 * requesting flag is set. onResult empties the slot and then hands the answer over.
 */
package helper;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.velvavan.tec.base.BaseLocationActivity;

/**
 * Asks for permissions and hands the answer to a callback; while the screen's own request is
 * still open, the callback hears that request's answer instead of a second request.
 */
public final class LocationPermissionHelper {
    public static final int REQUEST_CODE = 3;
    private static Callback pending;

    public interface Callback {
        void onResult(boolean granted);
    }

    private LocationPermissionHelper() {
    }

    public static void request(Activity activity, Callback callback, String[] permissions) {
        // Only one callback is kept, so a second request before an answer replaces the first, and
        // the first never hears back.
        pending = callback;
        if (!(activity instanceof BaseLocationActivity && ((BaseLocationActivity) activity).requesting)) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }

    /** Called with the answer of the system's permission dialog. */
    public static void onResult(boolean granted) {
        if (pending != null) {
            Callback callback = pending;
            // The slot is cleared before the call, so a callback that requests again keeps its new
            // callback.
            pending = null;
            callback.onResult(granted);
        }
    }
}

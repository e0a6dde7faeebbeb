package helper;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks for permissions and hands the answer to a callback.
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
        pending = callback;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /** Called with the answer of the system's permission dialog. */
    public static void onResult(int requestCode, boolean granted) {
        if (requestCode == REQUEST_CODE && pending != null) {
            Callback callback = pending;
            pending = null;
            callback.onResult(granted);
        }
    }
}

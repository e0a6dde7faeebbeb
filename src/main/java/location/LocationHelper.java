/*
 * Holds the context that the dialog button listeners read; it must be set before they run.
 */
package location;

import android.content.Context;

/**
 * The screen that asks for the location permission.
 */
public final class LocationHelper {
    public static Context context;

    private LocationHelper() {
    }
}

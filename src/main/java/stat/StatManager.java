/*
 * Lazy singleton made on the first getInstance call; later calls ignore their context argument.
 */
package stat;

import android.content.Context;

/**
 * Usage statistics of the app.
 */
public final class StatManager {
    private static StatManager instance;
    public final Context context;

    private StatManager(Context context) {
        // Keeps the application context, never the caller's activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized StatManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatManager(context);
        }
        return instance;
    }
}

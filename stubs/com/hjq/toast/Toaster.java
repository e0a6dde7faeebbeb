package com.hjq.toast;

import android.app.Application;
import android.widget.Toast;

/**
 * Stand-in for the toast library (not served by the registries here): shows a plain Toast.
 */
public final class Toaster {
    private static Application application;

    private Toaster() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void show(CharSequence text) {
        // Every text gets Toast.LENGTH_SHORT here, whatever its length.
        Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Places a phone call straight to callback.phone with ACTION_CALL. It starts from the application
 * context, which is why FLAG_ACTIVITY_NEW_TASK is added, and the call permission must already be
 * granted.
 */
package com.velvavan.tec;

import android.content.Intent;
import android.net.Uri;

import com.velvavan.tec.app.MyApp;

/**
 * Calls the number the permission callback was given.
 */
public class DialRunnable implements Runnable {
    private final X5BrowserActivity.MainWebViewClient.PermissionCallback callback;

    public DialRunnable(X5BrowserActivity.MainWebViewClient.PermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callback.phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.instance.startActivity(intent);
    }
}

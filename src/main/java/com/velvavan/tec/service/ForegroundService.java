/*
 * Runs as a started service that moves itself to the foreground with a low-importance notification
 * and asks to be restarted if the system kills it. It creates no binding.
 */
package com.velvavan.tec.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.velvavan.tec.male.R;

/**
 * Keeps the app in the foreground with a notification while the main screen lives.
 */
public class ForegroundService extends Service {
    private static final String CHANNEL = "foreground";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26. Older devices skip this step, and the
        // builder then ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            // This runs on every start command, and that is harmless: creating a channel whose id
            // already exists with the same values does nothing.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The notification id must be non-zero for startForeground. Reusing 1 on each start
        // updates the same notification and does not add a second one.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.icon_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.foreground_text))
                .build());
        // START_STICKY makes the system restart the service after a kill, possibly with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

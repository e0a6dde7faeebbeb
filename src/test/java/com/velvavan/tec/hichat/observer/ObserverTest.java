/*
 * Robolectric tests for NetworkChangeReceiver and BroadcastService. A connectivity broadcast
 * always notifies the registered listeners, and when the network is up it also starts
 * BroadcastService once for each pending task, marked by an int "type" extra. The service with
 * type 2 activates against the fake server and with type 1 uploads the push token. Each case is
 * set up by writing straight into ActivationManager's preferences; queued counts the requests the
 * service issues.
 */
package com.velvavan.tec.hichat.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicInteger;

import manager.ActivationManager;
import testing.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class ObserverTest extends ServerTest {

    /**
     * Stores the value with the putter that matches its boxed class, and ignores any other type.
     * commit writes synchronously, so the service reads the value at once.
     */
    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = ActivationManager.getPreferences(app).edit();
        if (value instanceof String) editor.putString(key, (String) value);
        if (value instanceof Long) editor.putLong(key, (Long) value);
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        editor.commit();
    }

    private void startBroadcastService(Intent intent) {
        // Runs onStartCommand with the given intent, flags 0 and start id 1.
        Robolectric.buildService(BroadcastService.class, intent).create().startCommand(0, 1);
    }

    private AtomicInteger connectivityChange() {
        AtomicInteger heard = new AtomicInteger();
        // The listener list is static, so it is cleared first; otherwise listeners left by earlier
        // tests would be counted too.
        NetworkChangeReceiver.mListeners.clear();
        NetworkChangeReceiver.mListeners.add(heard::incrementAndGet);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper lets the receiver handle the broadcast before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void connectedStartsThePendingWork() {
        prefs("activate_state", "activate_failed");
        prefs("user_account", "u1");
        assertEquals(1, connectivityChange().get());
        // With activation failed and an account stored, three services start, with types 2, 0 and
        // 1 in that order.
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("type", -1));
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("type", -1));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("type", -1));
        assertNull(shadowOf(app).getNextStartedService());

        // With the state in upper case, the user logged in and the token already uploaded, no
        // service starts.
        prefs("activate_state", "ACTIVATE_FAILED");
        prefs("loginStatus", 1);
        prefs("uploadPNTokenFlag", true);
        connectivityChange();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void disconnectedOnlyTellsTheListeners() {
        prefs("activate_state", "activate_failed");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected active network still reaches the listeners but starts no service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(1, connectivityChange().get());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void activationStoresTheUserId() {
        // A mixed-case failed state still lets type 2 activate. The stored user id must equal the
        // one the server gave this activation key.
        prefs("activate_state", "Activate_Failed");
        startBroadcastService(new Intent(app, BroadcastService.class).putExtra("type", 2));
        awaitRequests();
        long userId = server.users.get(ActivationManager.getActivationKey(app));
        assertEquals(userId, ActivationManager.getUserId(app));
        assertEquals("activated", ActivationManager.getActivationState(app));
    }

    @Test
    public void activationWithTheServerDownStaysFailed() {
        prefs("activate_state", "activate_failed");
        server.stop();
        startBroadcastService(new Intent(app, BroadcastService.class).putExtra("type", 2));
        // The request is queued even though the server is down; afterwards the user id stays -1
        // and the state stays failed.
        assertEquals(1, queued.get());
        awaitRequests();
        assertEquals(-1, ActivationManager.getUserId(app));
        assertEquals("activate_failed", ActivationManager.getActivationState(app));
    }

    @Test
    public void pushTokenUploadSetsTheFlagOnlyOnSuccess() {
        prefs("push_token", "tok");
        prefs("user_id", 5L);
        startBroadcastService(new Intent(app, BroadcastService.class).putExtra("type", 1));
        awaitRequests();
        // User 5 is unknown to the server at first, so the upload is refused and the flag stays
        // false.
        assertFalse("unknown user is refused", ActivationManager.getPreferences(app).getBoolean("uploadPNTokenFlag", false));

        // Once the server knows user 5, the token is stored under that id and the flag is set.
        server.users.put("key", 5L);
        startBroadcastService(new Intent(app, BroadcastService.class).putExtra("type", 1));
        awaitRequests();
        assertEquals("tok", server.pushTokens.get(5L));
        assertTrue(ActivationManager.getPreferences(app).getBoolean("uploadPNTokenFlag", false));
    }

    @Test
    public void noTypeSendsNothing() {
        prefs("activate_state", "activate_failed");
        // A null intent, type 0, a missing type, and type 2 with the state already activated all
        // leave queued at 0.
        Robolectric.buildService(BroadcastService.class).create().get().onStartCommand(null, 0, 1);
        startBroadcastService(new Intent(app, BroadcastService.class).putExtra("type", 0));
        startBroadcastService(new Intent(app, BroadcastService.class));
        prefs("activate_state", "activated");
        startBroadcastService(new Intent(app, BroadcastService.class).putExtra("type", 2));
        assertEquals(0, queued.get());
    }
}

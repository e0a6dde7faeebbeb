package com.velvavan.tec.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velvavan.tec.chat.ChatManager;
import com.velvavan.tec.service.ForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import helper.BadgeCache;
import helper.PreferenceUtils;
import manager.ActivationManager;
import testing.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void clearBadges() {
        BadgeCache.badges.clear();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequests();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startActivatesLoadsWordsAndConnects() {
        launch();
        assertNotNull(activity.homeFragment);
        assertTrue(activity.homeFragment.isVisible());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals((long) server.users.get(ActivationManager.getActivationKey(app)), ActivationManager.getUserId(app));
        assertTrue(PreferenceUtils.getBoolean("app_activate", false));
        await(() -> PreferenceUtils.getString("filter_words", "").contains("转账"));
        assertNotNull(ChatManager.webViewManager);
        assertSame(activity.presenter, ChatManager.chatService.notifyCallback);
    }
}

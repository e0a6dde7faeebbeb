/*
 * Robolectric tests for MainActivity and the screens it opens. launch() builds the activity, runs
 * the work it posts and waits for its server requests. After that, tests click tabs and menu
 * entries and read the started intents, dialogs, toasts, preferences and ConsultServer state.
 * BadgeCache is static, so it is emptied before each test. chatOnServer puts chats on the fake
 * server directly, so the consult list and the clean flow can load them. Some tests also build
 * CityActivity, ConsultActivity or SettingsActivity from the intents MainActivity starts, to check
 * the whole round trip.
 */
package com.velvavan.tec.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.velvavan.tec.chat.ChatManager;
import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.ChatItem;
import com.velvavan.tec.ui.activity.chat2.h5.ChatH5Activity;
import com.velvavan.tec.ui.activity.city.CityActivity;
import com.velvavan.tec.ui.activity.consult.ConsultActivity;
import com.velvavan.tec.ui.activity.feedback.FeedBackActivity;
import com.velvavan.tec.ui.activity.person.PersonActivity;
import com.velvavan.tec.ui.activity.setting.SettingsActivity;
import com.velvavan.tec.service.ForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.webview.WebViewManager;
import server.ConsultServer;
import utils.AppUtils;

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
        // Without this, badges created by an earlier test's launch would still be here.
        BadgeCache.badges.clear();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The main looper is idled before awaitRequests, so that requests posted by setup are sent
        // before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequests();
    }

    /** Answers the permission request the screen has open, as the system does. */
    private void answerPermissions(int result) {
        // Takes the permission request the activity started for result and answers it for both
        // location permissions at once. A result of -1 means denied and 0 means granted, as
        // PackageManager defines them.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", activity.locationPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startActivatesLoadsWordsAndConnects() {
        launch();
        assertNotNull(activity.homeFragment);
        assertTrue(activity.homeFragment.isVisible());
        // The first service started is ForegroundService; running it must post a foreground
        // notification.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The stored user id must match the one the server issued for this activation key.
        assertEquals((long) server.users.get(ActivationManager.getActivationKey(app)), ActivationManager.getUserId(app));
        assertTrue(PreferenceUtils.getBoolean("app_activate", false));
        // The filter words arrive in a later request, hence await rather than an assert.
        await(() -> PreferenceUtils.getString("filter_words", "").contains("转账"));
        assertNotNull(ChatManager.webViewManager);
        // The presenter is registered as the chat service's notify callback, which is how the
        // badge test's doctor message reaches this screen.
        assertSame(activity.presenter, ChatManager.chatService.notifyCallback);
    }

    private Class<?> nextActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Intents with no component, such as implicit ones, are skipped. null means nothing else
        // was started.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent == null ? null : intent.getComponent() == null ? Object.class : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private ConsultServer.Chat chatOnServer(String lastMessage) {
        ConsultServer.Chat chat = new ConsultServer.Chat();
        // The id is one more than the current number of chats, and the chat belongs to the app's
        // user. It has a single doctor message whose text the list shows as the last message.
        chat.id = server.chats.size() + 1;
        chat.userId = ActivationManager.getUserId(app);
        Map<String, Object> message = new HashMap<>();
        message.put("msg", lastMessage);
        message.put("sender", "doctor");
        message.put("time", 1700000000L);
        chat.messages.add(message);
        server.chats.put(chat.id, chat);
        return chat;
    }

    @Test
    public void tabsSwitchTheToolbarAndTheConsultListComesFromTheServer() {
        launch();
        // The dashboard tab shows the address button with an empty title. The consult tab hides
        // it, shows the clean button, and loads the list from the server.
        click(R.id.bt_dash_board);
        assertEquals(View.VISIBLE, activity.addressButton.getVisibility());
        assertEquals("", activity.titleView.getText().toString());
        chatOnServer("多喝热水");
        click(R.id.bt_consult);
        awaitRequests();
        assertEquals("在线问诊", activity.titleView.getText().toString());
        assertEquals(View.GONE, activity.addressButton.getVisibility());
        assertEquals(View.VISIBLE, activity.cleanButton.getVisibility());
        assertEquals("多喝热水", activity.consultFragment.adapter.getData().get(0).getLast_message());
        assertFalse(activity.homeFragment.isVisible());
    }

    @Test
    public void meTabOpensTheMenuAndATapOnTheContentClosesIt() {
        launch();
        // The "me" tab opens the sliding menu but leaves the home tab checked and currentTab at 0.
        // A tap on the content (child 0) closes the menu.
        click(R.id.bt_me);
        assertTrue(activity.slidingMenu.isOpen);
        assertTrue(activity.homeTab.isChecked());
        assertEquals(0, activity.currentTab);
        activity.slidingMenu.getChildAt(0).performClick();
        assertFalse(activity.slidingMenu.isOpen);
    }

    @Test
    public void sideMenuEntriesOpenTheirScreens() {
        launch();
        activity.toggleSlidingMenu(true);
        click(R.id.livSettings);
        assertFalse(activity.slidingMenu.isOpen);
        // The menu closes at once, but the screen only opens after a delay: nothing at first, then
        // SettingsActivity after 500 ms.
        assertNull(nextActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(SettingsActivity.class, nextActivity());
        click(R.id.livPermIdentity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PersonActivity.class, nextActivity());
        click(R.id.livFeedback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(FeedBackActivity.class, nextActivity());
        click(R.id.livHistoryConsulting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // History consulting opens no screen and switches to tab 2 instead.
        assertEquals(2, activity.currentTab);
        assertTrue(activity.consultFragment.isVisible());

        click(R.id.livExit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您是否要退出应用", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A back press does not dismiss the exit dialog; the negative button does.
        dialog.onBackPressed();
        assertTrue("not cancelable", dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addressIsChosenInCityActivity() {
        launch();
        assertEquals("选择地区", activity.addressButton.getText().toString());
        click(R.id.bt_address);
        Intent city = shadowOf(activity).getNextStartedActivity();
        assertEquals(CityActivity.class, classOf(city));
        CityActivity cities = Robolectric.buildActivity(CityActivity.class, city).setup().get();
        // CityActivity opened from here hides its action button. Picking position 1 finishes it,
        // and the choice shows on the address button at the next resume.
        assertEquals(View.GONE, cities.findViewById(R.id.btn_action).getVisibility());
        android.widget.ListView list = cities.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(cities.isFinishing());
        controller.pause().resume();
        assertEquals("上海", activity.addressButton.getText().toString());
        // A stored "nullnull" is shown as the default label again.
        PreferenceUtils.putString("address", "nullnull");
        controller.pause().resume();
        assertEquals("选择地区", activity.addressButton.getText().toString());
    }

    @Test
    public void locationTipAsksForThePermission() {
        launch();
        // The first launch asks at once, with request code 0.
        assertEquals("asked at once the first time", 0, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(-1);
        activity.updateHeaderPermission(0);
        // After a denial, the header tip shows on the home tab but not on the consult tab.
        assertEquals(View.VISIBLE, activity.headerPermissionLayout.getVisibility());
        click(R.id.bt_consult);
        assertEquals(View.GONE, activity.headerPermissionLayout.getVisibility());
        click(R.id.bt_home);

        click(R.id.btn_open);
        // Without a rationale, btn_open opens this package's app details settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(activity.locationPermissions[0], true);
        click(R.id.btn_open);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With a rationale, btn_open shows a dialog and asks again with code 2. Granting then
        // closes the dialog and hides the tip.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(activity.locationPermissions);
        answerPermissions(0);
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.headerPermissionLayout.getVisibility());

        shadowOf(app).denyPermissions(activity.locationPermissions);
        activity.updateHeaderPermission(0);
        assertEquals(View.VISIBLE, activity.headerPermissionLayout.getVisibility());
        // Closing the tip keeps it hidden after a tab change.
        click(R.id.btn_close);
        assertEquals(View.GONE, activity.headerPermissionLayout.getVisibility());
        click(R.id.bt_dash_board);
        assertEquals(View.GONE, activity.headerPermissionLayout.getVisibility());

        android.widget.CompoundButton tipSwitch = Robolectric.buildActivity(SettingsActivity.class).setup()
                .get().findViewById(R.id.sw_location_tip);
        // The settings switch reads unchecked here. Turning it on brings the tip back at
        // MainActivity's next resume, and turning it off hides it.
        assertFalse(tipSwitch.isChecked());
        tipSwitch.setChecked(true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.headerPermissionLayout.getVisibility());
        tipSwitch.setChecked(false);
        controller.pause().resume();
        assertEquals(View.GONE, activity.headerPermissionLayout.getVisibility());
    }

    @Test
    public void cleanOpensTheChatsToDeleteAndDeletesThemOnTheServer() {
        launch();
        click(R.id.bt_consult);
        awaitRequests();
        click(R.id.iv_clean);
        // With no chats loaded, clean only shows a toast.
        assertEquals("没有要删除的对话", ShadowToast.getTextOfLatestToast());
        chatOnServer("a");
        chatOnServer("b");
        activity.consultFragment.loadChats();
        awaitRequests();
        click(R.id.iv_clean);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ArrayList<ChatItem> items = intent.getParcelableArrayListExtra("chatItems");
        assertEquals(2, items.size());
        // All items are passed to the next screen unselected.
        assertFalse(items.get(0).isSelected() || items.get(1).isSelected());
        ConsultActivity consult = Robolectric.buildActivity(ConsultActivity.class, intent).setup().get();
        consult.list.performItemClick(consult.list.getChildAt(0), 0, 0);
        consult.findViewById(R.id.btn_action).performClick();
        awaitRequests();
        assertTrue(consult.isFinishing());
        assertEquals(1, server.chats.size());
        // The chat left is "a", so the chat deleted from position 0 was "b".
        assertEquals("a", server.chats.values().iterator().next().messages.get(0).get("msg"));
    }

    @Test
    public void consultNowOpensTheChatOrAsksForNotifications() {
        launch();
        activity.homeFragment.getView().findViewById(R.id.btn_consult_now).performClick();
        assertEquals(ChatH5Activity.class, nextActivity());
        // With notifications off, consulting asks first. The positive button opens the
        // notification settings, and the negative button opens the chat anyway.
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        activity.onClickConsultImmediately();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onClickConsultImmediately();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ChatH5Activity.class, nextActivity());
    }

    @Test
    public void browserOpensOverTheTabsAndBackReturns() {
        launch();
        activity.homeFragment.getView().findViewById(R.id.tv_health).performClick();
        idle();
        // The health entry shows the browser fragment over the tabs, with a back icon and the
        // address button hidden.
        assertTrue(activity.browserShowing);
        assertTrue(activity.browserFragment.isVisible());
        assertFalse(activity.homeFragment.isVisible());
        assertNotNull(activity.toolbar.getNavigationIcon());
        assertEquals(View.GONE, activity.addressButton.getVisibility());
        activity.showBackToolbar("健康百科");
        assertEquals("健康百科", activity.titleView.getText().toString());
        // The back key is consumed: it closes the browser, clears the fragment, shows home again
        // and removes the icon.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertFalse(activity.browserShowing);
        assertNull(activity.browserFragment);
        assertTrue(activity.homeFragment.isVisible());
        assertNull(activity.toolbar.getNavigationIcon());

        activity.homeFragment.getView().findViewById(R.id.tv_health).performClick();
        idle();
        click(R.id.bt_dash_board);
        // After a tab switch, back no longer returns from the browser; it starts the two-press
        // exit.
        pressBack();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Unlike the direct onKeyDown call above, this goes through dispatchKeyEvent with both
        // down and up events.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void doctorMessageShowsTheConsultBadge() {
        launch();
        BadgeDrawable badge = BadgeCache.badges.get(R.id.bt_consult);
        // The consult badge is visible once launch attaches it; it is hidden here so the message
        // below must show it again.
        assertTrue("shown once attached", badge.isVisible());
        badge.setVisible(false);
        WebViewManager.JsBridge bridge = (WebViewManager.JsBridge) shadowOf(ChatManager.webViewManager.webView).getJavascriptInterface("Android");
        bridge.setClientServerName("msg-client", "msg-agent");
        // A doctor message on the background bridge must make the badge visible again, with
        // TOP_END gravity.
        bridge.message("<div class='msg-agent'><p class='msg'>您好</p></div>", "1");
        idle();
        assertTrue(badge.isVisible());
        assertEquals(BadgeDrawable.TOP_END, badge.getBadgeGravity());
    }

    @Test
    public void backTwiceExits() {
        launch();
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledInstallIsToldAndClosingStopsTheService() {
        launch();
        // Request code 100 cancelled shows a toast, and destroying the activity stops
        // ForegroundService.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals("取消了安装", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void channelInfoIsParsedAndLogged() {
        // Resetting the flag makes launch parse AppUtils.channelInfo again. The log carries the
        // channel, and text that is not JSON gives an empty channel with the same version.
        AppUtils.channelLoaded = false;
        launch();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("initHumeSDK: channel=official;version=1.1.0")));
        ShadowLog.clear();
        AppUtils.channelInfo[0] = "{not json";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("initHumeSDK: channel=;version=1.1.0")));
        // Both statics are reset so later tests parse the channel afresh.
        AppUtils.channelInfo[0] = null;
        AppUtils.channelLoaded = false;
    }
}

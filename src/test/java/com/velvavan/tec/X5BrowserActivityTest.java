/*
 * Robolectric tests of X5BrowserActivity, opened with the html5url extra and driven through its
 * mainWebClient, JsBridge, ask button and result handlers. Under Robolectric the X5 WebView's
 * inner view is the system WebView, so its shadow reports the URLs loaded. Toasts, started
 * activities, AppLog lines and the app_preferences file show the other effects. Many steps post
 * work, so the main looper is idled before asserting.
 */
package com.velvavan.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.velvavan.tec.male.R;
import com.velvavan.tec.ui.activity.chat2.h5.ChatH5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

import manager.ActivationManager;

@RunWith(RobolectricTestRunner.class)
public class X5BrowserActivityTest {
    /**
     * A local address; the tests only check which URL was asked for, never what came back.
     */
    private static final String URL = "http://127.0.0.1:1/h5/list.html";
    private ActivityController<X5BrowserActivity> controller;
    private X5BrowserActivity activity;

    /**
     * The cast holds in these tests, which lets shadowOf read the loaded URL and the history.
     */
    private android.webkit.WebView systemView(com.tencent.smtt.sdk.WebView x5) {
        return (android.webkit.WebView) x5.getView();
    }

    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), X5BrowserActivity.class).putExtra("html5url", url);
        // setup runs create, start and resume; idling then runs the work the activity posted.
        controller = Robolectric.buildActivity(X5BrowserActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingLoadsThePage() {
        open(URL);
        assertEquals(URL, shadowOf(systemView(activity.webView)).getLastLoadedUrl());
        assertEquals("咨询列表", activity.titleView.getText().toString());
        assertTrue(activity.settings.getJavaScriptEnabled());
        assertNotNull(shadowOf(systemView(activity.webView)).getJavascriptInterface("stub"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appbar).getVisibility());
        // A URL ending in #fullscreen opens with the app bar hidden.
        open(URL + "#fullscreen");
        assertEquals(View.GONE, activity.findViewById(R.id.appbar).getVisibility());
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Some starts go through the application context, so both shadows are checked.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private boolean logged(String text) {
        return ShadowLog.getLogsForTag("AppLog").stream().anyMatch(log -> log.msg.contains(text));
    }

    private boolean override(String url) {
        return activity.mainWebClient.shouldOverrideUrlLoading(activity.webView, url);
    }

    @Test
    public void loadErrorsShowTheReloadView() {
        open(URL);
        // A load error with code -2 swaps the web view for the reload view and logs the code.
        activity.mainWebClient.onReceivedError(activity.webView, -2, "host lookup", URL);
        assertEquals(View.VISIBLE, activity.reloadLayout.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertTrue(logged("webviewError code: -2"));
        // The reload click loads the original URL again, not the current one, and resets
        // loadErrorState to 0.
        activity.webView.loadUrl("about:blank");
        activity.reloadTextView.performClick();
        assertEquals(URL, shadowOf(systemView(activity.webView)).getLastLoadedUrl());
        assertEquals(0, activity.mainWebClient.loadErrorState);

        for (int code : new int[]{403, 404, 502}) {
            WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", null);
            response.setStatusCodeAndReasonPhrase(code, "error");
            // Every method of the proxy request returns the same Uri, the URL plus the status
            // code, so the logged error URL can be checked.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(URL + code));
            activity.mainWebClient.onReceivedHttpError(activity.webView, request, response);
        }
        // 403 is not logged; 404 and 502 are, each with the failing URL.
        assertFalse(logged("webviewError code: 403"));
        assertTrue(logged("webviewError code: 404 errorUrl:" + URL + "404"));
        assertTrue(logged("webviewError code: 502"));
    }

    @Test
    public void urlsAreRoutedByScheme() {
        open(URL);
        // A doctor_info page opens in subWebView, which takes the main web view's place on screen.
        assertTrue(override("http://h/famous_doctors/doctor_info.php?id=1"));
        assertEquals(View.VISIBLE, activity.subWebView.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals("http://h/famous_doctors/doctor_info.php?id=1", shadowOf(systemView(activity.subWebView)).getLastLoadedUrl());

        assertTrue(override("app://out/openurl/http://a.example/page"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://a.example/page", view.getDataString());

        // Payment links first check the stored user_id. Without it, a not-logged-in toast appears;
        // with user 7, payment3 with argument 1 gives the parameter-error toast.
        assertTrue(override("medapp://out/payment2/1"));
        assertEquals("您还未登录,请先登录", ShadowToast.getTextOfLatestToast());
        ActivationManager.getPreferences(activity).edit().putLong("user_id", 7L).commit();
        assertTrue(override("medapp://out/payment3/1"));
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());

        // With CALL_PHONE granted, tel: starts ACTION_CALL asynchronously, so the test waits until
        // a started activity appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(override("tel:10086"));
        testing.ServerTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // depart_2 links are always consumed. One numeric segment and two non-numeric segments end
        // in different not-found toasts.
        assertTrue(override("medapp://home/depart_2/3/4"));
        assertTrue(override("medapp://home/depart_2/3"));
        assertEquals("未找到该科室6", ShadowToast.getTextOfLatestToast());
        assertTrue(override("medapp://home/depart_2/a/b"));
        assertEquals("未找到该科室5", ShadowToast.getTextOfLatestToast());

        String page = "http://h/chat?LINKID=42";
        // After onPageStarted with a LINKID parameter, the activity handles loading that page
        // itself: it keeps the id and loads the page into the main view. Any other http URL is
        // left to the web view.
        activity.mainWebClient.onPageStarted(activity.webView, page, null);
        assertTrue(override(page));
        assertEquals("42", activity.linkId);
        assertEquals(page, shadowOf(systemView(activity.webView)).getLastLoadedUrl());
        assertFalse(override("http://h/other"));
    }

    @Test
    public void askButtonOpensTheChatOrExplainsThePermission() {
        open(URL);
        android.content.pm.PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        // With the package listing no requested permissions, the ask button shows the explanation
        // dialog. Its positive button requests coarse location with
        // AgreeClickListener.REQUEST_CODE.
        String[] requested = info.requestedPermissions;
        info.requestedPermissions = new String[0];
        activity.askLayout.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(location.AgreeClickListener.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The negative button stores the denial time. After that, the ask button opens
        // ChatH5Activity with type_from 6 instead of the dialog.
        activity.askLayout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ActivationManager.getPreferences(activity).getLong("denied", 0) > 0);
        shadowOf(activity).clearNextStartedActivities();
        activity.askLayout.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatH5Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals(6, chat.getIntExtra("type_from", 0));

        // With no denial stored and the permissions restored, the ask button again goes straight
        // to the chat.
        ActivationManager.getPreferences(activity).edit().remove("denied").commit();
        info.requestedPermissions = requested;
        activity.askLayout.performClick();
        assertEquals(ChatH5Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStepsThroughBothWebViewsThenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), X5BrowserActivity.class)
                .putExtra("html5url", URL).putExtra("gomain", true);
        controller = Robolectric.buildActivity(X5BrowserActivity.class, intent).setup();
        activity = controller.get();
        // With gomain set, goBack first closes the sub web view and shows the main one.
        override("http://h/famous_doctors/doctor_info.php?id=1");
        activity.goBack();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.subWebView.getVisibility());

        // Two history entries let the back key go one page back without finishing; the toolbar
        // button then finishes with RESULT_OK.
        shadowOf(systemView(activity.webView)).pushEntryToHistory(URL);
        shadowOf(systemView(activity.webView)).pushEntryToHistory(URL + "?page=2");
        assertTrue(activity.webView.canGoBack());
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertFalse(activity.isFinishing());
        assertFalse(activity.webView.canGoBack());
        activity.findViewById(R.id.toolbar_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Destroying and then idling for 500 ms runs whatever the activity left posted.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void jsBridgeShowsAskOpensWeChatAndCloses() {
        open(URL);
        X5BrowserActivity.JsBridge bridge = activity.new JsBridge();
        // JsSetUrl with a baikedetail URL keeps id 3 as articleId, and the ask button shows once
        // 500 ms of looper time pass.
        bridge.JsSetUrl("http://h/wiki?type=baikedetail&id=3");
        assertEquals("3", activity.articleId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.askLayout.getVisibility());
        // jsToWeixin starts an activity in com.tencent.mm and shows a search toast; dialogclose
        // then finishes the activity.
        bridge.jsToWeixin("");
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("请在微信中搜索", ShadowToast.getTextOfLatestToast());
        bridge.dialogclose();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageFinishedUnblocksImagesAndReadsThePage() {
        open(URL);
        // Network images stay blocked until onPageFinished.
        assertTrue(activity.settings.getBlockNetworkImage());
        activity.askLayout.setVisibility(View.GONE);
        // A news detail page with id 9 and qtype 1 shows the ask button and sets articleId to 9
        // and fromType to 1.
        activity.mainWebClient.onPageFinished(activity.webView, "http://h/news/appnewsdetail.php?id=9&qtype=1");
        assertFalse(activity.settings.getBlockNetworkImage());
        assertEquals(View.VISIBLE, activity.askLayout.getVisibility());
        assertEquals("9", activity.articleId);
        assertEquals(1, activity.fromType);

        activity.webView.loadUrl("http://h/wiki?type=baike&id=1");
        // A finished baike page leaves its URL as a key in titleCache.
        activity.mainWebClient.onPageFinished(activity.webView, "http://h/wiki?type=baike&id=1");
        assertTrue(activity.titleCache.containsKey("http://h/wiki?type=baike&id=1"));
    }

    @Test
    public void fileChooserResultsReachThePage() {
        open(URL);
        Uri picked = Uri.parse("content://images/1");
        Object[] got = new Object[2];
        activity.fileCallback = value -> got[0] = value;
        activity.fileUploadCallback = value -> got[1] = value;
        // Request 1 hands the picked Uri to fileCallback. Request 2, cancelled, hands an empty
        // array to fileUploadCallback. Request 5 with RESULT_OK finishes the activity with
        // RESULT_OK.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(picked, got[0]);
        assertEquals(0, ((Uri[]) got[1]).length);
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

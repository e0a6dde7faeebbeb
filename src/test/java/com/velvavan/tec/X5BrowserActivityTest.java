package com.velvavan.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velvavan.tec.male.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class X5BrowserActivityTest {
    private static final String URL = "http://127.0.0.1:1/h5/list.html";
    private ActivityController<X5BrowserActivity> controller;
    private X5BrowserActivity activity;

    private android.webkit.WebView systemView(com.tencent.smtt.sdk.WebView x5) {
        return (android.webkit.WebView) x5.getView();
    }

    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), X5BrowserActivity.class).putExtra("html5url", url);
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
        open(URL + "#fullscreen");
        assertEquals(View.GONE, activity.findViewById(R.id.appbar).getVisibility());
    }
}

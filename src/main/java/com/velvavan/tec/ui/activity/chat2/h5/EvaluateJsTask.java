/*
 * Runs a piece of script in the chat page's WebView, then calls modifyInputText in that page. It
 * is a Runnable, so it can be posted to run later.
 */
package com.velvavan.tec.ui.activity.chat2.h5;

/**
 * Runs a script that defines modifyInputText() in the chat page, then calls it.
 */
public class EvaluateJsTask implements Runnable {
    private final ChatH5Activity activity;
    private final String javascript;

    public EvaluateJsTask(ChatH5Activity activity, String javascript) {
        this.activity = activity;
        this.javascript = javascript;
    }

    @Override
    public void run() {
        if (activity.webView != null && javascript != null) {
            // The first 11 characters are cut whatever they are, so the string must begin with
            // "javascript:". The page's return value is dropped because the callback is null.
            activity.webView.evaluateJavascript(javascript.substring("javascript:".length()) + "modifyInputText();", null);
        }
    }
}

/*
 * Static hub for the chat. prepare makes the single ChatService on demand. connect either logs the
 * client in or, for type 1, builds the hidden WebView whose page feeds the background
 * WebViewManager. start hands the open chat page's listener to that manager. The fields are shared
 * static state, and every entry point except start calls prepare before using the service.
 */
package com.velvavan.tec.chat;

import android.view.View;
import android.webkit.WebView;

import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.model.data.base.ClientLoginData;
import com.velvavan.tec.ui.activity.chat2.h5.ChatPresenter;

import app.webview.ChatCallback;
import app.webview.WebViewManager;
import common.StringUtils;
import ui.ChatMessageListener;

/**
 * Holds the chat service, the background chat (a hidden WebView run by WebViewManager) and the
 * chat page that is open.
 */
public final class ChatManager {
    public static final String CHAT_URL = "https://bjok8.kuaishang.cn/bs/im.htm?cas=YOUR_CAS_ID&fi=YOUR_FI_ID&ref=YOUR_REF";
    public static ChatService chatService;
    public static WebViewManager webViewManager;
    /**
     * Kept here so that a background chat built later still receives the page listener; start
     * updates both this field and the live manager.
     */
    public static ChatMessageListener pageListener;

    private ChatManager() {
    }

    /** Makes the chat service if there is none yet. */
    public static void prepare() {
        if (chatService == null) {
            chatService = new ChatService();
        }
    }

    public static void init() {
        prepare();
        chatService.setSyncChatH5MsgState(true);
    }

    /** Logs the client in, which gives the service the user's chat. */
    public static void connect() {
        prepare();
        ClientLoginData.LogContent content = new ClientLoginData.LogContent();
        content.setState(StringUtils.stateName(1));
        content.setMethod("connect");
        chatService.clientLogin(content, null, null);
    }

    /** Type 1 starts the background chat, whose doctor messages go to the callback. */
    public static void connect(int type, ChatCallback callback) {
        prepare();
        chatService.notifyCallback = callback;
        // Only the first type 1 call builds the chat. Later calls, and other types, just swap the
        // callback.
        if (type != 1 || webViewManager != null) {
            return;
        }
        WebViewManager manager = new WebViewManager(chatService, chatService.handler);
        // Built on the application context so it outlives any one screen; GONE keeps it off screen
        // while the page runs.
        WebView webView = new WebView(MyApp.instance);
        webView.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Script on the page reaches the manager's JsBridge under the name Android.
        webView.addJavascriptInterface(manager.new JsBridge(), "Android");
        webView.setWebViewClient(manager.new PageClient());
        webView.setWebChromeClient(manager.new ChromeClient());
        manager.webView = webView;
        // The type follows which host name the URL contains, and is empty when neither matches.
        manager.htmlType = CHAT_URL.contains("kuaishang") ? "kst" : CHAT_URL.contains("zoosnet") ? "swt" : "";
        manager.retryUrl = CHAT_URL;
        manager.bridge = pageListener;
        webViewManager = manager;
        webView.loadUrl(CHAT_URL);
    }

    /** Paused while no chat page is in front; the service then hands doctor messages on. */
    public static void setPaused(boolean paused) {
        prepare();
        chatService.paused = paused;
    }

    /** Type 2 hands the open chat page to the background chat. */
    public static void start(int type, ChatPresenter presenter) {
        if (type == 2) {
            pageListener = new ChatMessageListener(presenter.view);
            if (webViewManager != null) {
                webViewManager.bridge = pageListener;
            }
        }
    }
}

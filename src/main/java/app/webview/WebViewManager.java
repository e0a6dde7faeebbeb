/*
 * Hosts a chat web page in a WebView, scrapes its chat messages and mirrors them to ChatService
 * and the on-screen chat view. When a page finishes loading, PageClient injects a script chosen by
 * htmlType; the script watches the message container and calls back into JsBridge, which sends
 * each fragment to dispatchHandleMessage for Jsoup parsing, duplicate filtering, server sync and
 * display. Connection state lives in state and is reported through updateState or clientLogin;
 * both set stage to 1, which onException reads. The ChatCallback methods react to the server
 * replies and drive the pending-message queue kept inside ChatService.
 */
package app.webview;

import common.StringUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvavan.tec.chat.ChatService;
import com.velvavan.tec.model.data.base.BaseResponse;
import com.velvavan.tec.model.data.base.ChatH5MsgData;
import com.velvavan.tec.model.data.base.ChatMessage;
import com.velvavan.tec.model.data.base.ChatSendMsgResponse;
import com.velvavan.tec.model.data.base.ClientLoginData;
import com.velvavan.tec.model.data.base.ClientLoginResponse;
import com.velvavan.tec.model.data.base.UpdateWebStateResponse;

import contract.ChatView;

import utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tools.DateUtil;
import helper.PreferenceUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ui.ChatMessageListener;
import ui.ChatPage;

/**
 * Also serves as the ChatCallback for every request it starts, so replies for message sync, state
 * updates and client-login reports all return to onSuccess, onError and onException.
 */
public final class WebViewManager implements ChatCallback {
    public final ChatService chatService;
    public WebView webView;
    /**
     * May be null; when set it must be a ChatMessageListener, because dispatchHandleMessage casts
     * it to read its chatView.
     */
    public MessageListener bridge;
    public Handler handler;
    /**
     * Marker substrings written by the injected script through setClientServerName; message()
     * sorts fragments by which marker the HTML contains, so both stay null until the script has
     * run.
     */
    public String clientMarker;
    public String serverMarker;
    /**
     * Holds a StringUtils.stateName value. It starts at state 1, moves to state 2 on the first
     * fragment carrying serverMarker, and moves to state 3 when a sender-less message contains the
     * fixed keyword.
     */
    public String state;
    /**
     * Texts already handed to ChatService, used to drop repeated messages. It stops growing at 500
     * entries, and texts arriving after that point are never filtered.
     */
    public ArrayList<String> recentMessages;
    /**
     * 0 until updateState or clientLogin first runs, 1 afterwards; onException only resets the
     * sync flag once this is 1.
     */
    public int stage;
    /**
     * Set from outside; selects which script onPageFinished injects ("kst", "swt", anything else
     * is reported as an invalid page).
     */
    public String htmlType;
    public String retryUrl;
    /**
     * Chooses the CSS class dispatchHandleMessage reads text from; onPageFinished overwrites the
     * default whenever it injects a script.
     */
    public String parseMode;

    /**
     * Methods the injected scripts call through the global Android object, so an instance must be
     * exposed to the page under that name. These calls arrive on a WebView background thread, not
     * the main thread.
     */
    public final class JsBridge {
        /**
         * Shared between page calls, so its getter and setter are synchronized on the bridge
         * instance.
         */
        public int messageIndex = 0;

        /**
         * Receives JSON.stringify(KS) from the kst and swt scripts; the value is ignored.
         */
        @JavascriptInterface
        public void getSource(String html) { }

        /**
         * Receives the message container element from the script; only logged.
         */
        @JavascriptInterface
        public void mainContent(String html) {
            AppUtils.log("WebViewManager", "mainContent..." + html);
        }

        /**
         * Called at injection time and again when a fragment holds the msg_cs or msg_cus classes,
         * switching the markers to that pair for all later fragments.
         */
        @JavascriptInterface
        public void setClientServerName(String client, String server) {
            AppUtils.log("WebViewManager", "setClientServerName..." + client + "|" + server);
            clientMarker = client;
            serverMarker = server;
        }

        @JavascriptInterface
        public synchronized void setLastMessageIndex(int index) {
            messageIndex = index;
        }

        @JavascriptInterface
        public synchronized int getLastMessageIndex() {
            return messageIndex;
        }

        @JavascriptInterface
        public void ajaxBegin() {
            AppUtils.log("WebViewManager", "ajaxBegin...");
        }

        /**
         * Treats the text as a message with no known sender: id "0" and uid -1 make
         * dispatchHandleMessage count it as an agent message.
         */
        @JavascriptInterface
        public void checkMessage(String msg) {
            AppUtils.log("WebViewManager", "checkMessage...text=" + msg.trim());
            WebViewManager.dispatchHandleMessage(WebViewManager.this, msg, "0", -1L);
        }

        /**
         * Reached when the kst script finds no HH:MM:SS time in a fragment containing "msg", or
         * when the swt and robot scripts find one. The first "msg" element's text is saved to
         * preferences and reported with state 5; fragments without that class are only logged.
         */
        @JavascriptInterface
        public void exception(String html, String e) {
            AppUtils.log("WebViewManager", "exception...text=" + html.trim());
            Elements el = Jsoup.parseBodyFragment(html).getElementsByClass("msg");
            if (el != null && !el.isEmpty()) {
                String text = el.get(0).text();
                AppUtils.log("WebViewManager", "exception...parse text=" + text);
                if (!TextUtils.isEmpty(text)) {
                    PreferenceUtils.putString("h5_msg_server_doctor_exception", text);
                    String status = StringUtils.stateName(5);
                    WebViewManager.this.clientLogin(WebViewManager.this.createLogContent(status, text,
                            "exception", ""));
                }
            } else {
                AppUtils.log("WebViewManager", "exception...document is null");
            }
        }

        /**
         * msgId is either a number, or a number ending in "&", which the scripts add when the
         * fragment matches neither marker.
         */
        @JavascriptInterface
        public void message(String html, String msgId) {
            AppUtils.log("WebViewManager", "message...text=" + html.trim() + "; maxId=" + msgId);
            // "123&" becomes "123" and is dispatched with uid -1, so the sender is decided inside
            // dispatchHandleMessage.
            if (msgId.contains("&")) {
                String requestId = msgId.replace("&", "");
                WebViewManager.dispatchHandleMessage(WebViewManager.this, html, requestId, -1L);
            } else {
                // An empty fragment, or the literal "undefined" coming from the script, is
                // ignored.
                if (html.isEmpty() || html.equalsIgnoreCase("undefined")) {
                    return;
                }

                // The client marker is tested first, so a fragment containing both markers is
                // treated as the user's own message.
                if (html.contains(WebViewManager.this.clientMarker)) {
                    long userId = WebViewManager.this.chatService.getUserId();
                    WebViewManager.dispatchHandleMessage(WebViewManager.this, html, msgId, userId);
                } else if (html.contains(WebViewManager.this.serverMarker)) {
                    // Only the first agent message after start (state 1) or after an error (state
                    // 3) reports state 2; once in state 2, later agent messages skip this.
                    if (WebViewManager.this.state.equals(StringUtils.stateName(1))
                            || WebViewManager.this.state.equals(StringUtils.stateName(3))) {
                        WebViewManager.this.state = StringUtils.stateName(2);
                        WebViewManager.this.updateState(WebViewManager.this.state,
                                WebViewManager.this.createLogContent(WebViewManager.this.state, html,
                                        "message", ""));
                    }

                    // uid 1 is the value dispatchHandleMessage treats as the agent; only messages
                    // with this sender id are synced and shown.
                    WebViewManager.dispatchHandleMessage(WebViewManager.this, html, msgId, 1L);
                }
            }
        }

        @JavascriptInterface
        public void refreshHtmlContent(String html) {
            AppUtils.logLong("WebViewManager", "refreshHtmlContent...html=" + html);
        }
    }

    /**
     * Mostly logging; it changes behaviour only for page-unload prompts and file-chooser requests.
     */
    public final class ChromeClient extends WebChromeClient {
        @Override
        public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        /**
         * Confirms the leave-page prompt without showing a dialog, so scripted or redirect
         * navigation is never held up by a confirmation box.
         */
        @Override
        public final boolean onJsBeforeUnload(WebView view, String url, String message,
                                              JsResult result) {
            AppUtils.log("WebViewManager", "onJsBeforeUnload...message=" + message);
            result.confirm();
            return true;
        }

        @Override
        public final void onReceivedTitle(WebView view, String title) {
            AppUtils.log("WebViewManager", "onReceivedTitle...");
        }

        /**
         * Returning true claims the chooser request, and no file picker is shown.
         */
        @Override
        public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                               FileChooserParams fileChooserParams) {
            AppUtils.log("WebViewManager", "onShowFileChooser...");
            return true;
        }

        @Override
        public final boolean onConsoleMessage(ConsoleMessage cm) {
            return super.onConsoleMessage(cm);
        }
    }

    /**
     * Runs the page side: it injects the watcher script after each load, reports load failures and
     * keeps link navigation inside this WebView.
     */
    public final class PageClient extends WebViewClient {
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AppUtils.log("WebViewManager", "onPageStarted...");
        }

        /**
         * Runs after every completed load, redirects included, so the script and its listener are
         * injected again on each http page.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            AppUtils.log("WebViewManager", "onPageFinished...url=" + url + "\nparse html type=" + WebViewManager.this.htmlType);
            // Pages loaded with a "javascript:" or data scheme also end up here and are skipped
            // without injecting anything.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                return;
            }

            // Inject a DOM observer that reports inserted chat messages through the Android bridge
            if ("kst".equals(WebViewManager.this.htmlType)) {
                AppUtils.log("WebViewManager", "parseHtmlKst...");
                WebViewManager.this.parseMode = "kst";
                view.loadUrl("javascript:window.Android.getSource(JSON.stringify(KS))");
                // The script looks for the container by several element ids and picks marker
                // classes, a pane id and a type for each layout. In the kuaishangtong layout every
                // inserted node with an HH:MM:SS time becomes today's date at that time in epoch
                // seconds, e.g. 10:15:30 gives a value in seconds sent as msgId. Other type values
                // register the listener but never report anything.
                view.loadUrl("javascript:{\nvar a='msg-client';\nvar b='msg-agent';\nvar pane='mainContent';\nvar h = 'header';\nvar maxid = 0;\nvar type = 'shangwutong';\nvar __msgs = document.getElementById('contentTable');   /* kst */\nvar __msgs2 = document.getElementById('msgArea');   /* kst2 */\nconsole.log('Web='+0+'__msgs='+__msgs+'__msgs2='+__msgs2); \nif( !__msgs && !__msgs2 ){\n    maxid = typeof(MaxID)=='undefined' ? 0 : MaxID;\n    __msgs = document.getElementById('chatMessageArea');\n    if( !__msgs ){\n       __msgs = document.getElementById('scroller');\n       if (!__msgs) {\n            console.log('Web='+1); \n            __msgs = document.getElementById('messages');\n            a = 'msg-client';\n            b = 'msg-agent';\n            pane = 'wrapper';\n            h = 'topHeader';\n       }else{\n            console.log('Web='+2); \n            a = 'msg-client';\n            b = 'msg-server';\n            pane = 'wrapper';\n       }\n    }\n}else{\n     console.log('Web='+3); \n     a='right\"';\n     b='left_box';\n     pane='content';\n     h = 'fixedTop';\n     type = 'kuaishangtong';\n     if( !__msgs )\n            __msgs = __msgs2;\n}\n/* alert('a='+a+' b='+b+' pane='+pane+' h='+h+' maxid='+maxid+' type='+type);*/ \nAndroid.setClientServerName(a,b);\nAndroid.mainContent(__msgs);\n/* (elem=document.getElementById(h)).parentNode.removeChild(elem); */\n/*document.getElementById(h).setAttribute('style','display:none');*/\nif( document.getElementById(pane) ){\n    console.log('Web='+4); \n    window.setInterval(function(){document.getElementById(pane).setAttribute('style','top:0px') },1000);\n}\n__msgs.addEventListener('DOMNodeInserted', function(e) {\n    if( type=='kuaishangtong' ){\n        var matches = e.target.outerHTML.match(/(\\d{2}\\:\\d{2}\\:\\d{2})/g);\n        console.log('Web='+5+'matches='+matches+'html='+e.target.outerHTML); \n        if( matches != null ){\n            console.log('Web='+6); \n            var newDate = new Date();\n            var stringTime = newDate.format('yyyy-MM-dd '+matches[0]);\n            console.log('Web='+'6-1;time='+stringTime); \n            var timestamp2 = Date.parse(new Date(stringTime));\n            console.log('Web='+'6-2;time='+timestamp2); \n            timestamp2 = timestamp2 / 1000;\n             console.log('Web='+'6-3;time='+timestamp2); \n            if( e.target.outerHTML.indexOf('msg_cs') >= 0 || e.target.outerHTML.indexOf('msg_cus') >= 0 ){\n                console.log('Web='+7); \n                a = 'msg_cus';\n                b = 'msg_cs';\n                Android.setClientServerName(a,b);\n             }\n             console.log('Web='+'8;a='+a+';b='+b); \n            if( e.target.outerHTML.indexOf(a) >= 0 || e.target.outerHTML.indexOf(b) >= 0 ){\n                console.log('Web='+9); \n                Android.message( e.target.outerHTML, timestamp2.toFixed(0));\n             }else{\n                console.log('Web='+10); \n                Android.message( e.target.outerHTML, timestamp2+'&');\n              }\n         }else{\n                console.log('Web='+11); \n                if( e.target.outerHTML.indexOf('msg') >= 0 ) {\n                     console.log('Web='+12); \n                     Android.exception(e.target.outerHTML, 0);\n                 }\n         }\n     }\n}, false);\n}");
            } else if ("swt".equals(WebViewManager.this.htmlType)) {
                // Host check chooses the robot script over the normal swt script for this page
                // type.
                if (url.contains("lrbot.zoosnet.net")) {
                    AppUtils.log("WebViewManager", "parseHtmlRobot...");
                    WebViewManager.this.parseMode = "robot";
                    // Calls a page-defined function before injecting; if the page lacks it, only
                    // that statement fails in the page.
                    view.loadUrl("javascript:ToCustomer()");
                    // For nodes without an HH:MM:SS time it sends msgId 0, or "0&" when no marker
                    // matches; nodes with a time and the "msg" class go to exception.
                    view.loadUrl("javascript:{\nvar a='msg-client';\nvar b='msg-agent';\nvar pane='mainContent';\nvar h = 'header';\nvar maxid = 0;\nvar type = 'shangwutong';\nvar __msgs = document.getElementById('divMsgContent');   \nconsole.log('Web='+0+';__msgs='+__msgs); \nif(!__msgs){\n    __msgs = document.getElementById('chatMessageArea');\n    console.log('Web='+1+';__msgs='+__msgs); \n    a = 'msg-client';\n    b = 'msg-agent';\n    pane = 'wrapper';\n    h = 'topHeader';\n}else{\n     console.log('Web='+3); \n     a='right-talk-bubble\"';\n     b='left-talk-bubble';\n     pane='content';\n     h = 'fixedTop';\n     type = 'robot';\n     if( !__msgs )\n            __msgs = __msgs2;\n}\nAndroid.setClientServerName(a,b);\nAndroid.mainContent(__msgs);\n__msgs.addEventListener('DOMNodeInserted', function(e) {\n    if( type=='robot' ){\n        var matches = e.target.outerHTML.match(/(\\d{2}\\:\\d{2}\\:\\d{2})/g);\n        console.log('Web='+5+';matches='+matches+';html='+e.target.outerHTML); \n        if( matches == null ){\n            console.log('Web='+6); \n            if( e.target.outerHTML.indexOf('msg_cs') >= 0 || e.target.outerHTML.indexOf('msg_cus') >= 0 ){\n                console.log('Web='+7); \n                a = 'msg_cus';\n                b = 'msg_cs';\n                Android.setClientServerName(a,b);\n             }\n             console.log('Web='+'8;a='+a+';b='+b); \n            if( e.target.outerHTML.indexOf(a) >= 0 || e.target.outerHTML.indexOf(b) >= 0 ){\n                console.log('Web='+9); \n                Android.message( e.target.outerHTML, 0);\n             }else{\n                console.log('Web='+10); \n                Android.message( e.target.outerHTML, 0+'&');\n              }\n         }else{\n                console.log('Web='+11); \n                if( e.target.outerHTML.indexOf('msg') >= 0 ) {\n                     console.log('Web='+12); \n                     Android.exception(e.target.outerHTML, 0);\n                 }\n         }\n     }\n}, false);\n}");
                } else {
                    AppUtils.log("WebViewManager", "parseHtmlSwt...");
                    WebViewManager.this.parseMode = "swt";
                    view.loadUrl("javascript:window.Android.getSource(JSON.stringify(KS))");
                    // Same logic as the robot script, but it watches the msgArea container, uses
                    // the right/left_box markers, and its type value is shangwutong.
                    view.loadUrl("javascript:{\nvar a='msg-client';\nvar b='msg-agent';\nvar pane='mainContent';\nvar h = 'header';\nvar maxid = 0;\nvar type = 'shangwutong';\nvar __msgs = document.getElementById('msgArea');   \nconsole.log('Web='+0+';__msgs='+__msgs); \nif(!__msgs){\n    __msgs = document.getElementById('chatMessageArea');\n    console.log('Web='+1+';__msgs='+__msgs); \n    a = 'msg-client';\n    b = 'msg-agent';\n    pane = 'wrapper';\n    h = 'topHeader';\n}else{\n     console.log('Web='+3); \n     a='right\"';\n     b='left_box';\n     pane='content';\n     h = 'fixedTop';\n     type = 'shangwutong';\n     if( !__msgs )\n            __msgs = __msgs2;\n}\nAndroid.setClientServerName(a,b);\nAndroid.mainContent(__msgs);\n__msgs.addEventListener('DOMNodeInserted', function(e) {\n    if( type=='shangwutong' ){\n        var matches = e.target.outerHTML.match(/(\\d{2}\\:\\d{2}\\:\\d{2})/g);\n        console.log('Web='+5+';matches='+matches+';html='+e.target.outerHTML); \n        if( matches == null ){\n            console.log('Web='+6); \n            if( e.target.outerHTML.indexOf('msg_cs') >= 0 || e.target.outerHTML.indexOf('msg_cus') >= 0 ){\n                console.log('Web='+7); \n                a = 'msg_cus';\n                b = 'msg_cs';\n                Android.setClientServerName(a,b);\n             }\n             console.log('Web='+'8;a='+a+';b='+b); \n            if( e.target.outerHTML.indexOf(a) >= 0 || e.target.outerHTML.indexOf(b) >= 0 ){\n                console.log('Web='+9); \n                Android.message( e.target.outerHTML, 0);\n             }else{\n                console.log('Web='+10); \n                Android.message( e.target.outerHTML, 0+'&');\n              }\n         }else{\n                console.log('Web='+11); \n                if( e.target.outerHTML.indexOf('msg') >= 0 ) {\n                     console.log('Web='+12); \n                     Android.exception(e.target.outerHTML, 0);\n                 }\n         }\n     }\n}, false);\n}");
                }
            } else {
                // An unknown htmlType is reported as state 3, with the fixed description text and
                // the loaded url.
                WebViewManager.this.clientLogin(WebViewManager.this.createLogContent(StringUtils.stateName(3), "不合法的url",
                        "onPageFinished", "url=" + url));
            }
        }

        /**
         * This older callback reports state 3 once; while the state is already 3 the failure is
         * only logged. It does not change state itself.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!WebViewManager.this.state.equals(StringUtils.stateName(3))) {
                WebViewManager.this.clientLogin(WebViewManager.this.createLogContent(StringUtils.stateName(3), "", "onReceivedError",
                        "failingUrl=" + failingUrl + "errorCode=" + errorCode));
            }

            // retryUrl is only logged here; nothing reloads it.
            AppUtils.log("WebViewManager", "onReceivedError...retry load url=" + WebViewManager.this.retryUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            AppUtils.log("WebViewManager", "onReceivedError...");
        }

        /**
         * The newer overload only logs, so failures passed through it are not reported to the
         * server.
         */
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            AppUtils.log("WebViewManager", "onReceivedError...");
        }

        /**
         * Links starting with http or https are loaded again in this same view; every other scheme
         * is dropped, because the method always returns true.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            AppUtils.log("WebViewManager", "shouldOverrideUrlLoading...url=" + url);
            if (url.contains("http") || url.contains("https")) {
                webView.loadUrl(url);
            }

            return true;
        }

        /**
         * Every request is logged and then passed on without change.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            AppUtils.log("WebViewManager", "shouldInterceptRequest...url=" + request.getUrl());
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Needs a ChatService whose getUserId and sync methods are ready, because bridge callbacks can
     * run as soon as a page is loaded.
     */
    public WebViewManager(ChatService service, Handler handler) {
        // Starting in state 1 lets the first agent message move the state to 2 in message().
        this.state = StringUtils.stateName(1);
        this.stage = 0;
        this.parseMode = "kst";
        this.chatService = service;
        this.handler = handler;
        this.recentMessages = new ArrayList<>();
        AppUtils.log("WebViewManager", "WebViewManager...");
    }

    /**
     * Static but always given the manager, and called from bridge threads. It reads parseMode and
     * recentMessages, syncs agent messages to ChatService and shows them.
     */
    public static void dispatchHandleMessage(WebViewManager manager, String html, String msgId, long uid) {
        AppUtils.log("WebViewManager", "dispatchHandleMessage...html=" + html
                + ";maxid=" + msgId + ";msgUserId=" + uid);
        Element document = Jsoup.parseBodyFragment(html);
        Elements el = null;
        // Any parseMode other than these three leaves el null, so the fragment is dropped.
        if (manager.parseMode.equals("kst")) {
            el = document.getElementsByClass("msg");
        } else if (manager.parseMode.equals("swt")) {
            el = document.getElementsByClass("text");
        } else if (manager.parseMode.equals("robot")) {
            el = document.getElementsByClass("talk-box");
        }

        if (el == null || el.isEmpty()) {
            return;
        }

        // Only the first matching element counts; a fragment holding several messages yields one
        // text.
        String text = el.get(0).text();
        AppUtils.log("WebViewManager", "dispatchHandleMessage...text=" + text);
        if (TextUtils.isEmpty(text)) {
            return;
        }

        long msgUserId = uid;
        // uid -1 marks an unknown sender. Such a text containing the fixed keyword sets state 3
        // and reports it before it is handled as an agent message.
        if (uid == -1L) {
            if (!TextUtils.isEmpty(text) && text.contains("屏蔽")) {
                String status = StringUtils.stateName(3);
                manager.state = status;
                manager.updateState(status, manager.createLogContent(status, text
                        , "dispatchHandleMessage", ""));
            }

            // Sender-less messages are counted as agent messages (uid 1) from here on.
            msgUserId = 1L;
        }

        // Fragments dispatched with the user's id only pass this check if getUserId() is 1, so
        // user messages are normally neither synced nor shown.
        if (msgUserId == 1L) {
            AppUtils.log("WebViewManager", new StringBuilder("dispatchHandleMessage...filter list size=").append(manager.recentMessages.size()).toString());
            // Exact text match: an agent sending the same words twice is synced only once.
            if (manager.recentMessages.contains(text)) {
                AppUtils.log("WebViewManager", "dispatchHandleMessage...repeat msg");
            } else {
                if (manager.recentMessages.size() < 500) {
                    manager.recentMessages.add(text);
                }

                // msgId must parse as a long; kst passes epoch seconds, the swt and robot scripts
                // pass "0". A non-numeric id makes Long.valueOf throw out of the bridge call.
                manager.chatService.syncMessageAndNotify(text, msgUserId, Long.valueOf(msgId),
                        manager);
                ChatMessage chat = new ChatMessage();
                chat.setMsg(text);
                chat.setTime(DateUtil.format(new Date()));
                chat.setType("text");
                chat.setUserid(manager.chatService.getUserId());
                chat.setMsgid(Long.valueOf(msgId));
                // msgUserId is 1 at this point, so the type is 1 unless the logged-in user's id is
                // also 1.
                if (msgUserId == manager.chatService.getUserId()) {
                    chat.setMsgType(0);
                } else {
                    chat.setMsgType(1);
                }

                // Keyword messages are synced but never displayed, and nothing is shown while
                // bridge is null.
                if (manager.bridge != null && !text.contains("屏蔽")) {
                    if (chat.getMsgType() == 0) {
                        return;
                    }

                    // Assumes bridge is a ChatMessageListener and its chatView a ChatPage; any
                    // other type throws ClassCastException.
                    ChatView chatView = ((ChatMessageListener) manager.bridge).chatView;
                    if (chatView != null) {
                        ((ChatPage) chatView).showMessage(chat);
                    }
                }
            }

        }
    }

    /**
     * Handles the replies to the requests this manager started, told apart by response type.
     */
    @Override
    public final void onSuccess(BaseResponse response) {
        AppUtils.log("WebViewManager", "onSuccess...");
        if (response instanceof ChatSendMsgResponse) {
            AppUtils.log("WebViewManager", "onSuccess...chat send msg response success");
            // A confirmed sync removes the pending message from ChatService's queue.
            this.chatService.removeSyncSuccessChatH5Msg();
        } else if (response instanceof UpdateWebStateResponse) {
            AppUtils.log("WebViewManager", "onSuccess...update web state response success");
        } else if (response instanceof ClientLoginResponse) {
            AppUtils.log("WebViewManager", "onSuccess...client login state response success");
            // After a client-login report succeeds, the sync flag is re-enabled and a retry is
            // scheduled, so queued messages resume.
            this.chatService.setSyncChatH5MsgState(true);
            this.chatService.scheduleSyncRetry();
        }

    }

    /**
     * Mirrors onSuccess: failed sends are reported and dropped, and failed login reports still
     * resume syncing.
     */
    @Override
    public final void onError(BaseResponse response) {
        AppUtils.log("WebViewManager", "onError...");
        if (response instanceof ChatSendMsgResponse) {
            AppUtils.log("WebViewManager", "onSuccess...chat send msg response error");
            ChatService service = this.chatService;
            // Report the first pending message as failed and drop it from the sync queue
            AppUtils.log("ChatService", "removeSyncFailChatH5Msg...remove before list size =" + service.syncChatH5MsgList.size());
            // Each queue entry is a map whose "data" value holds a ChatH5MsgData; the head entry
            // is the message whose send failed.
            String msg = ((ChatH5MsgData) service.syncChatH5MsgList.get(0).get("data")).getMsg();
            String description = "同步 " + msg + " 到服务端失败";
            ClientLoginData.LogContent content = new ClientLoginData.LogContent();
            content.setDescription(description);
            content.setState(StringUtils.stateName(3));
            content.setChatId(service.chatInfo.getChatId());
            content.setText(msg);
            service.clientLogin(content, null, null);
            // The failure is reported with a null callback, so its own result does not come back
            // to this manager.
            Iterator<Map<String, Object>> iterator = service.syncChatH5MsgList.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                service.syncChatH5MsgList.remove(0);
            }
            AppUtils.log("ChatService", "removeSyncFailChatH5Msg...remove after list size =" + service.syncChatH5MsgList.size());
            // Message 2 is posted with no delay so ChatService's handler goes on with the next
            // pending item.
            service.handler.sendEmptyMessageDelayed(2, 0L);
        } else if (response instanceof UpdateWebStateResponse) {
            AppUtils.log("WebViewManager", "onError...update web state response error");
        } else if (response instanceof ClientLoginResponse) {
            AppUtils.log("WebViewManager", "onError...client login response error");
            this.chatService.setSyncChatH5MsgState(true);
            this.chatService.scheduleSyncRetry();
        }

    }

    /**
     * Transport failures always schedule a retry; the sync flag is reset only after this manager
     * has sent a state or login request.
     */
    @Override
    public final void onException() {
        AppUtils.log("WebViewManager", "onException...");
        if (this.stage == 1) {
            AppUtils.log("WebViewManager", "onException...update sync chat h5 msg state");
            this.chatService.setSyncChatH5MsgState(true);
        }

        this.chatService.scheduleSyncRetry();
    }

    /**
     * The message is only logged; no retry or state change follows.
     */
    @Override
    public final void onExceptionMessage(String msg) {
        AppUtils.log("WebViewManager", "onException...msg=" + msg);
    }

    @Override
    public final void onInitSuccess() {
        AppUtils.log("WebViewManager", "initSuccess...maps");
    }

    @Override
    public final void onRequestData(HashMap<String, Object> maps) {
        AppUtils.log("WebViewManager", "onRequestData...maps");
    }

    /**
     * Packs the fields into a LogContent; chatId is not set here.
     */
    public final ClientLoginData.LogContent createLogContent(String state, String text, String method, String des) {
        AppUtils.log("WebViewManager", "createLogContent...state=" + state + ";text=" + text + ";method=" + method + ";des=" + des);
        ClientLoginData.LogContent content = new ClientLoginData.LogContent();
        content.setState(state);
        content.setText(text);
        content.setMethod(method);
        content.setDescription(des);
        return content;
    }

    /**
     * Both state reporters mark stage 1, which changes how onException behaves from then on.
     */
    public final void updateState(String state, ClientLoginData.LogContent content) {
        AppUtils.log("WebViewManager", "updateState...state=" + state + ";content=" + content.toString());
        // Set before the request starts, so an exception raised during the call already sees stage
        // 1.
        this.stage = 1;
        this.chatService.updateChatH5ConnectedState(state, content, this);
    }

    /**
     * Reports a state or error event through ChatService; the reply comes back to onSuccess or
     * onError as a ClientLoginResponse.
     */
    public final void clientLogin(ClientLoginData.LogContent content) {
        AppUtils.log("WebViewManager", "clientLogin...content=" + content.toString());
        this.stage = 1;
        this.chatService.clientLogin(content, null, this);
    }
}

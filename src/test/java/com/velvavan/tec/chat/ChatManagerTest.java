/*
 * Robolectric tests for the background chat, driven through ChatManager and the hidden WebView it
 * owns. Setup runs the no-argument connect, waits for its server requests, and only then calls
 * connect(1, callback), so the callback that fills notified is attached to a chat that already
 * exists. Each test then feeds HTML into the WebView's "Android" JsBridge or into a PageClient and
 * checks three places: the notified list, a ChatPresenter's page, and the chat record on
 * ConsultServer. chat() and logged() look that record up by the id ChatManager.chatService holds.
 */
package com.velvavan.tec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.velvavan.tec.model.data.base.BaseResponse;
import com.velvavan.tec.model.data.base.ChatMessage;
import com.velvavan.tec.ui.activity.chat2.h5.ChatPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.webview.ChatCallback;
import app.webview.WebViewManager;
import helper.PreferenceUtils;
import server.ConsultServer;
import testing.Page;
import testing.ServerTest;
import ui.ChatPage;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest extends ServerTest {
    /**
     * Every map passed to onRequestData, in arrival order; tests compare its size to count
     * notifications.
     */
    private final List<HashMap<String, Object>> notified = new ArrayList<>();
    private WebViewManager manager;
    private WebView webView;
    private WebViewManager.JsBridge bridge;

    /**
     * Only onRequestData does anything, so notified is the one visible effect of this callback.
     */
    private final ChatCallback callback = new ChatCallback() {
        public void onSuccess(BaseResponse response) { }
        public void onError(BaseResponse response) { }
        public void onException() { }
        public void onExceptionMessage(String msg) { }
        public void onInitSuccess() { }
        public void onRequestData(HashMap<String, Object> maps) {
            notified.add(maps);
        }
    };

    @Before
    public void connect() {
        activate();
        ChatManager.connect();
        awaitRequests();
        ChatManager.connect(1, callback);
        manager = ChatManager.webViewManager;
        webView = manager.webView;
        // The interface is fetched under "Android", the same name the test pages bind it to.
        bridge = (WebViewManager.JsBridge) shadowOf(webView).getJavascriptInterface("Android");
        // The HTML in these tests uses these class names: "msg-agent" divs count as doctor
        // messages and "msg-client" divs as user messages.
        bridge.setClientServerName("msg-client", "msg-agent");
    }

    private ConsultServer.Chat chat() {
        return server.chats.get(ChatManager.chatService.chatInfo.getChatId());
    }

    private boolean logged(String text) {
        // Searches the logs' combined toString, so a match anywhere inside any entry counts.
        return chat().logs.toString().contains(text);
    }

    @Test
    public void connectStartsTheHiddenBackgroundChat() {
        assertEquals(View.GONE, webView.getVisibility());
        assertNotNull(bridge);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof WebViewManager.PageClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof WebViewManager.ChromeClient);
        assertEquals(ChatManager.CHAT_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("kst", manager.htmlType);

        // onPageFinished picks its injected script from htmlType and the URL host: "kst" gets a
        // script mentioning contentTable, "swt" gets msgArea or divMsgContent depending on the
        // host, and any other type is logged instead of loaded.
        WebViewManager.PageClient client = manager.new PageClient();
        client.onPageFinished(webView, "https://x.kuaishang.cn/im");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("contentTable"));
        manager.htmlType = "swt";
        client.onPageFinished(webView, "https://x.zoosnet.net/chat");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'msgArea'"));
        client.onPageFinished(webView, "https://lrbot.zoosnet.net/chat");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("divMsgContent"));
        manager.htmlType = "other";
        client.onPageFinished(webView, "https://elsewhere.example/chat");
        // The log reaches the server asynchronously, hence await rather than an assert.
        await(() -> logged("不合法的url"));
    }

    @Test
    public void swtPagesSwitchToAnAgentAndReportItsMessages() {
        manager.htmlType = "swt";
        WebViewManager.PageClient client = manager.new PageClient();
        Page robot = new Page("divMsgContent").bind("Android", bridge);
        client.onPageFinished(robot.webView(app), "https://lrbot.zoosnet.net/chat");
        // The script for the divMsgContent page calls ToCustomer on it.
        assertTrue(robot.called("ToCustomer"));

        Page page = new Page("msgArea").bind("Android", bridge);
        client.onPageFinished(page.webView(app), "https://x.zoosnet.net/chat");
        // Inserting a left_box node makes the injected script pass its text to the bridge, which
        // reaches onRequestData under "msg".
        page.insert("<div class=\"left_box\"><p class=\"text\">请描述症状</p></div>");
        assertEquals("请描述症状", notified.get(0).get("msg"));
    }

    @Test
    public void doctorMessagesAreSyncedNotifiedAndShown() {
        List<ChatMessage> shown = new ArrayList<>();
        ChatPresenter presenter = new ChatPresenter();
        presenter.attach(new ChatPage() {
            public void showMessage(ChatMessage message) { shown.add(message); }
            public void onStatusChanged(String status) { }
            public void onMessageLoaded(String msgs) { }
            public void onSendSucceeded() { }
            public void onSendError(String tips) { }
            public void onSendFailed() { }
        });
        bridge.message("<div class='msg-agent'><p class='msg'>请描述症状</p></div>", "3");
        bridge.message("<div class='msg-agent'><p class='msg'>请描述症状</p></div>", "4");
        // The same text arriving again with a different second argument ("4") gives no second
        // notification.
        assertEquals(1, notified.size());
        assertEquals("请描述症状", notified.get(0).get("msg"));

        // Once a presenter is started and sync is unpaused, a new doctor message goes to
        // showMessage as msgType 1 and notified stays at 1.
        ChatManager.start(2, presenter);
        ChatManager.setPaused(false);
        bridge.message("<div class='msg-agent'><p class='msg'>多喝水</p></div>", "5");
        assertEquals(1, notified.size());
        assertEquals(1, shown.size());
        assertEquals(1, shown.get(0).getMsgType());
        // The server now holds both doctor texts, so syncing to the server still happened for the
        // message that was only notified.
        await(() -> chat().messages.size() == 2 && "connected".equals(chat().state));
        assertEquals("doctor", chat().messages.get(1).get("sender"));

        // Blocked text disconnects the server chat and adds nothing to the page.
        bridge.checkMessage("<p class='msg'>对方已屏蔽</p>");
        await(() -> "disconnected".equals(chat().state));
        assertEquals(1, shown.size());

        // The exception text is kept under h5_msg_server_doctor_exception, and an exception state
        // is logged.
        bridge.exception("<p class='msg'>医生暂时离开</p>", "0");
        assertEquals("医生暂时离开", PreferenceUtils.getString("h5_msg_server_doctor_exception", ""));
        await(() -> logged("\"state\":\"exception\""));
    }

    @Test
    public void syncQueueSendsOneAtATimeAndSkipsFailures() {
        ChatService service = ChatManager.chatService;
        // The empty message fails on the server and is skipped. The queue still drains one item at
        // a time, storing "a" and then "c" in order and logging the failure.
        service.syncChatH5Msg("a", 7L, manager);
        service.syncChatH5Msg("", 7L, manager);
        service.syncChatH5Msg("c", 7L, manager);
        await(() -> service.syncChatH5MsgList.isEmpty() && chat().messages.size() == 2);
        assertEquals("a", chat().messages.get(0).get("msg"));
        assertEquals("c", chat().messages.get(1).get("msg"));
        await(() -> logged("同步  到服务端失败"));
    }

    @Test
    public void clientLoginAndExceptionsTurnSyncBackOn() {
        ChatService service = ChatManager.chatService;
        // With sync switched off, a queued message stays in syncChatH5MsgList after the looper
        // idles.
        service.setSyncChatH5MsgState(false);
        service.syncChatH5Msg("held", 7L, manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.syncChatH5MsgList.size());
        // clientLogin posts handler message 2, which turns sync back on once RETRY_DELAY has
        // passed.
        manager.clientLogin(manager.createLogContent("connecting", "", "test", ""));
        awaitRequests();
        assertTrue(service.handler.hasMessages(2));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ChatService.RETRY_DELAY));
        await(() -> service.syncChatH5MsgList.isEmpty() && chat().messages.size() == 1);

        service.setSyncChatH5MsgState(false);
        // onException with stage 0 leaves sync off, but with stage 1 it schedules the same retry.
        manager.stage = 0;
        manager.onException();
        service.syncChatH5Msg("still held", 7L, manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.syncChatH5MsgList.size());
        manager.stage = 1;
        manager.onException();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ChatService.RETRY_DELAY));
        await(() -> service.syncChatH5MsgList.isEmpty());
    }
}

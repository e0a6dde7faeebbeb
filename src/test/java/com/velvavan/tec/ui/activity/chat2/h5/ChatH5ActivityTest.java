/*
 * Robolectric tests for ChatH5Activity, the visible chat screen. Setup builds the activity through
 * resume and waits for its server requests, so login has already created the user's chat on
 * ConsultServer. Tests call its JsBridge, PageClient and ChromeClient directly, then check the
 * messages list, the state field, the bottom input bar and the server-side chat. The state field
 * is compared by identity (assertSame) against StringUtils.stateName values, so it must hold
 * exactly those instances.
 */
package com.velvavan.tec.ui.activity.chat2.h5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.velvavan.tec.chat.ChatManager;
import com.velvavan.tec.hichat.widget.ChatBottomView;
import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.StringUtils;
import helper.PreferenceUtils;
import server.ConsultServer;
import testing.Page;
import testing.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class ChatH5ActivityTest extends ServerTest {
    private ActivityController<ChatH5Activity> controller;
    private ChatH5Activity activity;

    @Before
    public void open() {
        activate();
        controller = Robolectric.buildActivity(ChatH5Activity.class).setup();
        activity = controller.get();
        // The activity sends login requests while it starts, so the tests only begin once they
        // have finished.
        awaitRequests();
    }

    private ConsultServer.Chat chat() {
        return server.chats.get(ChatManager.chatService.chatInfo.getChatId());
    }

    @Test
    public void openingShowsTheChatAndConnects() {
        assertEquals("在线", activity.statusText.getText().toString());
        assertEquals(View.VISIBLE, activity.headerLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.loadingLayout.getVisibility());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // The page reaches the activity through this interface name; the swt page test binds to it
        // by the same name.
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("RanknowJavascriptBridge"));
        assertEquals(activity.url, shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull("client login gave the user's chat", chat());
        assertFalse(ChatManager.chatService.paused);
        // The activity registers itself as the chat view of ChatManager's page listener and
        // unpauses sync.
        assertSame(activity, ChatManager.pageListener.chatView);
        assertSame(activity.chatAdapter, activity.recyclerView.getAdapter());
    }

    @Test
    public void sendRunsTheScriptWithTheTextEscaped() {
        // The quote and the newline must reach the script escaped inside value='...'. The script
        // ends by calling modifyInputText, and the input is cleared after sending.
        activity.bottomView.contentInput.setText("it's\nok");
        activity.bottomView.sendLayout.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("value='it\\'s\\nok'"));
        assertTrue(js.endsWith("modifyInputText();"));
        assertEquals("", activity.bottomView.contentInput.getText().toString());

        // Whitespace-only input shows a toast and evaluates no new script, so the last script is
        // still the one from before.
        activity.bottomView.contentInput.setText("  ");
        activity.bottomView.sendLayout.performClick();
        assertEquals("请输入您要咨询的问题", ShadowToast.getTextOfLatestToast());
        assertEquals(js, shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeMessagesAreShownAndSynced() {
        ChatH5Activity.JsBridge bridge = activity.new JsBridge();
        bridge.setClientServerName("msg-client", "msg-agent");
        // Of these four calls, the repeat with second argument "5" and the literal "undefined" are
        // not added. That leaves the client message (type 0) and the agent message (type 1).
        bridge.message("<div class='msg-client'><p class='msg'>头疼</p></div>", "5");
        bridge.message("<div class='msg-client'><p class='msg'>old</p></div>", "5");
        bridge.message("undefined", "9");
        bridge.message("<div class='msg-agent'><p class='msg'>您好</p></div>", "6");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, activity.messages.size());
        assertEquals(0, activity.messages.get(0).getMsgType());
        assertEquals(1, activity.messages.get(1).getMsgType());
        // The client message's second argument, 5, is stored as the h5 user id.
        assertEquals(5, PreferenceUtils.getLong("h5_msg_user_id"));
        // The agent's reply moves the state to stateName(2), and the server records senders "user"
        // and "doctor" with state "connected".
        assertSame(StringUtils.stateName(2), activity.state);
        await(() -> chat().messages.size() == 2 && "connected".equals(chat().state));
        assertEquals("头疼", chat().messages.get(0).get("msg"));
        assertEquals("user", chat().messages.get(0).get("sender"));
        assertEquals("doctor", chat().messages.get(1).get("sender"));
    }

    @Test
    public void secondVendorPageReportsTheAgentJoining() {
        // The test page gets the activity's own bridge, so a node inserted into msgArea goes
        // through the real handler.
        Page page = new Page("msgArea").bind("RanknowJavascriptBridge",
                shadowOf(activity.webView).getJavascriptInterface("RanknowJavascriptBridge"));
        activity.new PageClient().onPageFinished(page.webView(activity), "https://x.zoosnet.net/chat");
        // Finishing a page on this host sets platform to "swt" before the insert below.
        assertEquals("swt", activity.platform);
        page.insert("<div class=\"left_box\"><p class=\"text\">您好</p></div>");
        assertSame(StringUtils.stateName(2), activity.state);
    }

    @Test
    public void onlyTheChatHostLoadsBesideTheBridge() {
        String own = "https://" + Uri.parse(activity.url).getHost() + "/bs/next.htm";
        // A URL on the chat host loads inside the WebView.
        assertTrue(activity.new PageClient().shouldOverrideUrlLoading(activity.webView, own));
        assertEquals(own, shadowOf(activity.webView).getLastLoadedUrl());
        // Any other host is also claimed (true is returned) but is not loaded. It is handed to an
        // ACTION_VIEW intent instead.
        assertTrue(activity.new PageClient().shouldOverrideUrlLoading(activity.webView, "https://other.example/x"));
        assertEquals(own, shadowOf(activity.webView).getLastLoadedUrl());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
    }

    @Test
    public void blockedTextAndPageErrorsDisconnect() {
        // Error code 500 gives stateName(1), while 404 gives stateName(3) and disconnects the
        // server chat.
        activity.new PageClient().onReceivedError(activity.webView, 500, "", activity.url);
        assertSame(StringUtils.stateName(1), activity.state);
        activity.new PageClient().onReceivedError(activity.webView, 404, "", activity.url);
        assertSame(StringUtils.stateName(3), activity.state);
        await(() -> "disconnected".equals(chat().state));

        activity.state = StringUtils.stateName(2);
        // Blocked text moves a connected chat to stateName(3) and shows no message.
        activity.new JsBridge().checkMessage("<p class='msg'>您已被屏蔽</p>");
        assertSame(StringUtils.stateName(3), activity.state);
        assertTrue(activity.messages.isEmpty());
    }

    @Test
    public void appraisalDialogKeepsWhatIsSubmitted() {
        // The dialog is filled from rating and appraisalText. The positive button copies the
        // edited values back, and the negative button closes the dialog without changing them.
        activity.rating = 2;
        activity.appraisalText = "ok";
        activity.appraisalButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RatingBar bar = dialog.findViewById(R.id.rating_bar_star);
        EditText text = dialog.findViewById(R.id.et_input_content);
        assertEquals(2f, bar.getRating(), 0f);
        assertEquals("ok", text.getText().toString());
        bar.setRating(5);
        text.setText("很好");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, activity.rating);
        assertEquals("很好", activity.appraisalText);

        activity.appraisalButton.performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals(5, activity.rating);
    }

    @Test
    public void stopWhileConnectedReportsLeavingAndPausesSync() {
        // Stopping while connected sets stateName(4), pauses sync and marks the server chat
        // "left".
        activity.state = StringUtils.stateName(2);
        controller.pause().stop();
        assertSame(StringUtils.stateName(4), activity.state);
        assertTrue(ChatManager.chatService.paused);
        await(() -> "left".equals(chat().state));
        // With sync paused, the item stays in the list and handler message 2 stays pending.
        ChatManager.chatService.syncChatH5Msg("queued", 7L, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("sync is stopped", 1, ChatManager.chatService.syncChatH5MsgList.size());
        assertTrue(ChatManager.chatService.handler.hasMessages(2));
    }

    @Test
    public void fileChooserResultReachesThePage() {
        // A one-element array lets the lambda hand the callback's value back to the test.
        Uri[][] got = new Uri[1][];
        activity.new ChromeClient().onShowFileChooser(activity.webView, value -> got[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://images/1");
        // Request code 2 with RESULT_OK delivers the picked Uri as a one-element array. A cancel
        // delivers an empty array rather than null.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        activity.new ChromeClient().onShowFileChooser(activity.webView, value -> got[0] = value, null);
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(0, got[0].length);
    }

    @Test
    public void toolbarBackClosesTheScreen() {
        View back = null;
        // The back arrow is the toolbar's ImageButton child; if there are several, the last one is
        // kept.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                back = activity.toolbar.getChildAt(i);
            }
        }
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomBarFollowsTheInput() {
        ChatBottomView bar = activity.bottomView;
        bar.contentInput.setText("你好[微笑]");
        assertEquals(View.GONE, bar.sendIcon.getVisibility());
        assertEquals(View.VISIBLE, bar.sendText.getVisibility());
        // "你好[微笑]" counts 6 characters: two, plus the four of the bracket token. The token is
        // covered by one ImageSpan.
        assertEquals("6 / 1000", bar.contentCounter.getText().toString());
        assertEquals(1, bar.contentInput.getText().getSpans(0, 6, ImageSpan.class).length);
        bar.contentInput.setText("");
        // Empty input shows the send icon again and hides the counter.
        assertEquals(View.VISIBLE, bar.sendIcon.getVisibility());
        assertEquals(View.GONE, bar.contentCounter.getVisibility());

        // A touch at (1, 1) is consumed and focuses the input.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertTrue(bar.contentInput.dispatchTouchEvent(down));
        assertTrue(bar.contentInput.hasFocus());
    }

    @Test
    public void showMessageAddsABackgroundMessage() {
        ChatMessage message = new ChatMessage();
        message.setMsg("医生回复");
        message.setMsgType(1);
        activity.showMessage(message);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // showMessage posts the work, so the message only appears after idling, as the same
        // instance.
        assertSame(message, activity.messages.get(0));
    }
}

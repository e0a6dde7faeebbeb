/*
 * Queues chat messages and posts them to the server one at a time. Each sync adds an item with its
 * callback to syncChatH5MsgList and posts message 2 to handler. sendNext then sends the head, but
 * only while syncing is on and no send is in flight. The head stays in the list after its answer:
 * only removeSyncSuccessChatH5Msg drops it and moves on, and scheduleSyncRetry sends it again
 * after a delay. post wraps every request, keeps chatInfo from login answers and routes each
 * outcome to its callback.
 */
package com.velvavan.tec.chat;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.velvavan.tec.app.ApiRequest;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.model.data.base.BaseResponse;
import com.velvavan.tec.model.data.base.ChatH5MsgData;
import com.velvavan.tec.model.data.base.ChatSendMsgResponse;
import com.velvavan.tec.model.data.base.ClientLoginData;
import com.velvavan.tec.model.data.base.ClientLoginResponse;
import com.velvavan.tec.model.data.base.UpdateWebStateResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.webview.ChatCallback;
import config.AppConfig;
import manager.ActivationManager;
import utils.AppUtils;

/**
 * Talks to the server for the chat: syncs the chat's messages one at a time, reports its state
 * and its client log, and hands doctor messages on to the callback given to connect.
 */
public class ChatService {
    /**
     * Milliseconds that scheduleSyncRetry waits before sending the head again.
     */
    public static final long RETRY_DELAY = 5000L;
    /**
     * Replaced by each login answer that carries data. Its chat id is stamped on every synced
     * message and every state report.
     */
    public ClientLoginData chatInfo = new ClientLoginData();
    /**
     * Each item maps data to a ChatH5MsgData and callback to that message's ChatCallback. Index 0
     * is the message being sent or the next one to send.
     */
    public final List<Map<String, Object>> syncChatH5MsgList = new ArrayList<>();
    public ChatCallback notifyCallback;
    /**
     * Starts as true, so doctor messages are handed on until setPaused(false) is called.
     */
    public boolean paused = true;
    private boolean syncEnabled = true;
    /**
     * True from sendNext until that message's answer or error arrives, which blocks a second send
     * running at the same time.
     */
    private boolean sending;

    /** Message 2 sends the next queued message. */
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 2) {
            sendNext();
        }
        return true;
    });

    public long getUserId() {
        return ActivationManager.getUserId(MyApp.instance);
    }

    public void setSyncChatH5MsgState(boolean enabled) {
        syncEnabled = enabled;
    }

    public void scheduleSyncRetry() {
        // Pending sends are removed first, so the head goes out again only after the full
        // RETRY_DELAY.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, RETRY_DELAY);
    }

    public void removeSyncSuccessChatH5Msg() {
        // The guard stops an empty list from throwing. Message 2 still fires, and sendNext returns
        // at once when nothing is left.
        if (!syncChatH5MsgList.isEmpty()) {
            syncChatH5MsgList.remove(0);
        }
        handler.sendEmptyMessage(2);
    }

    public void syncChatH5Msg(String text, long userId, ChatCallback callback) {
        syncMessage(text, userId, 0L, callback);
    }

    /** Syncs a message and, while no chat page is in front, hands it to the connect callback. */
    public void syncMessageAndNotify(String text, long userId, long msgId, ChatCallback callback) {
        syncMessage(text, userId, msgId, callback);
        // The message is queued for the server in every case; the connect callback sees it only
        // while paused.
        if (paused && notifyCallback != null) {
            HashMap<String, Object> maps = new HashMap<>();
            maps.put("msg", text);
            maps.put("msg_user_id", userId);
            maps.put("msgid", msgId);
            notifyCallback.onRequestData(maps);
        }
    }

    private void syncMessage(String text, long userId, long msgId, ChatCallback callback) {
        ChatH5MsgData data = new ChatH5MsgData();
        data.msg = text;
        data.msg_user_id = userId;
        data.msgid = msgId;
        Map<String, Object> item = new HashMap<>();
        item.put("data", data);
        item.put("callback", callback);
        syncChatH5MsgList.add(item);
        // Going through the handler keeps sends on the main thread. If a send is already in
        // flight, sendNext returns and this item waits its turn.
        handler.sendEmptyMessage(2);
    }

    private void sendNext() {
        if (!syncEnabled || sending || syncChatH5MsgList.isEmpty()) {
            return;
        }
        Map<String, Object> head = syncChatH5MsgList.get(0);
        ChatH5MsgData data = (ChatH5MsgData) head.get("data");
        // User and chat ids are filled in at send time, not when the message is queued, so a login
        // answer that arrived in between is used.
        data.user_id = getUserId();
        data.chat_id = chatInfo.getChatId();
        sending = true;
        AppUtils.log("ChatService", "syncChatH5Msg...msg=" + data.msg);
        post(AppConfig.chatSendUrl, data, ChatSendMsgResponse.class, (ChatCallback) head.get("callback"));
    }

    public void updateChatH5ConnectedState(String state, ClientLoginData.LogContent content, ChatCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", getUserId());
        body.put("chat_id", chatInfo.getChatId());
        body.put("state", state);
        body.put("content", content);
        post(AppConfig.chatStateUrl, body, UpdateWebStateResponse.class, callback);
    }

    /** Sends a client log entry; the answer is the user's chat, kept as chatInfo. */
    public void clientLogin(ClientLoginData.LogContent content, Object unused, ChatCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", getUserId());
        body.put("content", content);
        post(AppConfig.clientLoginUrl, body, ClientLoginResponse.class, callback);
    }

    private <T extends BaseResponse> void post(String url, Object body, Class<T> type, ChatCallback callback) {
        // Only message posts may clear sending, so a login or state answer arriving in the middle
        // of a send leaves the flag alone.
        boolean send = type == ChatSendMsgResponse.class;
        Response.Listener<T> listener = response -> {
            // For a message post, send is true and sending becomes false. For any other post,
            // sending &= false... rather, sending &= true, so the flag keeps its value.
            sending &= !send;
            // A login answer with data replaces chatInfo even when no callback was given, as
            // happens with ChatManager.connect().
            if (response instanceof ClientLoginResponse && ((ClientLoginResponse) response).data != null) {
                chatInfo = ((ClientLoginResponse) response).data;
            }
            if (callback == null) {
                return;
            }
            if (response.code == 0) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
        };
        new ApiRequest<>(url, body, type, listener, error -> {
            // Errors clear sending too, so a failed send doesn't block the queue. The head stays
            // in the list and goes out again on the next message 2.
            sending &= !send;
            if (callback != null) {
                callback.onExceptionMessage(String.valueOf(error));
                callback.onException();
            }
        }).send();
    }
}

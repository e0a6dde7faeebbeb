/*
 * Receives the chat service's callbacks for the H5 chat page and passes the results of a message
 * sync to the attached ChatView. An answer of success or error calls removeSyncSuccessChatH5Msg,
 * and a failure with no answer calls scheduleSyncRetry. The page is notified only while a view is
 * attached.
 */
package com.velvavan.tec.ui.activity.chat2.h5;

import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.chat.ChatManager;
import com.velvavan.tec.model.data.base.BaseResponse;
import com.velvavan.tec.model.data.base.ChatSendMsgResponse;

import java.util.HashMap;

import app.webview.ChatCallback;
import contract.ChatView;
import manager.ActivationManager;
import mvp.BasePresenter;

/**
 * The chat page's presenter: hears the chat service's answers for the page.
 * chatState 0 while messages are synced, 1 while a state update is sent.
 */
public class ChatPresenter extends BasePresenter<ChatView> implements ChatCallback {
    public int chatState;

    public long getUserId() {
        // Reads the id each time from ActivationManager with the application context, so the value
        // can change after activation.
        return ActivationManager.getUserId(MyApp.instance);
    }

    @Override
    public void onSuccess(BaseResponse response) {
        // Only answers of this class are handled here; every other BaseResponse type is ignored.
        if (response instanceof ChatSendMsgResponse) {
            ChatManager.chatService.removeSyncSuccessChatH5Msg();
            // The view may already be detached when the answer arrives, so every call to it is
            // guarded.
            if (view != null) {
                view.onSendSucceeded();
            }
        }
    }

    @Override
    public void onError(BaseResponse response) {
        if (response instanceof ChatSendMsgResponse) {
            // An error answer goes through the same removal call as a success, so the view is told
            // with the server's msg text.
            ChatManager.chatService.removeSyncSuccessChatH5Msg();
            if (view != null) {
                view.onSendError(response.msg);
            }
        }
    }

    @Override
    public void onException() {
        // With no server answer, this calls scheduleSyncRetry instead of the removal call used for
        // success and error.
        ChatManager.chatService.scheduleSyncRetry();
        if (view != null) {
            view.onSendFailed();
        }
    }

    @Override
    public void onExceptionMessage(String msg) {
    }

    @Override
    public void onInitSuccess() {
    }

    @Override
    public void onRequestData(HashMap<String, Object> maps) {
    }
}

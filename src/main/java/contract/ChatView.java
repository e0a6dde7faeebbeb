/*
 * Callbacks from the chat presenter; the shown ChatPresenter calls only the three send results.
 */
package contract;

import mvp.BaseView;

/**
 * The chat screen as the chat presenter sees it.
 */
public interface ChatView extends BaseView {
    void onStatusChanged(String status);

    void onMessageLoaded(String msgs);

    void onSendSucceeded();

    void onSendError(String tips);

    void onSendFailed();
}

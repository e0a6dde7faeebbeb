/*
 * Adds to ChatView one call that displays a single ChatMessage.
 */
package ui;

import com.velvavan.tec.model.data.base.ChatMessage;

import contract.ChatView;

/**
 * A chat screen that shows the messages of the background chat.
 */
public interface ChatPage extends ChatView {
    void showMessage(ChatMessage message);
}

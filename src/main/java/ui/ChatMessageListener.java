/*
 * Implements MessageListener and holds the ChatView it was built with in a public field.
 */
package ui;

import app.webview.MessageListener;
import contract.ChatView;

/**
 * Hands background chat messages to the open chat page.
 */
public class ChatMessageListener implements MessageListener {
    public ChatView chatView;

    public ChatMessageListener(ChatView chatView) {
        this.chatView = chatView;
    }
}

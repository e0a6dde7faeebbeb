package app.webview;

/**
 * The bridge from the background chat to the chat page that is open.
 */
public interface MessageListener {
}

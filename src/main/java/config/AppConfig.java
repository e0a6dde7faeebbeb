/*
 * Holds the server base URL and the request URLs built from it in static fields. All of them stay
 * null until setBaseUrl runs, so it must be called before any request is made.
 */
package config;

/**
 * The server address (the string resource server_url, set by MyApp) and the request URLs on it.
 */
public final class AppConfig {
    public static String baseUrl;
    public static String activateUrl;
    public static String pushTokenUrl;
    public static String chatSendUrl;
    public static String chatStateUrl;
    public static String clientLoginUrl;
    public static String filterWordsUrl;
    public static String chatListUrl;
    public static String chatDeleteUrl;
    public static String feedbackUrl;
    public static String healthUrl;

    private AppConfig() {
    }

    public static void setBaseUrl(String url) {
        // A trailing slash is added only when missing. For example, both "x" and "x/" give "x/",
        // so activateUrl becomes "x/api/activate" either way.
        baseUrl = url.endsWith("/") ? url : url + "/";
        activateUrl = baseUrl + "api/activate";
        pushTokenUrl = baseUrl + "api/push_token";
        chatSendUrl = baseUrl + "api/chat/send";
        chatStateUrl = baseUrl + "api/chat/state";
        clientLoginUrl = baseUrl + "api/chat/login";
        filterWordsUrl = baseUrl + "api/filter_words";
        chatListUrl = baseUrl + "api/chat/list";
        chatDeleteUrl = baseUrl + "api/chat/delete";
        feedbackUrl = baseUrl + "api/feedback";
        healthUrl = baseUrl + "health.html";
    }
}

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

    private AppConfig() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
        activateUrl = baseUrl + "api/activate";
        pushTokenUrl = baseUrl + "api/push_token";
        chatSendUrl = baseUrl + "api/chat/send";
        chatStateUrl = baseUrl + "api/chat/state";
        clientLoginUrl = baseUrl + "api/chat/login";
    }
}

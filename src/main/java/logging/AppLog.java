/*
 * Writes debug and info lines under the tag AppLog. An instance also serves as the activation
 * request body: MainPresenter fills deviceInfo, version and activationKey before sending it.
 * uploadPushToken posts the user id and the stored push token, and sets uploadPNTokenFlag only
 * when the server answers with code 0. A failed request is only logged.
 */
package logging;

import android.content.Context;
import android.util.Log;

import com.velvavan.tec.app.ApiRequest;
import com.velvavan.tec.model.data.base.BaseResponse;

import java.util.HashMap;
import java.util.Map;

import config.AppConfig;
import manager.ActivationManager;
import manager.UserSession;

/**
 * The app's log, and the report it sends to the server: the activation request and the push token.
 */
public class AppLog {
    private static final String TAG = "AppLog";
    public String deviceInfo;
    public String version;
    public boolean activateFailed;
    public String activationKey;

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /** Sends the push token with the user id; success stores uploadPNTokenFlag. */
    public static void uploadPushToken(Context context) {
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", ActivationManager.getUserId(context));
        // An empty string is sent when no push token has been stored.
        body.put("token", UserSession.getPreferences().getString("push_token", ""));
        new ApiRequest<>(AppConfig.pushTokenUrl, body, BaseResponse.class, response -> {
            log("uploadPushToken : code = " + response.code);
            if (response.code == 0) {
                UserSession.getPreferences().edit().putBoolean("uploadPNTokenFlag", true).apply();
            }
        }, error -> log("uploadPushToken : " + error)).send();
    }
}

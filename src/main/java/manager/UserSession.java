/*
 * Gives access to the same app_preferences file through MyApp.instance, and to the stored account,
 * which is null when none is stored.
 */
package manager;

import android.content.SharedPreferences;

import com.velvavan.tec.app.MyApp;

/**
 * The signed-in user's session: login status, push-token upload flag and account.
 */
public final class UserSession {
    private UserSession() {
    }

    public static SharedPreferences getPreferences() {
        return ActivationManager.getPreferences(MyApp.instance);
    }

    public static String getUserAccount() {
        return ActivationManager.getAccount(MyApp.instance);
    }
}

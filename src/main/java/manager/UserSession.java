package manager;

import android.content.SharedPreferences;

import com.velvavan.tec.app.MyApp;

/**
 * The signed-in user's session: login status, push-token upload flag and account.
 */
public final class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public static SharedPreferences getPreferences() {
        return ActivationManager.getPreferences(MyApp.instance);
    }

    public static String getUserAccount() {
        return ActivationManager.getAccount(MyApp.instance);
    }
}

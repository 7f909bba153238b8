package cloud.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the cloud services' sign-in (Google, Microsoft, Dropbox, Box and Yandex consent
 * screens are outside services that cannot run here). It hands the app an account name and an
 * access token: the ones stored under "account_<service>" / "token_<service>" in the
 * "cloud_signin" preferences when a test or the developer set them, otherwise "user@<service>"
 * and a token generated once and kept.
 */
public final class CloudSignIn {

    public interface Callback {
        void onSignedIn(String accountName, String accessToken);

        void onFailed(String message);
    }

    private CloudSignIn() {
    }

    public static void signIn(Context context, String service, Callback callback) {
        if (context == null || service == null) {
            callback.onFailed("no sign-in context");
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("cloud_signin", 0);
        String account = prefs.getString("account_" + service, "user@" + service);
        String token = prefs.getString("token_" + service, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token_" + service, token).apply();
        }
        callback.onSignedIn(account, token);
    }
}

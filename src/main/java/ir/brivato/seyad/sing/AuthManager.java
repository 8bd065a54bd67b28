package ir.brivato.seyad.sing;

import android.content.Context;

import ir.brivato.seyad.tools.SharedPref;

/**
 * The login LoginActivity saves: its token in "auth_prefs" and the phone in SharedPref.
 */
public class AuthManager {
    private final Context context;

    public AuthManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Removes the saved login, so LoginActivity.isUserLoggedIn() is false afterwards.
     */
    public void logout() {
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().remove("auth_token").apply();
        SharedPref.init(context);
        SharedPref.removeKey(SharedPref.phone);
    }
}

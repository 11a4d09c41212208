/*
 * Saves or clears the remembered login in the "login" preferences and then starts a login with the
 * given nickname and password. Credentials are stored only through Crypto.encrypt, and the
 * preferences are flushed before the login request starts.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.tellelor.game.App;
import com.tellelor.util.Crypto;

public class LoginCallback implements Callback {

    private final String userName;
    private final String password;
    private final boolean rememberMe;

    public LoginCallback(String userName, String password, boolean rememberMe) {
        super();
        this.userName = userName;
        this.password = password;
        this.rememberMe = rememberMe;
    }

    @Override
    public void call() throws Exception {

        Preferences prefs = Gdx.app.getPreferences("login");
        // With remember-me on, both fields are stored encrypted together with the flag set to
        // true.
        if (rememberMe) {
            prefs.putString("nickName", Crypto.encrypt(userName));
            prefs.putString("password", Crypto.encrypt(password));
            prefs.putBoolean("rememberMe", true);
        } else {
            // With remember-me off, the stored credentials are removed, not blanked, and the flag
            // is stored as false.
            prefs.remove("nickName");
            prefs.remove("password");
            prefs.putBoolean("rememberMe", false);
        }
        // Writes the preferences to storage so the choice survives even if the login that follows
        // fails or the app exits.
        prefs.flush();

        App.instance.loginByNickName(userName, password);
    }
}

// Stand-in for the Google sign-in service, which the desktop game cannot reach: it signs in at once
// with the identity given by the system properties tellelor.google.id, tellelor.google.name and
// tellelor.google.email.
package com.tellelor.game.desktop;

import com.tellelor.game.GoogleAuthenticator;
import com.tellelor.game.GoogleAuthenticatorCallback;

public class DesktopGoogleAuthenticator implements GoogleAuthenticator {

    @Override
    public void login(GoogleAuthenticatorCallback callback) {
        String id = System.getProperty("tellelor.google.id", "desktop-google-id");
        String name = System.getProperty("tellelor.google.name", "Desktop Player");
        callback.onSuccess(id, name, name, "male", "", "", "",
                System.getProperty("tellelor.google.email", "player@localhost"), "Bearer", "token-" + id);
    }

    @Override
    public void logout() {
    }
}

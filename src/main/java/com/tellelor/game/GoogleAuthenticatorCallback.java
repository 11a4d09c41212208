package com.tellelor.game;

/**
 * Receives the identity of a player signed in with Google.
 */
public interface GoogleAuthenticatorCallback {

    void onSuccess(String id, String nickname, String displayName, String gender, String birthday,
                   String photo, String aboutMe, String email, String tokenType, String idToken);
}

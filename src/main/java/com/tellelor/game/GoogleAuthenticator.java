package com.tellelor.game;

/**
 * Google sign-in of the platform.
 */
public interface GoogleAuthenticator {

    void login(GoogleAuthenticatorCallback callback);

    void logout();
}

// Stand-in for gdx-facebook's GDXFacebook (de.tomgrill.gdxfacebook.core), the Facebook sign-in
// service, which no registry serves. signIn always succeeds with an access token taken from the
// system property tellelor.facebook.token (default "desktop-facebook-token").
package de.tomgrill.gdxfacebook.core;

import com.badlogic.gdx.utils.Array;

public class GDXFacebook {
	public void signIn(SignInMode mode, Array<String> permissions, GDXFacebookCallback<SignInResult> callback) {
		callback.onSuccess(new SignInResult(new GDXFacebookAccessToken(System.getProperty("tellelor.facebook.token", "desktop-facebook-token"))));
	}

	public void signOut(boolean keepSessionData) {
	}
}

// Stand-in for gdx-facebook's SignInResult (de.tomgrill.gdxfacebook.core), a library no registry
// serves: the outcome of a successful sign-in.
package de.tomgrill.gdxfacebook.core;

public class SignInResult {
	private final GDXFacebookAccessToken accessToken;

	public SignInResult(GDXFacebookAccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public GDXFacebookAccessToken getAccessToken() {
		return accessToken;
	}
}

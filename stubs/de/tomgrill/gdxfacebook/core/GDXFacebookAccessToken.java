// Stand-in for gdx-facebook's GDXFacebookAccessToken (de.tomgrill.gdxfacebook.core), a library no
// registry serves: the access token a sign-in hands back.
package de.tomgrill.gdxfacebook.core;

public class GDXFacebookAccessToken {
	private final String token;

	public GDXFacebookAccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}

// Stand-in for gdx-facebook's GDXFacebookSystem (de.tomgrill.gdxfacebook.core), a library no registry
// serves. install() sets up the stand-in sign-in service that getFacebook() returns.
package de.tomgrill.gdxfacebook.core;

public class GDXFacebookSystem {
	private static GDXFacebook facebook;

	public static void install(GDXFacebookConfig config) {
		facebook = new GDXFacebook();
	}

	public static GDXFacebook getFacebook() {
		return facebook;
	}
}

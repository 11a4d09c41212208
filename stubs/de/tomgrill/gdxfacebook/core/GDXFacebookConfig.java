// Stand-in for gdx-facebook's GDXFacebookConfig (de.tomgrill.gdxfacebook.core), a library no registry
// serves. Holds only the settings App.create() writes.
package de.tomgrill.gdxfacebook.core;

public class GDXFacebookConfig {
	public String APP_ID;
	public String PREF_FILENAME;
}

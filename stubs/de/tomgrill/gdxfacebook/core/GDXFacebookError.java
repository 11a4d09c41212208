// Stand-in for gdx-facebook's GDXFacebookError (de.tomgrill.gdxfacebook.core), a library no registry
// serves: the error a failed Facebook request reports. The stand-in sign-in never reports one.
package de.tomgrill.gdxfacebook.core;

public class GDXFacebookError {
}

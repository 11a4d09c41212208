// Stand-in for gdx-facebook's GDXFacebookCallback (de.tomgrill.gdxfacebook.core), a library no
// registry serves: the outcome of a Facebook request.
package de.tomgrill.gdxfacebook.core;

public interface GDXFacebookCallback<T> {
	void onSuccess(T result);

	void onError(GDXFacebookError error);

	void onCancel();

	void onFail(Throwable t);
}

package com.tellelor.game.callback;

import com.tellelor.game.App;

/**
 * Opens a link the way App.openCustomizedURI does: vh:// links inside the app, anything else in
 * the system browser.
 */
public class OpenUrlCallback implements Callback {
	private final String url;

	public OpenUrlCallback(String url) {
		this.url = url;
	}

	@Override
	public void call() throws Exception {
		App.openCustomizedURI(url);
	}
}

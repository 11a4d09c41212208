/*
 * Opens the profile update dialog, passing along the callback given at construction.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.UpdateProfileDialog;

public class UpdateProfileCallback implements Callback {
	private final Callback callback;

	public UpdateProfileCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void call() throws Exception {
		UpdateProfileDialog.show(callback);
	}
}

/*
 * Each call opens a fresh ChangePasswordDialog through App.showDialog; no arguments or state are
 * involved.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ChangePasswordDialog;

public class ChangePasswordCallback implements Callback {
	public ChangePasswordCallback() {
		super();
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new ChangePasswordDialog());
	}
}

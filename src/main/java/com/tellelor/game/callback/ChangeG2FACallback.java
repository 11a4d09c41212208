/*
 * Each call opens a new ChangeG2FADialog and hands it the refresh callback stored at construction.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ChangeG2FADialog;

public class ChangeG2FACallback implements Callback {
	private Callback refresh;

	public ChangeG2FACallback(Callback refresh) {
		super();
		this.refresh = refresh;
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new ChangeG2FADialog(refresh));
	}
}

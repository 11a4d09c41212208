/*
 * Each call opens a new ChangeEmailDialog and hands it the refresh callback stored at
 * construction.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ChangeEmailDialog;

public class ChangeEmailCallback implements Callback {
	private Callback refresh;

	public ChangeEmailCallback(Callback refresh) {
		super();
		this.refresh = refresh;
	}



	@Override
	public void call() throws Exception {
		App.showDialog(new ChangeEmailDialog(refresh));
	}
}

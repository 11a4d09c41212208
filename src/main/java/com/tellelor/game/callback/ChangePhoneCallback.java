/*
 * Each call opens a new ChangePhoneDialog, passing both values stored at construction, the refresh
 * callback and the old phone number, in that order.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ChangePhoneDialog;

public class ChangePhoneCallback implements Callback {
	private Callback refresh;
	private String oldPhoneNumber;

	public ChangePhoneCallback(Callback refresh, String oldPhoneNumber) {
		super();
		this.refresh = refresh;
		this.oldPhoneNumber = oldPhoneNumber;
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new ChangePhoneDialog(refresh, oldPhoneNumber));
	}
}

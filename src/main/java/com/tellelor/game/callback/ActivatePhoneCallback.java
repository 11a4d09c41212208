/*
 * Opens the dialog through ActivatePhoneDialog's static show, passing on the refresh callback
 * given at construction.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.ActivatePhoneDialog;

public class ActivatePhoneCallback implements Callback {
	private Callback refresh;

	public ActivatePhoneCallback(Callback refresh) {
		super();
		this.refresh = refresh;
	}

	@Override
	public void call() throws Exception {
		ActivatePhoneDialog.show(refresh);
	}
}

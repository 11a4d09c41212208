/*
 * Each call opens a new ChangeWalletDialog for the stored RechargeCryptoPanel and passes along the
 * showWarning flag given at construction; the callback only forwards these two values.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ChangeWalletDialog;
import com.tellelor.game.place.RechargeCryptoPanel;

public class ChangeWalletCallback implements Callback {
	private RechargeCryptoPanel panel;
	private boolean showWarning;

	public ChangeWalletCallback(RechargeCryptoPanel panel, boolean showWarning) {
		super();
		this.panel = panel;
		this.showWarning = showWarning;
	}

	

	@Override
	public void call() throws Exception {
		App.showDialog(new ChangeWalletDialog(panel, showWarning));
	}
}

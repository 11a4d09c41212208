package com.tellelor.game.callback;

import com.tellelor.game.place.CPlayerProfileTabbedDialog;

/**
 * Leads the player to verification: the security tab of the own profile, where the phone is
 * entered and activated.
 */
public class VerifyCallback implements Callback {
	@Override
	public void call() throws Exception {
		CPlayerProfileTabbedDialog.show("SECURITY");
	}
}

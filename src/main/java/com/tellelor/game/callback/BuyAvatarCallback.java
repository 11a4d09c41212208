/*
 * Each call shows a fresh BuyAvatarDialog through App.showDialog; the callback itself holds no
 * state.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.BuyAvatarDialog;

public class BuyAvatarCallback implements Callback {
	public BuyAvatarCallback() {
		super();
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new BuyAvatarDialog());
	}
}

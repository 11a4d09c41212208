/*
 * Each call hands the PlayerData fixed at construction to IM.show and does nothing else.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.IM;
import com.tellelor.game.ui.PlayerData;

public class ImCallback implements Callback {
	private final PlayerData pd;
	
	public ImCallback(PlayerData pd) {
		this.pd = pd;
	}

	@Override
	public void call() throws Exception {
		IM.show(pd);
	}
}

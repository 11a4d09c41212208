/*
 * Sends KICK_PLAYER carrying the stored player id as a long and leaves the reply to
 * DefaultResponseHandler; the callback keeps no state besides the id.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.OutboundMessage;

public class KickCallback implements Callback {
	private final long playerId;

	public KickCallback(long playerId) {
		this.playerId = playerId;
	}

	@Override
	public void call() throws Exception {
		OutboundMessage om = new OutboundMessage("KICK_PLAYER");
		om.writeLong(playerId);
		App.send(om, new DefaultResponseHandler(), true, true);
	}
	
}

/*
 * Invites the stored player: at a game table the invitation goes straight out, in a Zone the
 * create-table dialog opens first and the invitation is sent from its callback, and anywhere else
 * nothing happens.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.Zone;

public class InviteCallback implements Callback {
	private final long playerId;

	public InviteCallback(long playerId) {
		this.playerId = playerId;
	}

	@Override
	public void call() throws Exception {
		AbstractGameTable table = App.getPlace().findPlace(AbstractGameTable.class);
		if(table != null) {
			App.instance.sendInvitation(playerId);	
		} else {
			Zone zone = App.getPlace().findPlace(Zone.class);
			if(zone == null) {
				return;
			}
			zone.showCreateTableDialog(new Callback() {
				@Override
				public void call() throws Exception {
					App.instance.sendInvitation(playerId);
				}
			});
		}
	}
}

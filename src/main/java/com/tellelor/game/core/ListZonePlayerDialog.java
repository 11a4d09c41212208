/*
 * Dialog that asks the server for the players in the zone and lists them, each with a profile
 * button and an invite button. The dialog opens only after the first response has been read.
 * REFRESH sends the request again and rebuilds the list. Players with an invitation still counting
 * down are left out, and inviting a player removes that row.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.InviteCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;

public class ListZonePlayerDialog extends AppDialog {

	private VerticalGroup playerList;
	private VisScrollPane scrollPane;

	private String gameId;

	private ListZonePlayerDialog(String title, AbstractGameTable table) {
		super(title, true);
		playerList = new VerticalGroup().grow().space(2);
		scrollPane = new VisScrollPane(playerList);
		gameId = table.getCurrentGameId();
		// The dialog is shown from the response callback, so it never appears with an empty list
		// before the data arrives.
		reload(new Callback() {
			
			@Override
			public void call() {
				App.showDialog(ListZonePlayerDialog.this);
			}
		});
	}

	private void reload(final Callback callback) {
		App.send(new OutboundMessage("LIST_ZONE_PLAYER"), new ResponseProcessor() {
			@Override
			public void process(InboundMessage m) throws Exception {
				// Old rows are cleared so a refresh replaces the list instead of adding to it.
				playerList.clearChildren();
				// The count comes first; the fields must then be read in exactly this order to
				// match the message layout.
				for (short i = m.readShort(); i > 0; i--) {
					PlayerData p = new PlayerData();
					p.setPlayerId(m.readLong());
					p.setFullName(m.readString());
					p.setMale(m.readByte() == 1);
					p.setChipBalance(m.readLong());
					p.setStarBalance(m.readLong());
					p.setScore(m.readLong());
					// Level arrives as a short and is narrowed to a byte.
					p.setLevel((byte)m.readShort());
					
					p.setAvatar(m.readAscii());
					p.setAvatarId(m.readShort());
					
					addPlayer(p);
				}
				if (callback != null) {
					callback.call();
				}
			}
		}, false, false);
	}

	@Override
	protected void createUI(Table table) {
		getContentTable().padTop(0).padRight(0).padLeft(0);

		table.add(scrollPane).width(580).height(App.clientHeight - (App.landscapeMode ? 280 : 360));
		
		addButton("REFRESH", 1, 240, new Callback() {
			
			@Override
			public void call() {
				// reload gets a null callback, so the refresh does not call App.showDialog again.
				cancel();
				reload(null);
			}
		});

		addButton("CANCEL", 0, null);
	}

	public static void show(String title) {

		AbstractGameTable gamePlace = App.getPlace().findPlace(AbstractGameTable.class);
		if (gamePlace == null) {
			return;
		}
		new ListZonePlayerDialog(title, gamePlace);
	}

	private void addPlayer(final PlayerData pd) {
		// Players with a pending invitation are not listed
		if (App.instance.getInvitationRemainSeconds(pd.getPlayerId()) > 0) {
			return;
		}
		Button button = App.createPlayerRowButton(pd, "player_row");
		App.addClickCallback(button, new ShowProfileCallback(pd.getPlayerId(), gameId));

		Button inviteButton = App.createHeaderButton("ic_add_user", new Callback() {
			
			@Override
			public void call() throws Exception {
				// The row is removed before the invitation is sent, so the same player cannot be
				// invited twice from this list.
				Actor row = playerList.findActor(String.valueOf(pd.getPlayerId()));
				if (row != null) {
					row.remove();
				}
				new InviteCallback(pd.getPlayerId()).call();
			}
		});
		// The right padding leaves room for the invite button, which is pulled 88 px left over it
		// in the same row.
		button.padRight(96);
		VisTable row = new VisTable();
		row.add(button).growX();
		row.add(inviteButton).width(64).height(64).padLeft(-88);
		// Named by player id so the invite callback can find and remove this row.
		row.setName(String.valueOf(pd.getPlayerId()));
		
		playerList.addActor(row);
	}
}

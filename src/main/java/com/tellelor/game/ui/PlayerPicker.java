/*
 * A button that shows the chosen player's name, or the message text when none is chosen. Clicking
 * it opens a PlayerListDialog whose selection, or null from its cancel button, is stored through
 * setPlayer.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisLabel;

public class PlayerPicker extends Button {

	private String messageText;
	private String playerName;
	private long   playerId;
	private VisLabel label;

	public PlayerPicker() {
		this("player-picker", "player-picker");
	}

	public PlayerPicker(String style, String labelStyle) {
		super(VisUI.getSkin(), style);
		label = new VisLabel("", labelStyle);
		ClipPane clipPane = new ClipPane(label);
		add(clipPane).grow();
		App.addClickCallback(this, new Callback() {
			@Override
			public void call() {
				new PlayerListDialog(new ArgCallback<PlayerData>() {
					@Override
					public void call(PlayerData arg) {
						setPlayer(arg);
					}
				}).show(getStage());
			}
		});
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
		this.updateLabel();
	}

	/**
	 * The label stays empty until setMessageText or setPlayer runs.
	 */
	private void updateLabel() {
		if (playerName == null)
			label.setText(messageText);
		else {
			label.setText(playerName);
		}
	}

	public VisLabel getLabel() {
		return label;
	}

	/**
	 * Returns a new PlayerData on each call. The id is 0 before any choice and -1 after a cleared
	 * one, both with a null name.
	 */
	public PlayerData getPlayer() {
		return new PlayerData(playerId, playerName);
	}

	public void setPlayer(PlayerData arg) {
		playerName = null;
		playerId = -1;
		if (arg != null) {
			playerName = arg.getFullName();
			playerId = arg.getPlayerId();
		}
		this.updateLabel();
	}
}

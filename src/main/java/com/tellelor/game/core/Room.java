/*
 * Remote place with no UI of its own that chats on the zone channel and has no headline channel.
 * Each child place is created by calling createTable on the tb member of the nearest Zone, with
 * the id and this room as parent.
 */
package com.tellelor.game.core;

import com.tellelor.game.place.Place;
import com.tellelor.game.place.RemotePlace;
import com.tellelor.game.ui.ChatBox;

public class Room extends RemotePlace {

	public Room(String name, Place parent) {
		super(name, parent);
	}

	@Override
	protected void layoutUI(boolean rootVisibility) {

	}

	@Override
	public byte getChatChannel() {
		return ChatBox.CHANNEL_ZONE;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public String getHeadLineChannel() {
		return null;
	}

	@Override
	public Place createChildPlace(String id) {
		return findPlace(Zone.class).tb.createTable(id, this);
	}

}

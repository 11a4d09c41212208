package com.tellelor.game.core;

import com.tellelor.game.callback.Callback;

/**
 * A button of a table state. position is the button slot, code the request sent, name the title
 * given by the server. A non-null action runs instead of sending.
 */
public class StateCommand {
	public byte position;
	public String code;
	public String name;
	public boolean waitResult;
	public boolean fillBoardState;
	public boolean takeConfirmation;
	public Callback action;

	public StateCommand(byte position, String code, String name) {
		this.position = position;
		this.code = code;
		this.name = name;
	}
}

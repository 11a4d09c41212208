package com.tellelor.game.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table state sent by the server, with the commands offered while it lasts. mode 1 allows a
 * single selected card. commandsByPosition is filled by the table after all states are loaded.
 */
public class State {
	public byte id;
	public String code;
	public byte mode;
	public List<StateCommand> commands;
	public Map<Byte, List<StateCommand>> commandsByPosition;

	public State(byte id, String code, byte mode) {
		this.id = id;
		this.code = code;
		this.mode = mode;
		this.commands = new ArrayList<StateCommand>();
	}
}

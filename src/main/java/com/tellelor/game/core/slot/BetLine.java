package com.tellelor.game.core.slot;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

/**
 * A bet line of a slot game: the row (0 = top) it crosses on each reel, the panel button that
 * selects it, and the point the drawn line starts or ends at (the button's center). The checked
 * state is kept in the panel's preferences; a line never saved is checked.
 */
public class BetLine {
	public final byte id;
	public final byte[] lineIds;
	public Button button;
	public float initPosX;
	public float initPosY;
	/** True for a left-hand button: the drawn line starts there, otherwise it ends there. */
	public boolean initPosFirst;

	public BetLine(byte id, byte[] lineIds) {
		this.id = id;
		this.lineIds = lineIds;
	}

	public void setupInitPos(float x, float y, boolean first) {
		this.initPosX = x;
		this.initPosY = y;
		this.initPosFirst = first;
	}

	public void loadState(SlotPanel panel) {
		button.setChecked(panel.getPreferences().getBoolean("betLine" + id, true));
	}

	public void saveState(SlotPanel panel) {
		Preferences preferences = panel.getPreferences();
		preferences.putBoolean("betLine" + id, button.isChecked());
		preferences.flush();
	}
}

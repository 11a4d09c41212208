/*
 * Fixes a slot panel to three reels, three lines and six symbol sprites.
 */
package com.tellelor.game.core.slot;

public abstract class SlotPanel3x3 extends SlotPanel {
	@Override
	public int getReelCount() {
		return 3;
	}

	@Override
	public int getLineCount() {
		return 3;
	}

	@Override
	public int getNumOfSprite() {
		return 6;
	}

}

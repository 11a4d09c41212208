package com.tellelor.game.core;

/**
 * One seat's line of a GAMEOVER result.
 */
public class SlotResult {
	public final byte slotId;
	public final byte grade;
	public final long earnedChip;

	public SlotResult(byte slotId, byte grade, long earnedChip) {
		this.slotId = slotId;
		this.grade = grade;
		this.earnedChip = earnedChip;
	}
}

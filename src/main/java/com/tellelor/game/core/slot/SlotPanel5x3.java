/*
 * Fixes a slot panel to five reels, three lines and seven sprites, and adds the total bet label
 * during layout.
 */
package com.tellelor.game.core.slot;

import com.tellelor.game.App;

public abstract class SlotPanel5x3 extends SlotPanel {
	@Override
	public int getReelCount() {
		return 5;
	}

	@Override
	public int getLineCount() {
		return 3;
	}

	@Override
	public int getNumOfSprite() {
		return 7;
	}

	@Override
	public void layoutUI() throws Exception {
		super.layoutUI();
		addToRoot(totalBetLabel, true);
	}

	public void animateWinAmount(final long winAmount, final boolean isJackpot, boolean isBigWin) {
		// A jackpot takes priority over a big win, which takes priority over a normal win. The
		// first two share the "win" sound, while normal wins play "slot_win".
		if(isJackpot) {
			App.playSound("win");
			animateBreakJar(winAmount);
		} else if(isBigWin) {
			App.playSound("win");
			animateBigWin(winAmount);
		} else {
			animateNormalWin(winAmount);
			App.playSound("slot_win");
		}
	}

	@Override
	public abstract void animateBigWin(long winAmount);
	@Override
	public abstract void animateNormalWin(long winAmount);
	@Override
	public abstract void animateBreakJar(long jackpot);
}

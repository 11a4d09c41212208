/*
 * Slot-only dialog that shows the Exploring Egypt slot panel and locks its bet to one amount given
 * at construction.
 */
package com.tellelor.game.place;

import com.tellelor.game.core.slot.ExploringEgyptSlotPanel;
import com.tellelor.game.core.slot.SlotExclusiveDialog;
import com.tellelor.game.core.slot.SlotPanel;

/**
 * Represents the Exploring Egypt Dialog. For slot only.
 */

public class ExploringEgyptDialog extends SlotExclusiveDialog {

	private int fixedBetAmount;

	public ExploringEgyptDialog(int fixedBetAmount) {
		this.fixedBetAmount = fixedBetAmount;
	}

	@Override
	public SlotPanel createSlotPanel() {
		return new ExploringEgyptSlotPanel("exploring_egypt", fixedBetAmount) {

			@Override
			public int[] getBetAmountValues() {
				// Offers only the fixed amount, so the player has no other bet to choose.
				return new int[] { fixedBetAmount };
			}
		};
	}

	@Override
	protected String getBackgroundPath() {
		return "bg_exploring_egypt_screen.jpg";
	}

	@Override
	protected String getHeaderButtonBg() {
		return "btn_circle_yellowish";
	}

	@Override
	protected int getHeaderButtonFgColor() {
		return 0xffffebff;
	}
}

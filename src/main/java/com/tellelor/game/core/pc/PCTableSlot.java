/*
 * Table seat holding one card slot, which the constructor adds as a child actor; setting the
 * placement copies it onto that card slot too.
 */
package com.tellelor.game.core.pc;

import com.tellelor.game.core.AbstractTableSlot;

public class PCTableSlot extends AbstractTableSlot {

	private String placement;
	private PCCardSlot cardSlot;

	public PCTableSlot(byte id, PCCardSlot cardSlot) {
		super(id);

		this.cardSlot = cardSlot;

		addActor(cardSlot);
	}

	public PCCardSlot getCardSlot() {
		return cardSlot;
	}

	public String getPlacement() {
		return placement;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
		cardSlot.setPlacement(this.placement);
	}
}

/*
 * Shows HolySwordSlotDialog through NakedDialog.show, which is given the dialog class rather than
 * an instance.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.HolySwordSlotDialog;
import com.tellelor.game.ui.NakedDialog;

public class HolySwordCallback implements Callback {
	public HolySwordCallback() {
		super();
	}

	@Override
	public void call() throws Exception {
		NakedDialog.show(HolySwordSlotDialog.class);
	}
}

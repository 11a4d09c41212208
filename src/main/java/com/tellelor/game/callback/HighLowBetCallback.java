/*
 * Shows HighLowBetDialog through NakedDialog.show, which is given the dialog class rather than an
 * instance.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.ui.NakedDialog;

public class HighLowBetCallback implements Callback {
	public HighLowBetCallback() {
		super();
	}
	
	@Override
	public void call() throws Exception {
		NakedDialog.show(HighLowBetDialog.class);
	}
}

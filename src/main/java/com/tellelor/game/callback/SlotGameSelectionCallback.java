/*
 * Opens a new slot game selection dialog through App.showDialog on every invocation.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.SlotGameSelectionDialog;

public class SlotGameSelectionCallback implements Callback {
	@Override
	public void call() throws Exception {
		App.showDialog(new SlotGameSelectionDialog() );
	}
}

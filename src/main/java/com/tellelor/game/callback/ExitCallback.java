package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.ui.NakedDialog;

import java.util.ArrayList;

public class ExitCallback implements Callback {
	@Override
	public void call() throws Exception {
		// iterate over a copy, hiding a dialog may change the registry
		ArrayList<NakedDialog> dialogs = new ArrayList<NakedDialog>(NakedDialog.instanceByClass.values());
		for(NakedDialog dialog: dialogs) {
			dialog.hide();
		}
		// Closes the current place only after every registered dialog is hidden.
		App.getPlace().close(null, false);
	}
}

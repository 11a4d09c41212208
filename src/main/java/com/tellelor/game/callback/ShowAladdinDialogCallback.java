package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.AladdinDialog;

/**
 * Opens a new Aladdin dialog each time it is called.
 */
public class ShowAladdinDialogCallback implements Callback {

    @Override
    public void call() throws Exception {
        App.showDialog(new AladdinDialog());
    }

}

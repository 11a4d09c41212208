package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.RefineProfileDialog;

/**
 * Opens the profile completion dialog, filled in with the current player's full name.
 */
public class RefineProfileCallback implements Callback {

    @Override
    public void call() throws Exception {
        App.showDialog(new RefineProfileDialog(App.getCPlayer().getFullName()));
    }

}

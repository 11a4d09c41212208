package com.tellelor.game.callback;

import com.tellelor.game.place.MiniPokerDialog;
import com.tellelor.game.ui.NakedDialog;

/**
 * Shows the mini poker dialog through NakedDialog's class-based show method.
 */
public class MiniPokerCallback implements Callback {

    @Override
    public void call() throws Exception {
        NakedDialog.show(MiniPokerDialog.class);
    }

}

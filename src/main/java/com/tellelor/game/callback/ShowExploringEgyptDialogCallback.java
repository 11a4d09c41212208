package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ExploringEgyptDialog;

/**
 * Opens the Exploring Egypt dialog with the bet amount given at construction. Every dialog opened
 * by this instance therefore uses the same fixed bet.
 */
public class ShowExploringEgyptDialogCallback implements Callback {

    private final int fixedBetAmount;

    public ShowExploringEgyptDialogCallback(int fixedBetAmount) {
        super();
        this.fixedBetAmount = fixedBetAmount;
    }

    @Override
    public void call() throws Exception {
        App.showDialog(new ExploringEgyptDialog(fixedBetAmount));
    }

}

package com.tellelor.game.callback;

import com.tellelor.game.App;

/**
 * Asks the current place to show its menu.
 */
public class MenuCallback implements Callback {

    public MenuCallback() {}

    @Override
    public void call() throws Exception {
        App.getPlace().showMenu();
    }

}

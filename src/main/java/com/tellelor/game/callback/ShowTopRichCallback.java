/*
 * Opens the top-rich ranking in a currency-tabbed dialog, one TopRichPanel per currency tab. It
 * passes -1 where the slot remote-data dialog passes a chosen currency.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;
import com.tellelor.game.place.TopRichPanel;
import com.tellelor.game.ui.CurrencyTabbedDialog;

public class ShowTopRichCallback implements Callback {

    @Override
    public void call() throws Exception {
        App.showDialog(new CurrencyTabbedDialog("TOP_RICH", -1) {
            @Override
            public Actor createTabPanel(int currency) {
                return new TopRichPanel(currency);
            }
        });
    }
}

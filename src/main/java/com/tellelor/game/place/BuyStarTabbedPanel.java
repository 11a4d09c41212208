/*
 * Builds the star-recharge tabs from the app's hide flags, opening a crypto recharge panel for IGA
 * or ETH and a scratch-card panel otherwise.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;
import com.tellelor.game.ui.TabbedPanel;
import com.kotcrab.vis.ui.widget.VisTable;

public class BuyStarTabbedPanel extends TabbedPanel {

    private String argument;

    public BuyStarTabbedPanel(String title, String argument) {
        super("BUY_STAR", title, "IGA");
        this.argument = argument;
    }

    @Override
    public String[] getTabNames() {
        // Each tab that is not hidden adds ",NAME", and the leading comma is stripped. With ETH
        // hidden this gives "IGA,SCRATCH_CARD", which splits into two tabs. With all three hidden,
        // the empty string splits into one empty name.
        String tabNames = "";
        App app = App.instance;

        if (!app.hideRechargeIga) {
            tabNames += "," + "IGA";
        }

        if (!app.hideRechargeEth) {
            tabNames += "," + "ETH";
        }

        if (!app.hideRechargeSc) {
            tabNames += "," + "SCRATCH_CARD";
        }

        if (tabNames.startsWith(",")) {
            tabNames = tabNames.substring(1, tabNames.length());
        }

        return tabNames.split(",");
    }

    @Override
    public Actor createTabPanel(String tabName) throws Exception {
        switch (tabName) {
            case "IGA":
                return new RechargeCryptoPanel("IGA");
            case "ETH":
                return new RechargeCryptoPanel("ETH");
            case "SCRATCH_CARD":
                return new SCStarRechargePanel();
            default:
                // Any other name, including that empty one, gets an empty table.
                return new VisTable();
        }
    }
}

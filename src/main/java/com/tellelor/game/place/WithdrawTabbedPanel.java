/*
 * Builds the withdrawal tabs from three App flags and creates a panel for each tab name.
 * getTabNames gives the visible names, and createTabPanel turns each name into its panel.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;
import com.tellelor.game.ui.TabbedPanel;
import com.kotcrab.vis.ui.widget.VisTable;

public class WithdrawTabbedPanel extends TabbedPanel {
    private String argument;

    public WithdrawTabbedPanel(String iconName, String argument) {
        super("WITHDRAW", iconName, "IGA");
        this.argument = argument;
    }

    @Override
    public String[] getTabNames() {
        String tabNames = "";

        // Joins the visible names with commas; a leading comma appears when IGA is hidden.
        if (!App.instance.hideWithdrawIga) {
            tabNames += "IGA";
        }
        if (!App.instance.hideWithdrawEth) {
            tabNames += ",ETH";
        }
        if (!App.instance.hideWithdrawSc) {
            tabNames += ",SCRATCH_CARD";
        }

        // Removes that leading comma, e.g. ",ETH,SCRATCH_CARD" becomes "ETH,SCRATCH_CARD".
        if (tabNames.startsWith(",")) {
            tabNames = tabNames.substring(1, tabNames.length());
        }

        // When all three flags hide their tabs, splitting "" yields a single empty name.
        String[] tabs = tabNames.split(",");

        return tabs;
    }

    @Override
    public Actor createTabPanel(final String tab) throws Exception {
        switch (tab) {
            case "IGA":
                return new WithdrawStarPanel();
            case "ETH":
                return new WithdrawETHPanel();
            case "SCRATCH_CARD":
                return new BuyScratchCardPanel();
        }

        // Any unmatched name, including that empty one, gets an empty table.
        return new VisTable();
    }
}

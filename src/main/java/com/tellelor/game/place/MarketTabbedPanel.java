/*
 * Market panel whose tab list depends on App visibility flags; GIFT_CODE and TRANSFER_STAR always
 * appear, while the chip, star-buy and withdraw tabs appear only when their options are not
 * hidden. createTabPanel builds the panel for each tab name and hands the optional recipient
 * argument to the transfer panel.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;
import com.tellelor.game.ui.TabbedPanel;
import com.kotcrab.vis.ui.widget.VisTable;

public class MarketTabbedPanel extends TabbedPanel {

    /**
     * Recipient for the transfer tab, consumed by the first transfer panel created.
     */
    private String argument;

    public MarketTabbedPanel(String defaultTab,String argument) {
        super("MARKET", defaultTab , "BUY_STAR");
        this.argument = argument;
    }

    @Override
    public String[] getTabNames() {
        // Names are joined with commas and split at the end, so the order here is the tab order;
        // buying stars shows if any one recharge option is visible.
        String names = "GIFT_CODE";
        App app = App.instance;
        if (!app.hideBuyChip) {
            names += ",BUY_CHIP";
        }
        if (!app.hideRechargeSc || !app.hideRechargeEth || !app.hideRechargeIga) {
            names += ",BUY_STAR";
        }
        if (!app.hideWithdrawEth || !app.hideWithdrawIga || !app.hideWithdrawSc) {
            names += ",WITHDRAW_STAR";
        }
        names += ",TRANSFER_STAR";
        return names.split(",");
    }

    @Override
    public Actor createTabPanel(String tabName) throws Exception {
        Actor panel;
        switch (tabName) {
            case "BUY_STAR":
                panel = new BuyStarTabbedPanel(null,null);
                break;
            case "BUY_CHIP":
                panel = new BuyChipPanel();
                break;
            case "GIFT_CODE":
                panel = new GiftCodeRechargePanel();
                break;
            case "WITHDRAW_STAR":
                panel = new WithdrawTabbedPanel(null,null);
                break;
            case "TRANSFER_STAR":
                TransferStarPanel transferPanel = new TransferStarPanel();
                if (argument != null) {
                    transferPanel.setRecipient(argument);
                    // Cleared once used, so a transfer panel built again later starts without a
                    // recipient.
                    argument = null;
                }
                panel = transferPanel;
                break;
            default:
                panel = new VisTable();
                break;
        }
        return panel;
    }

    @Override
    public boolean showExclusiveInTabbedDialog() {
        return true;
    }
}

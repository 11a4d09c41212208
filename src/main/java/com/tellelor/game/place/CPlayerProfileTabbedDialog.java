/*
 * Hosts the player profile screens in one tabbed dialog whose open copy is tracked in a static
 * instance. show opens a new dialog when no instance is registered and otherwise switches the open
 * one to the requested tab. The constructor registers the instance and remove clears it, so the
 * next show after closing builds a fresh dialog. The inner panel maps tab names to panel widgets
 * and can rebuild its current tab, which the security panel calls to refresh.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.ui.CurrencyTabbedPanel;
import com.tellelor.game.ui.TabbedDialog;
import com.tellelor.game.ui.TabbedPanel;

public class CPlayerProfileTabbedDialog extends TabbedDialog {

    public static CPlayerProfileTabbedDialog instance;

    private CPlayerProfileTabbedPanel mainPanel;

    public static void show(final String tabName) {
        if (instance == null) {
            App.showDialog(new CPlayerProfileTabbedDialog(tabName));
        } else {
            instance.changeTab(tabName);
        }
    }

    private CPlayerProfileTabbedDialog(final String tabName) {
        instance = this;
        mainPanel = new CPlayerProfileTabbedPanel(tabName);
    }

    @Override
    protected void createUI(Table indent) {
        super.createUI(indent);

        // Fixed 1072 by 560 content area before the main panel is shown.
        contentCell.size(1072, 560);
        // Show content
        showPanel(mainPanel);
    }

    private void changeTab(String tabName) {
        mainPanel.changeTab(tabName);
    }

    public void reloadTab() {
        mainPanel.reloadTab();
    }

    @Override
    public boolean remove() {
        // Clearing the instance before removal makes the next show create a new dialog instead of
        // switching tabs on a closed one.
        instance = null;
        return super.remove();
    }

    static class CPlayerProfileTabbedPanel extends TabbedPanel {

        private CPlayerProfileTabbedPanel(final String tabName) {
            super("CPLAYER_PROFILE", tabName, "PROFILE");
        }

        @Override
        public String[] getTabNames() {
            // When hideSensitiveFunction is set the SAFE_BOX tab is left out, giving four tabs
            // instead of five.
            return App.instance.hideSensitiveFunction ? new String[] { "PROFILE", "SECURITY", "STORE", "HISTORY" } : new String[] { "PROFILE", "SECURITY", "SAFE_BOX", "STORE", "HISTORY" };
        }

        @Override
        public Actor createTabPanel(String tabName) throws Exception {
            switch (tabName) {

                case "SECURITY":
                    return new CPlayerSecurityPanel();
                case "SAFE_BOX":
                    return new CPlayerSafeBoxPanel();
                case "STORE":
                    return new MarketTabbedPanel(null, null);
                case "HISTORY":
                    return new CurrencyTabbedPanel("CPLAYER_PROFILE.HISTORY", -1) {
                        @Override
                        public Actor createTabPanel(int currency) {
                            return new AccountHistoryPanel(currency);
                        }
                    };
                case "PROFILE":
                // Any unrecognised tab name falls through to the profile panel.
                default:
                    return new CPlayerProfilePanel();
            }
        }

        public void reloadTab() {
            // Rebuilds the tab container for the current tab and then reloads its content.
            buildTabContainer(getCurrentTabName());
            loadContent();
        }
    }
}

package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * The dialog form of CurrencyTabbedPanel: the CHIP/STAR tabs sit in the title bar and each tab's
 * content comes from createTabPanel(currency).
 */
public abstract class CurrencyTabbedDialog extends TabbedDialog {

    private final CurrencyTabbedPanel mainPanel;

    public CurrencyTabbedDialog(String panelName, int activeCurrency) {
        mainPanel = new CurrencyTabbedPanel(panelName, activeCurrency) {
            @Override
            public Actor createTabPanel(int currency) {
                return CurrencyTabbedDialog.this.createTabPanel(currency);
            }
        };
    }

    @Override
    protected void createUI(Table contentTable) {
        super.createUI(contentTable);

        showPanel(mainPanel);
    }

    public abstract Actor createTabPanel(int currency);
}

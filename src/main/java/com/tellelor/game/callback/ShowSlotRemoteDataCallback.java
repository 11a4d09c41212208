/*
 * Shows a currency-tabbed dialog listing remote data for one slot command. Each tab builds a list
 * panel that loads its data at once, using the slot's upper-case code plus the command. The
 * request carries that tab's currency byte ahead of the base request parameters.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.ui.CurrencyTabbedDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.kotcrab.vis.ui.widget.VisTable;

public class ShowSlotRemoteDataCallback implements Callback {
    private final SlotPanel slotPanel;
    private final String command;

    public ShowSlotRemoteDataCallback(SlotPanel slotPanel, String command) {
        this.slotPanel = slotPanel;
        this.command = command;
    }

    @Override
    public void call() throws Exception {
        // The checkbox picks the currency passed to the dialog: star when checked, chip otherwise.
        final int currency = slotPanel.currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP;
        App.showDialog(new CurrencyTabbedDialog("SLOT." + command, currency) {
            @Override
            public Actor createTabPanel(int currency) {
                String code = slotPanel.getUpperCaseCode() + "." + command;
                RemoteDataPanel panel = new RemoteDataListPanel(new VisTable(), code) {
                    @Override
                    protected void fillRequestParameter(OutboundMessage m) throws Exception {
                        // The currency goes first, so it comes before every parameter the base
                        // panel writes.
                        m.writeByte((byte) currency);
                        super.fillRequestParameter(m);
                    }
                };
                // A failed load is passed to App.handleException; the panel is still returned, so
                // the tab exists either way.
                try {
                    panel.loadData();
                } catch (Exception e) {
                    App.handleException(e);
                }
                return panel;
            }
        });
    }
}

/*
 * Shows the account's transaction history for one currency, filtered by a transaction type picked
 * from a select box. The constructor and every change of the select box call search, which copies
 * the selected value into transType and then resets and reloads the list panel. When the list
 * panel builds its request, it writes -1, that type and the currency byte ahead of its own
 * parameters. For that reason transType has to be set before loadData runs.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.tellelor.game.App;
import com.tellelor.game.UIHelper;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.tellelor.game.ui.SelectBoxItem;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;

public class AccountHistoryPanel extends VisTable {
    private RemoteDataPanel contentPanel;
    private VisSelectBox transTypeField = new VisSelectBox();
    private String transType;

    public AccountHistoryPanel(final int currency) {
        contentPanel = new RemoteDataListPanel(new VisTable(), "LIST_TRANS") {
            @Override
            protected void fillRequestParameter(OutboundMessage msg) throws Exception {
                // These three values go in before the list panel's own parameters, so the order of
                // the writes must match what LIST_TRANS expects.
                msg.writeLong(-1);
                msg.writeAscii(transType);
                msg.writeByte((byte) currency);

                super.fillRequestParameter(msg);
            }
        };

        applySelectBox(transTypeField, "TRANS_TYPE");

        add(transTypeField).size(300f, 60f).padBottom(16f).row();
        add(contentPanel).grow();

        transTypeField.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                search();
            }
        });

        // Runs the first search with the select box's initial selection, so the list is filled as
        // soon as the panel is built.
        search();
    }

    private void search() {
        // This must come before loadData, because fillRequestParameter reads the field when the
        // request is built.
        transType = ((SelectBoxItem) transTypeField.getSelected()).getValue().toString();

        contentPanel.reset();
        try {
            contentPanel.loadData();
        } catch (Exception ex) {
            App.handleException(ex);
        }
    }

    private void applySelectBox(VisSelectBox selectBox, String boxKey) {
        // The options come from the dictionary node at "ACCOUNT_HISTORY." plus the key, for
        // example "ACCOUNT_HISTORY.TRANS_TYPE".
        UIHelper.applySelectBox(selectBox, App.instance.dic.getChild("ACCOUNT_HISTORY." + boxKey));
    }
}

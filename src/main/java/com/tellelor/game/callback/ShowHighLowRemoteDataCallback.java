package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.ui.CurrencyTabbedDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

/**
 * Shows a tabbed dialog of high-low ranking or history data, with one tab per currency. It starts
 * on the currency of the given high-low dialog. Each tab builds its own list panel for "HL_BET."
 * plus the command. That panel sends the tab's currency first in its request and colours the
 * WIN_AMOUNT column orange. It shows stars for the top three rows and numbers for the rest, then
 * loads its data straight away.
 */
public class ShowHighLowRemoteDataCallback implements Callback {

    private final HighLowBetDialog dialog;
    private final String command;

    public ShowHighLowRemoteDataCallback(HighLowBetDialog dialog, String command) {
        super();
        this.dialog = dialog;
        this.command = command;
    }

    @Override
    public void call() throws Exception {
        // The dialog key is "HIGH_LOW_GAME." plus the command, while the panels send "HL_BET."
        // plus the command. Both depend on the same command string.
        App.showDialog(new CurrencyTabbedDialog("HIGH_LOW_GAME." + command, dialog.getCurrency()) {

            @Override
            public Actor createTabPanel(final int currency) {
                RemoteDataPanel panel = null;
                final String listCommand = "HL_BET." + command;
                panel = new RemoteDataListPanel(new VisTable(), listCommand) {

                    @Override
                    protected void fillRequestParameter(OutboundMessage m) throws Exception {
                        // Writes the currency byte before the superclass's parameters, so it is
                        // always the first field of the request.
                        m.writeByte((byte) currency);
                        super.fillRequestParameter(m);
                    }

                    @Override
                    public Label.LabelStyle createCellLabelStyle(Object[] row, int rowIndex, int colIndex) {
                        Label.LabelStyle s = super.createCellLabelStyle(row, rowIndex, colIndex);
                        // The index column asks for its style with colIndex -1 (see addIndexCell).
                        // This guard keeps that call from reading columns[-1].
                        if (colIndex >= 0) {
                            if (columns[colIndex].code.equals("WIN_AMOUNT")) {
                                // Copies the style before changing the colour, so the shared row
                                // style of the other cells stays as it was.
                                s = new Label.LabelStyle(s);
                                s.fontColor = new Color(0xFB8400FF);
                            }
                        }
                        return s;
                    }

                    @Override
                    protected void addIndexCell(Object[] row, int rowIndex) {
                        Label.LabelStyle labelStyle = getCellLabelStyle(row, rowIndex, -1);
                        // Ranks get stars inversely: row 0 gets 3, row 1 gets 2, row 2 gets 1.
                        // From row 3 on, the cell shows rowIndex + 1, so row 3 shows "4".
                        if (rowIndex < 3) {
                            Table starContainer = new VisTable();
                            starContainer.background(labelStyle.background);
                            for (int i = 0; i < 3 - rowIndex; i++) {
                                starContainer.add(new VisImage("little_star"));
                            }
                            contentTable.add(starContainer).fill();
                        } else {
                            String c = String.valueOf(rowIndex + 1);
                            VisLabel cellLabel = new VisLabel(c, labelStyle);
                            cellLabel.setAlignment(Align.center);
                            contentTable.add(cellLabel).fill();
                        }
                    }
                };

                // Loads as soon as the tab is created, and a failure goes to the exception
                // handler. The panel is still returned so the tab exists even without data.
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

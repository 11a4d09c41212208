/*
 * Shows a dialog holding a three-argument grid panel that loads scratch cards from the server
 * under "LIST_SCRATCH_CARD". The request carries the requested quantity, and each grid item starts
 * with a publisher heading. The grid is built as a field of the anonymous dialog and is loaded
 * only in createUI, after it has been added to the container.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.RemoteDataGridPanel;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

public class ListScratchCardCallback implements Callback {
    private String caption;
    /**
     * Kept as a byte but written to the request as a short by fillRequestParameter.
     */
    private byte quantity;

    public ListScratchCardCallback(String caption, byte quantity) {
        this.caption = caption;
        this.quantity = quantity;
    }

    @Override
    public void call() throws Exception {
        // Falls back to the localized default title when the caption is null or empty.
        final String title = caption != null && !caption.isEmpty() ? caption : App
                .getString("LIST_SCRATCH_CARD");
        App.showDialog(new AppDialog(title, true) {

            RemoteDataGridPanel panel = new RemoteDataGridPanel(new VisTable(), "LIST_SCRATCH_CARD",
                    3) {

                @Override
                protected void fillRequestParameter(OutboundMessage m) throws Exception {
                    m.writeShort(quantity);
                }

                @Override
                public Table createItem() {
                    Table table = super.createItem();
                    // The heading spans two columns and then ends the row, so the item's attribute
                    // cells start on a fresh row beneath it.
                    table.add(new VisLabel(App.getString("PUBLISHER"), "b-medium")).padBottom(16f)
                            .colspan(2).row();
                    return table;
                }

                @Override
                protected Cell addDataAttr(Table rowTable, Object[] row, int rowIndex, int columnIndex) {
                    Cell cell = super.addDataAttr(rowTable, row, rowIndex, columnIndex);
                    // After the attribute at column index 1, adds bottom padding and an empty
                    // growing cell, then ends the row. This pushes any later attributes to the
                    // bottom of the item.
                    if (columnIndex == 1) {
                        cell.padBottom(40f);
                        rowTable.add().grow().row();
                    }
                    return cell;
                }

            };

            @Override
            protected void createUI(Table container) {
                // Removes the default padding so the 1080 by 500 grid fills the dialog body.
                getButtonsTable().pad(0f);
                container.pad(0f);
                container.add(panel).width(1080f).height(500f);
                try {
                    // A load failure goes to the app's exception handler, so the dialog still
                    // opens even when data cannot be fetched.
                    panel.loadData();
                } catch (Exception e) {
                    App.handleException(e);
                }
            }

        });
    }

}

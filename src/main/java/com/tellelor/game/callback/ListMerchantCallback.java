/*
 * Opens a dialog that lists merchants from the server under the "LIST_MERCHANT" command and lets
 * the user pick one. The anonymous list panel changes how cells are built. A Facebook column shows
 * a clickable icon, and a column with an empty name shows an action button. Every other column
 * keeps the default rendering. Pressing the button passes one field of the chosen row to the
 * stored callback and then closes the top window.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.ui.RemoteDataDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class ListMerchantCallback implements Callback {
    /**
     * Receives the selected row's string value. It may be null, in which case the button only
     * closes the window.
     */
    private ArgCallback<String> callback;
    /**
     * Caption shown on each row's action button.
     */
    private String actionName;

    public ListMerchantCallback(String actionName, ArgCallback<String> callback) {
        this.callback = callback;
        this.actionName = actionName;
    }

    @Override
    public void call() throws Exception {
        String title = App.getString("LIST_MERCHANT");

        // Copies the skin's "btn_blue" style instead of changing it, so the smaller "tiny" font
        // applies only to these buttons and not to every button that uses the shared skin style.
        VisTextButton.VisTextButtonStyle buttonStyle = new VisTextButton.VisTextButtonStyle(VisUI.getSkin().get("btn_blue", VisTextButton.VisTextButtonStyle.class));
        buttonStyle.font = VisUI.getSkin().getFont("tiny");

        App.showDialog(new RemoteDataDialog(title, new RemoteDataListPanel(new VisTable(), "LIST_MERCHANT") {

            @Override
            protected Cell addDataCell(final Object[] row, int rowIndex, int columnIndex, RemoteDataPanel.Column column, String value, int colspan) {
                // The match ignores case and accepts "FB" because addHeaderCell renames the
                // "FACEBOOK" header to "FB". The cell value is taken as a handle and turned into a
                // full profile URL.
                if (column.name.equalsIgnoreCase("FACEBOOK") || column.name.equalsIgnoreCase("FB")) {
                    Label.LabelStyle style = this.getCellLabelStyle(row, rowIndex, columnIndex);
                    VisImage fb = new VisImage("ic_facebook");
                    value = "https://www.facebook.com/" + value;
                    App.addClickCallback(fb, new OpenUrlCallback(value));
                    Table cellTable = new VisTable();
                    // Reuses the row's label background so this custom cell matches the striping
                    // of the plain text cells around it.
                    cellTable.background(style.background);
                    cellTable.add(fb).size(48f).padRight(8f);
                    Cell cell = contentTable.add(cellTable);
                    formatCell(cell, columnIndex, column);
                    return cell;
                } else if (column.name.equals("")) {
                    Label.LabelStyle style = this.getCellLabelStyle(row, rowIndex, columnIndex);

                    VisTextButton submit = new VisTextButton(actionName, buttonStyle);
                    App.addClickCallback(submit, new Callback() {

                        @Override
                        public void call() throws Exception {
                            // Passes the element at index 2 of the row, cast to String. This
                            // throws if the row holds a non-string value there.
                            if (callback != null)
                                callback.call((String) row[2]);
                            // Runs after the callback, so whatever the callback opens is not the
                            // window that gets closed here.
                            App.getUI().closeLastWindow();
                        }

                    });
                    Table cellTable = new VisTable();
                    cellTable.background(style.background);
                    cellTable.add(submit).width(160f).height(48f);
                    Cell cell = contentTable.add(cellTable);
                    formatCell(cell, columnIndex, column);
                    return cell;
                } else
                    return super.addDataCell(row, rowIndex, columnIndex, column, value, 1);
            }

            @Override
            protected void addHeaderCell(String title) {
                // Shortens only the header text. The column's name still reads "FACEBOOK" for the
                // match in addDataCell.
                if (title.equalsIgnoreCase("FACEBOOK"))
                    title = "FB";
                super.addHeaderCell(title);
            }

        }));
    }

}

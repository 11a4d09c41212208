/*
 * Builds and shows a dialog for choosing slot bet lines. It adds one toggle button per line, in
 * rows of five ordered by line id, plus four preset buttons: all, even, odd and none. Each preset
 * first closes the dialog with cancel(), then sets every line button's checked state and calls
 * onStateChanged on it. The dialog style, the buttons and the final formatting all come from the
 * SlotPanel.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.BetLine;
import com.tellelor.game.core.slot.BetLineButton;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedList;
import java.util.TreeMap;

public class ShowSelectBetLineCallback implements Callback {
    /**
     * Refilled each time createUI runs; the preset callbacks loop over it, so it must be built
     * before any preset can fire.
     */
    private LinkedList<BetLineButton> betLinesButton;
    private final SlotPanel slotPanel;

    public ShowSelectBetLineCallback(SlotPanel slotPanel){
        this.slotPanel = slotPanel;
    }

    @Override
    public void call() throws Exception {
        Window.WindowStyle style = slotPanel.createSelectBetLineDialogStyle();
        AppDialog dialog = new AppDialog(App.getString("SLOT.SELECT_LINE"), style) {
            @Override
            protected void createUI(Table table) {
                // Copying into a TreeMap sorts the lines by their Byte id, so buttons appear in
                // ascending id order whatever order the panel's map keeps.
                TreeMap<Byte, BetLine> betLineMap = new TreeMap<>(slotPanel.getBetLineById());
                betLinesButton = new LinkedList<>();
                int i = 0;
                for(BetLine betLine : betLineMap.values()){
                    BetLineButton betLineButton = slotPanel.createBetLineDialogButton(betLine);
                    betLinesButton.add(betLineButton);
                    table.add(betLineButton).padRight(BetLineButton.POINT_SIZE + BetLineButton.PADDING * 4);
                    // The pre-increment counts buttons already placed, so a row ends after the
                    // 5th, 10th and later buttons; 12 lines give rows of 5, 5 and 2.
                    if(++i % 5 == 0){
                        table.row();
                    }
                }
                addButton("SLOT.SELECT_ALL", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for (BetLineButton betLineButton : betLinesButton) {
                            // Each preset pairs setChecked with onStateChanged for every button,
                            // so the same follow-up runs for all four presets.
                            betLineButton.setChecked(true);
                            betLineButton.onStateChanged();
                        }
                    }
                });

                addButton("SLOT.EVEN_LINE", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for (BetLineButton betLineButton : betLinesButton) {
                            betLineButton.setChecked(betLineButton.betLine.id % 2 == 0);
                            betLineButton.onStateChanged();
                        }
                    }
                });

                addButton("SLOT.ODD_LINE", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for (BetLineButton betLineButton : betLinesButton) {
                            betLineButton.setChecked(betLineButton.betLine.id % 2 != 0);
                            betLineButton.onStateChanged();
                        }
                    }
                });

                addButton("SLOT.RESELECT", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for (BetLineButton betLineButton : betLinesButton) {
                            betLineButton.setChecked(false);
                            betLineButton.onStateChanged();
                        }
                    }
                });

            }

            public void addButton(String code, Callback listener) {
                // The button is created from the upper-cased text, and setText then puts back the
                // text as returned; setObject ties the button to its code, and a non-null listener
                // is stored under that same code.
                VisTextButton button = slotPanel.createBetLineDialogSelectButton(App.getString(code).toUpperCase());
                button.setText(App.getString(code));
                setObject(button, code);
                if (listener != null) {
                    callbackMap.put(code, listener);
                }

                // The cell takes the button's own width and height, so each preset button keeps
                // the size the panel gave it.
                getButtonsTable().add(button).size(button.getWidth(), button.getHeight());
            }
        };
        // Formatting is applied after the dialog is built and before it is shown.
        slotPanel.formatSelectBetLineDialog(dialog);
        App.showDialog(dialog);
    }
}

/*
 * Help dialog for a 5x3 slot. It builds one tile per symbol, each holding the symbol image and a
 * line for every payout that uses that symbol, shown as "count = X rate" or as the break-jar text.
 * Tiles are laid out two per row; with an odd number of symbols, the first tile spans both columns
 * so the rest pair up.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.Payout;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.List;

public class ShowSlot5x3HelpCallback extends ShowSlotHelpCallback {
    private String rewardBackground;
    private String background;

    public ShowSlot5x3HelpCallback(SlotPanel slotPanel, String rewardBackground, String background) {
        super(slotPanel);
        this.rewardBackground = rewardBackground;
        this.background = background;
    }

    @Override
    public AppDialog createHelpDialog(String helpContent) {
        return new AppDialog(App.getString("SLOT.HELP"), true, true, true) {

            @Override
            protected void createUI(Table table) {
                setBackground(App.getDrawable(background));
                getTitleLabel().setColor(new Color(0xffffccff));
                getButtonsTable().pad(0);
                padTop(-40);

                table.padTop(96);
                table.defaults().space(8);

                List<Payout> payouts = slotPanel.getPayouts();
                Drawable[] symbolImages = slotPanel.symbols;
                // An odd symbol count means one tile has no partner; with 5 symbols, tile 0 sits
                // alone, then come 1 and 2, then 3 and 4.
                boolean withAloneLastItem = slotPanel.getNumOfSprite() % 2 != 0;

                for (int i = 0; i < slotPanel.getNumOfSprite(); i++) {
                    VisTable boxTable = new VisTable();
                    for (Payout payout : payouts) {
                        // Payouts that do not use this symbol are skipped, and a payout that uses
                        // several symbols is listed under each of them.
                        Byte count = payout.countByType.get((byte) i);
                        if (count == null) {
                            continue;
                        }

                        addDataCell(boxTable, count, payout.rate);
                    }

                    VisTable itemTable = new VisTable();
                    itemTable.setBackground(rewardBackground);

                    // The negative left padding pulls the symbol image out past the tile's left
                    // edge.
                    itemTable.add(new VisImage(symbolImages[i])).size(126).padLeft(-70).left();
                    itemTable.add(boxTable).growX();

                    Cell cell = table.add(itemTable).width(276).grow();
                    if (i == 0 && withAloneLastItem) {
                        cell.colspan(2);
                    }
                    // With an odd count rows end after even indices (0, 2, 4); with an even count,
                    // after odd ones, so 4 symbols give rows 0 to 1 and 2 to 3.
                    if (i % 2 == (withAloneLastItem ? 0 : 1)) {
                        table.row();
                    }
                }
            }

            private void addDataCell(VisTable contentTable, int count, float rate) {
                VisLabel rightLabel;
                // A zero rate is the break-jar payout and gets its own text and color.
                if (rate == 0) {
                    String text = String.valueOf(count) + " = " + App.getString("SLOT.BREAK_JAR");
                    rightLabel = createDataLabel(text, new Color(0xfee125ff));
                } else {
                    // Rates below 1 print as they are, for example "3 = X 0.5"; others use
                    // StringUtil's "#" pattern.
                    String text = String.valueOf(count) + " = X " + (rate < 1 ? String.valueOf(rate) : StringUtil.format(rate, "#"));
                    rightLabel = createDataLabel(text, new Color(0xf3ca6eff));
                }
                contentTable.add(rightLabel).left().row();
            }

            private VisLabel createDataLabel(String text, Color color) {
                return new VisLabel(text, "b-tiny", color);
            }
        };
    }
}

/*
 * Shows a tabbed dialog with the result of one high/low dice session, looked up by transaction
 * code. `call` builds a `CurrencyTabbedDialog`, and each tab it creates gets a `DetailPanel` that
 * starts `fillData` at once. The server response fills a `HighLowHistRecord`, which drives the
 * header labels, the three dice images, the dice total and the two totals rows. The handler then
 * resets the two `BetDetailPanel` lists and loads them in order: high side first, then the low
 * side from the high list's callback.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.ui.CurrencyTabbedDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.Date;

/**
 * The wrapped `HighLowBetDialog` is read only for its currency, which is handed to the tabbed
 * dialog; `transCode` is shared by every tab.
 */
public class ShowHighLowSessionDetailCallback implements Callback {
    private HighLowBetDialog dialog;
    private String transCode;

    public ShowHighLowSessionDetailCallback(HighLowBetDialog dialog, String transCode) {
        this.dialog = dialog;
        this.transCode = transCode;
    }

    @Override
    public void call() throws Exception {
        // The tab index is passed to `DetailPanel` as its currency, so the tab order must match
        // the currency codes the server expects.
        CurrencyTabbedDialog dialog = new CurrencyTabbedDialog("HL_BET.LIST_SESSION_DETAIL", this.dialog.getCurrency()) {
            @Override
            public Actor createTabPanel(int tabIndex) {
                DetailPanel panel = new DetailPanel(tabIndex, transCode);

                // A failure while building or sending the request goes to `App.handleException`,
                // and the panel is still returned, so the tab shows with empty labels.
                try {
                    panel.fillData();
                } catch (Exception e) {
                    App.handleException(e);
                }

                return panel;
            }
        };

        App.showDialog(dialog);
    }

    /**
     * Lays out a three-column table: a header row, an avatar–dice–avatar row, the two bet lists
     * with an empty middle cell, and a totals row.
     */
    static class DetailPanel extends VisTable {
        private HighLowHistRecord record;

        private VisLabel transCodeLabel = new VisLabel("", "b-medium");
        private VisLabel startTimeLabel = new VisLabel("", "b-medium");

        private VisLabel diceResultLabel = new VisLabel("", "b-xx-large");
        private VisLabel totalHighBetLabel = new VisLabel("", "medium");
        private VisLabel totalHighRefundLabel = new VisLabel("", "medium");
        private VisLabel totalLowBetLabel = new VisLabel("", "medium");
        private VisLabel totalLowRefundLabel = new VisLabel("", "medium");

        /**
         * These drawables are only placeholders until the response sets the images to the real
         * dice faces.
         */
        private VisImage dice1Image = new VisImage("dice1");
        private VisImage dice2Image = new VisImage("dice2");
        private VisImage dice3Image = new VisImage("dice3");

        private RemoteDataPanel highDetailsPanel;
        private RemoteDataPanel lowDetailsPanel;

        private int currency;
        private String transCode;

        public DetailPanel(int currency, String transCode) {
            this.currency = currency;
            this.transCode = transCode;

            // The decision byte, 1 for the high side and 0 for the low side, is the last field
            // this panel writes to its list request.
            this.highDetailsPanel = new BetDetailPanel((byte)1);
            this.lowDetailsPanel = new BetDetailPanel((byte)0);

            totalHighBetLabel.setAlignment(Align.center);
            totalHighRefundLabel.setAlignment(Align.center);
            totalLowBetLabel.setAlignment(Align.center);
            totalLowRefundLabel.setAlignment(Align.center);

            totalHighBetLabel.getColor().set(0xc35f01ff);
            totalHighRefundLabel.getColor().set(0xc35f01ff);
            totalLowBetLabel.getColor().set(0xc35f01ff);
            totalLowRefundLabel.getColor().set(0xc35f01ff);

            diceResultLabel.getColor().set(0xfed700ff);

            // Rotation is about the centre because the origin is set first; the dice sit 64 units
            // apart around the origin of a group that has no size of its own.
            dice1Image.setOrigin(Align.center);
            dice2Image.setOrigin(Align.center);
            dice3Image.setOrigin(Align.center);
            dice1Image.setRotation(-15f);
            dice2Image.setRotation(-15f);
            dice3Image.setRotation(-15f);

            dice1Image.setPosition(-64f, 0, Align.center);
            dice2Image.setPosition(0, 0, Align.center);
            dice3Image.setPosition(64f, 0, Align.center);

            // The fixed 48x48 size lets the later centre-aligned `setPosition` centre the total's
            // text box on the given point.
            diceResultLabel.setSize(48f, 48f);
            diceResultLabel.setAlignment(Align.center);

            VisTable transTable = new VisTable();
            transTable.add(transCodeLabel).padLeft(0);
            transTable.add(startTimeLabel).padLeft(20);
            add(transTable).colspan(3).left();
            row();

            Drawable highBetDrawable = App.getDrawable("h_avatar_l");
            // The avatar is drawn at 60% of the drawable's minimum size; for example, a 200x160
            // drawable gives a 120x96 cell.
            add(new VisImage(highBetDrawable)).pad(12).size(0.6f * highBetDrawable.getMinWidth(), 0.6f * highBetDrawable.getMinHeight());

            Group diceGroup = new Group();
            diceGroup.addActor(dice1Image);
            diceGroup.addActor(dice2Image);
            diceGroup.addActor(dice3Image);
            diceGroup.addActor(diceResultLabel);

            add(diceGroup).padLeft(8).padRight(8);

            Drawable lowBetDrawable = App.getDrawable("l_avatar_l");
            add(new VisImage(lowBetDrawable)).pad(12).size(0.6f * lowBetDrawable.getMinWidth(), 0.6f * lowBetDrawable.getMinHeight());
            row();

            add(highDetailsPanel).minWidth(500).grow();
            // An empty cell keeps the middle column under the dice group, so each list lines up
            // below its avatar.
            add();
            add(lowDetailsPanel).minWidth(500).grow();
            row();

            VisTable totalHighBet = new VisTable();
            // `rect` must be a nine-patch drawable or this cast throws; `tint` gives the darkened
            // copy used as the row background.
            totalHighBet.background(((NinePatchDrawable)App.getDrawable("rect")).tint(new Color(0x0b0600ff)));

            totalHighBet.add(new VisLabel(getString("TOTAL"), "medium")).width(276).padLeft(16).padTop(8).padBottom(8).fill();
            totalHighBet.add(totalHighRefundLabel).grow();
            totalHighBet.add(totalHighBetLabel).grow();
            add(totalHighBet).growX();
            add();

            VisTable totalLowBet = new VisTable();
            totalLowBet.background(((NinePatchDrawable)App.getDrawable("rect")).tint(new Color(0x0b0600ff)));

            // The low totals mirror the high row (bet, refund, then a right-aligned label), so
            // both rows read outward from the centre.
            totalLowBet.add(totalLowBetLabel).grow();
            totalLowBet.add(totalLowRefundLabel).grow();

            VisLabel totalLabel = new VisLabel(getString("TOTAL"), "medium");
            totalLabel.setAlignment(Align.right);

            totalLowBet.add(totalLabel).width(276).padRight(16).padTop(8).padBottom(8).fill();
            add(totalLowBet).growX();
        }

        /**
         * The request carries the currency byte and then the ASCII transaction code; `DetailPanel`
         * sends it once and fills the labels in the response handler.
         */
        public void fillData() throws Exception {
            OutboundMessage outboundMessage = new OutboundMessage("HL_BET.GET_SESSION_DATA");
            outboundMessage.writeByte((byte)currency);
            outboundMessage.writeAscii(this.transCode);

            App.send(outboundMessage, new ResponseProcessor() {
                @Override
                public void process(InboundMessage response) throws Exception {
                    // Fields are read in the exact order the server writes them: time, three dice
                    // bytes, then per side the bet and refund (longs) and the player and detail
                    // counts (ints).
                    record = new HighLowHistRecord();
                    record.currency = currency;
                    record.transCode = transCode;
                    record.time = response.readLong();

                    record.diceValues = new byte[3];
                    record.diceValues[0] = response.readByte();
                    record.diceValues[1] = response.readByte();
                    record.diceValues[2] = response.readByte();

                    record.highBetAmount = response.readLong();
                    record.highRefundAmount = response.readLong();
                    record.highPlayerCount = response.readInt();
                    record.highBetDetailCount = response.readInt();

                    record.lowBetAmount = response.readLong();
                    record.lowRefundAmount = response.readLong();
                    record.lowPlayerCount = response.readInt();
                    record.lowBetDetailCount = response.readInt();

                    transCodeLabel.setText(getString("TRANS_CODE") + ": #" + record.transCode);
                    // `time` is taken as epoch milliseconds, and only the date is shown, not the
                    // time of day.
                    startTimeLabel.setText(getString("START_TIME") + ": " + StringUtil.format(new Date(record.time), "dd/MM/yyyy"));

                    totalHighBetLabel.setText(StringUtil.formatMoney(record.highBetAmount));
                    totalHighRefundLabel.setText(StringUtil.formatMoney(record.highRefundAmount));
                    totalLowBetLabel.setText(StringUtil.formatMoney(record.lowBetAmount));
                    totalLowRefundLabel.setText(StringUtil.formatMoney(record.lowRefundAmount));

                    // Each die value picks its drawable by name; for example, a value of 4 loads
                    // "dice4".
                    dice1Image.setDrawable(App.getDrawable("dice" + record.diceValues[0]));
                    dice2Image.setDrawable(App.getDrawable("dice" + record.diceValues[1]));
                    dice3Image.setDrawable(App.getDrawable("dice" + record.diceValues[2]));

                    // The byte values widen to int. A total of 5+4+3=12 is above 10, so the label
                    // goes to x = -136 on the high-avatar side; 2+3+4=9 puts it at +136 beside the
                    // low avatar.
                    int total = (record.diceValues[0] + record.diceValues[1] + record.diceValues[2]);
                    diceResultLabel.setText(String.valueOf(total));
                    diceResultLabel.setPosition(total > 10 ? -136 : 136, 0, Align.center);

                    // Both lists are cleared before reloading. The low list loads only from the
                    // callback given to the high list, so the two list requests run one after the
                    // other instead of together.
                    highDetailsPanel.reset();
                    lowDetailsPanel.reset();
                    highDetailsPanel.loadData(new Callback() {
                        @Override
                        public void call() throws Exception {
                            lowDetailsPanel.loadData();
                        }
                    });
                }
            }, true, true);
        }

        /**
         * Every label key on this panel is looked up under the `HIGH_LOW_DETAIL.` prefix.
         */
        public String getString(String key) {
            return App.getString("HIGH_LOW_DETAIL." + key);
        }

        /**
         * An inner, non-static class, so it reads the enclosing panel's `currency` and `transCode`
         * when it builds its request.
         */
        class BetDetailPanel extends RemoteDataListPanel {
            private byte decision;

            public BetDetailPanel(byte decision) {
                super(new VisTable(), "HL_BET.LIST_SESSION_DETAIL");

                this.decision = decision;
            }

            @Override
            protected void fillRequestParameter(OutboundMessage outboundMessage) throws Exception {
                outboundMessage.writeByte((byte)currency);
                outboundMessage.writeAscii(transCode);
                outboundMessage.writeByte(decision);

                // This panel's fields are written before the base class adds its own parameters,
                // so the server reads currency, code and decision first.
                super.fillRequestParameter(outboundMessage);
            }

            @Override
            protected Cell addDataCell(Object[] row, int rowIndex, int columnIndex, Column column, String value, int columnsCount) {
                // Columns are matched here by display name. The `TG` value must be a Long of epoch
                // milliseconds and is shown as the time of day.
                if (column.name.equalsIgnoreCase("TG")) {
                    value = StringUtil.format(new Date((long)row[columnIndex]), "HH:mm:ss");
                } else if (column.name.equalsIgnoreCase("T\u00ean")) {
                    value = row[columnIndex].toString();
                    // Text longer than 12 characters is cut to 9 characters plus "...", which is
                    // 12 in all; a name of exactly 12 characters stays whole.
                    if(value.length() > 12) {
                        value = value.substring(0, 9) + "...";
                    }
                } else {
                    // Every other column must hold a Long, or this cast throws; it is shown as
                    // money.
                    value = StringUtil.formatMoney((long)row[columnIndex]);
                }

                return super.addDataCell(row, rowIndex, columnIndex, column, value, columnsCount);
            }

            @Override
            protected void addHeaderCell(String text) {
                // Header labels are centred and fill their cell, so they line up over the data
                // columns formatted below.
                VisLabel label = new VisLabel(text, getHeaderCellStyle());
                label.setAlignment(Align.center);
                contentTable.add(label).fill();
            }

            @Override
            public void formatCell(Cell cell, int columnIndex, Column column) {
                // Widths are chosen by column code, not by the display name that `addDataCell`
                // uses: `PLAYER` and `CREATED` are fixed, and the other columns share the
                // remaining width.
                switch (column.code) {
                case "PLAYER":
                    cell.width(180);
                    break;
                case "CREATED":
                    cell.width(112);
                    break;
                default:
                    cell.growX();
                }

                cell.fill();
            }
        }
    }

    /**
     * A holder for one session's parsed response, filled only by `fillData`; its fields follow the
     * order in which they are read.
     */
    static class HighLowHistRecord {
        public int currency;
        public String transCode;
        public long time;
        public byte[] diceValues;

        public long highBetAmount;
        public long highRefundAmount;
        public int highPlayerCount;
        public int highBetDetailCount;

        public long lowBetAmount;
        public long lowRefundAmount;
        public int lowPlayerCount;
        public int lowBetDetailCount;
    }
}

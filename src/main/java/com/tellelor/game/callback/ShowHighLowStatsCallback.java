/*
 * Fetches recent high/low dice results for one currency and shows them in a dialog with two
 * switchable panels. call sends the request, decodes each result into a StatsRecord and opens
 * StatsDialog with the array. The dialog keeps a single middle cell. showChartPanel and
 * showStatsPanel each build a fresh panel, put it in that cell, and swap which of the prev/next
 * arrows is clickable. The chart panel plots the last 22 results and the stats panel lays out the
 * last 120 as symbol grids.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.LineChart;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class ShowHighLowStatsCallback implements Callback {
    @Override
    public void call() throws Exception {
        // The request body is the star currency code followed by the byte 120, written in that
        // order.
        OutboundMessage outMsg = new OutboundMessage("HL_BET.LIST_STATS");
        outMsg.writeByte((byte) App.CURRENCY_STAR);
        outMsg.writeByte((byte) 120);
        App.send(outMsg, new ResponseProcessor() {
            @Override
            public void process(InboundMessage inMsg) throws Exception {
                // The reply holds a one-byte count, then for each record a long id, an ASCII code,
                // the total byte and three die bytes, read in exactly this order.
                int size = inMsg.readByte();
                StatsRecord[] records = new StatsRecord[size];

                for (byte i = 0; i < size; i++) {
                    StatsRecord r = new StatsRecord();
                    r.transId = inMsg.readLong();
                    r.transCode = inMsg.readAscii();
                    r.diceTotalValue = inMsg.readByte();
                    r.diceValues[0] = inMsg.readByte();
                    r.diceValues[1] = inMsg.readByte();
                    r.diceValues[2] = inMsg.readByte();
                    records[i] = r;
                }

                App.showDialog(new StatsDialog(records));
            }
        }, true, true);
    }

    /**
     * The chart view and the stats view share mainCell and the prev/next arrows, and each show
     * method rebuilds its whole panel on every call.
     */
    static class StatsDialog extends AppDialog {
        private Cell<Table> mainCell;
        private VisImage prev = new VisImage("btn_prev");
        private VisImage next = new VisImage("btn_next");

        private StatsRecord[] records;

        public StatsDialog(StatsRecord[] records) {
            super(App.getString("HIGH_LOW_STATS"), true);
            this.records = records;
        }

        @Override
        protected void createUI(Table tablePanel) {
            getButtonsTable().pad(0);
            tablePanel.pad(0);

            tablePanel.add(prev).padLeft(8);
            App.addClickCallback(prev, new Callback() {
                @Override
                public void call() {
                    showChartPanel();
                }
            });

            // This empty growing cell sits between the two arrows and is the slot both show
            // methods fill through setActor.
            mainCell = tablePanel.add().grow().pad(8, 0, 8, 0);

            tablePanel.add(next).padRight(8);
            App.addClickCallback(next, new Callback() {
                @Override
                public void call() {
                    showStatsPanel();
                }
            });

            // The dialog opens on the chart view, so prev starts disabled.
            showChartPanel();
        }

        /**
         * Builds two charts from the newest 22 records. The upper chart plots the dice total and
         * the lower one plots each die. Four checkboxes toggle the four lines, and a header label
         * describes the latest record.
         */
        protected void showChartPanel() {
            final LineChart assistChart = new LineChart() {
                @Override
                protected void sizeChanged() {
                    super.sizeChanged();
                    float h = getHeight();

                    // Axis labels are added left of the chart at the bottom, top and middle of its
                    // height. With an applied range of 3 to 18 they read 3, 18 and 10.5.
                    VisLabel label = new VisLabel(StringUtil.format(appliedMin, "#"), "tiny");
                    label.setAlignment(Align.center);
                    label.setPosition(-32, 0, Align.center);
                    addActor(label);

                    label = new VisLabel(StringUtil.format(appliedMax, "#"), "tiny");
                    label.setAlignment(Align.center);
                    label.setPosition(-32, h, Align.center);
                    addActor(label);

                    label = new VisLabel(StringUtil.format((appliedMax + appliedMin) / 2, "#.#"), "tiny");
                    label.setAlignment(Align.center);
                    label.setPosition(-32, h / 2, Align.center);
                    addActor(label);
                }
            };

            final LineChart mainChart = new LineChart() {
                @Override
                protected void sizeChanged() {
                    super.sizeChanged();
                    float h = getHeight();

                    VisLabel label;
                    // One label is placed per whole value. For a range of 1 to 6 and a height of
                    // 180, value 3 sits at (3-1)/(6-1)*180 = 72.
                    for (float value = appliedMin; value <= appliedMax; value++) {
                        label = new VisLabel(StringUtil.format(value, "#"), "tiny");
                        label.setAlignment(Align.center);
                        label.setPosition(-32, (value - appliedMin) / (appliedMax - appliedMin) * h, Align.center);
                        addActor(label);
                    }
                }
            };

            StatsRecord[] sources = records;
            // Only the newest 22 records are charted, so for 30 records indexes 8 to 29 are kept.
            if (sources.length > 22) {
                sources = Arrays.copyOfRange(records, sources.length - 22, sources.length);
            }

            float[] chartData = new float[sources.length];
            for (byte j = 0; j < chartData.length; j++) {
                chartData[j] = sources[j].diceTotalValue;
            }

            LineChart.Line line = new LineChart.Line(chartData, new Color(0x00FF00FF), App.getDrawable("circle26"), 26);
            // A point above 10 (a high result) gets a black shape, and any other point gets a
            // black label instead.
            for (LineChart.Point point : line.points) {
                if (point.value > 10) {
                    point.shape.getColor().set(0, 0, 0, 1);
                }
                else {
                    point.label.getColor().set(0, 0, 0, 1);
                }
            }
            assistChart.setValueRange(3f, 18f);
            assistChart.setValueStep(2.5f);
            assistChart.addLine(line);

            // Each pass builds the series for one die position, coloured yellow, magenta and cyan
            // in turn. The RGBA ints are read the way libGDX Color(int) reads them.
            for (byte i = 0; i < 3; i++) {
                chartData = new float[sources.length];
                for (byte j = 0; j < chartData.length; j++) {
                    chartData[j] = sources[j].diceValues[i];
                }

                int colorCode;
                if (i == 0) {
                    colorCode = 0xFFFF00FF;
                }
                else if (i == 1) {
                    colorCode = 0xFF00FFFF;
                }
                else {
                    colorCode = 0x00FFFFFF;
                }

                Drawable shapeDrawable = ((TextureRegionDrawable) App.getDrawable("circle26")).tint(new Color(colorCode));
                line = new LineChart.Line(chartData, new Color(colorCode), shapeDrawable, 26);
                // These settings are the same on each pass, so repeating them only reapplies the 1
                // to 6 range with step 1.
                mainChart.setDisplayLabel(false);
                mainChart.setValueRange(1f, 6f);
                mainChart.setValueStep(1f);
                mainChart.addLine(line);
            }

            Table panel = new VisTable();
            panel.background(((NinePatchDrawable) App.getDrawable("box")).tint(new Color(0x2E1F35FF))).pad(16);

            // With no records the message stays empty and the header label shows nothing.
            String message = "";
            if (sources.length > 0) {
                StatsRecord lastRecord = sources[sources.length - 1];
                message = "Phiên gần nhất (#" + lastRecord.transCode + ")    ";
                // A total above 10 is reported as high and anything else as low, followed by the
                // three dice. For example 4, 5, 3 gives total 12, which is high, shown as 12
                // (4-5-3).
                if (lastRecord.diceTotalValue > 10) {
                    message += "[#ffffffff]Tài " + lastRecord.diceTotalValue
                            + " (" + lastRecord.diceValues[0] + "-" + lastRecord.diceValues[1] + "-" + lastRecord.diceValues[2] + ")[]";
                }
                else {
                    message += "[#ffffffff]Xỉu " + lastRecord.diceTotalValue
                            + " (" + lastRecord.diceValues[0] + "-" + lastRecord.diceValues[1] + "-" + lastRecord.diceValues[2] + ")[]";
                }
            }
            VisLabel label = new VisLabel(message, "m-medium");

            HorizontalGroup g = new HorizontalGroup();
            g.space(24);
            addCheckBox(g, "0", (LineChart.Line) assistChart.getLines().get(0));
            addCheckBox(g, "1", (LineChart.Line) mainChart.getLines().get(0));
            addCheckBox(g, "2", (LineChart.Line) mainChart.getLines().get(1));
            addCheckBox(g, "3", (LineChart.Line) mainChart.getLines().get(2));

            panel.add(label).row();
            panel.add(g).width(756).padLeft(48).padTop(14.4f).row();
            panel.add(assistChart).width(756).height(216).padLeft(43.2f).padTop(9.8f).row();
            panel.add(mainChart).width(756).height(180).padLeft(43.2f).padTop(39.6f);

            // Disabling and dimming prev marks the chart as the current view, and only next can
            // then switch views.
            mainCell.setActor(panel);
            prev.setTouchable(Touchable.disabled);
            prev.getColor().set(1, 1, 1, 0.5f);
            next.setTouchable(Touchable.enabled);
            next.getColor().set(1, 1, 1, 1);
        }

        /**
         * Builds two boards from the newest 120 records. board1 groups consecutive same-type
         * totals into columns, newest column first. board2 fills the records in order, column by
         * column. The footer shows the high and low counts taken from board2.
         */
        private void showStatsPanel() {
            final CaroBoard board1 = new CaroBoard((byte) 20, (byte) 6);
            final CaroBoard board2 = new CaroBoard((byte) 20, (byte) 6);

            StatsRecord[] data = records;
            if (data.length > 120) {
                data = Arrays.copyOfRange(data, data.length - 120, data.length);
            }

            Drawable[] symbolDrawables = new Drawable[]{App.getDrawable("l_symbol_l"), App.getDrawable("h_symbol_l")};
            int[] counts = new int[2];
            LinkedList<ArrayList<Byte>> pieces = new LinkedList<>();
            byte lastType = -1;
            ArrayList<Byte> currColumn = null;

            byte type;
            // A new column starts when the type changes or the current one already holds 6 values.
            // Totals 12, 14, 5, 9, 11 become [12,14], [5,9], [11]. Because addFirst is used,
            // pieces holds the newest column first.
            for (StatsRecord r : data) {
                type = (byte) (r.diceTotalValue > 10 ? 1 : 0);
                if (type != lastType || currColumn == null || currColumn.size() >= 6) {
                    currColumn = new ArrayList<>();
                    pieces.addFirst(currColumn);
                }
                currColumn.add(r.diceTotalValue);
                lastType = type;
            }

            // Columns are placed from the rightmost board column leftward, so the newest group
            // ends up at the right edge.
            int col = board1.colCount - 1;

            for (ArrayList<Byte> c : pieces) {
                for (int row = 0; row < c.size(); row++) {
                    byte value = c.get(row);
                    type = (byte) (value > 10 ? 1 : 0);

                    VisImage shapeImage = new VisImage(symbolDrawables[type]);
                    shapeImage.setSize(34, 34);

                    VisLabel label = new VisLabel(String.valueOf(value), "tiny");
                    label.setSize(34, 34);
                    label.setAlignment(Align.center);
                    if (type == 0) {
                        label.getColor().set(0, 0, 0, 1);
                    }
                    board1.addPiece(col, row, shapeImage);
                    board1.addPiece(col, row, label);
                }
                // Once column 0 is filled the loop stops, and older groups that do not fit are
                // dropped.
                if (--col < 0) {
                    break;
                }
            }

            for (col = 0; col < board2.colCount; col++) {
                // Records map column-major as index = col * rowCount + row. With 6 rows, index 12
                // lands at column 2, row 0.
                int startIndex = col * board2.rowCount;
                if (startIndex >= data.length) {
                    break;
                }
                for (int row = 0; row < board2.rowCount; row++) {
                    int dataIndex = startIndex + row;
                    if (dataIndex >= data.length) {
                        break;
                    }
                    type = (byte) (data[dataIndex].diceTotalValue > 10 ? 1 : 0);
                    VisImage shapeImage = new VisImage(symbolDrawables[type]);
                    shapeImage.setSize(34, 34);
                    board2.addPiece(col, row, shapeImage);
                    // Only records actually placed on board2 are counted, so records beyond its
                    // capacity are left out of the footer totals.
                    counts[type]++;
                }
            }

            Table panel = new VisTable();
            panel.background(((NinePatchDrawable) App.getDrawable("box")).tint(new Color(0x2E1F35FF))).pad(16);
            panel.add(board1).width(756).height(216).row();
            Table footer = new Table();
            footer.defaults().space(24);

            VisImage[] boxBgs = new VisImage[]{new VisImage("black_box"), new VisImage("white_box")};
            // counts[1] holds high (Tài) results, counts[0] low (Xỉu) results
            VisLabel[] boxLabels = new VisLabel[]{new VisLabel("TÀI: " + counts[1], "b-medium"), new VisLabel("XỈU: " + counts[0], "b-medium")};
            boxLabels[1].getColor().set(0, 0, 0, 1);
            boxLabels[0].setAlignment(Align.center);
            boxLabels[1].setAlignment(Align.center);

            // The white box with the low count in black text is added first, followed by the black
            // box with the high count.
            footer.add(new Stack(boxBgs[1], boxLabels[1])).size(128, 52);
            footer.add(new Stack(boxBgs[0], boxLabels[0])).size(128, 52);
            panel.add(footer).padTop(16).padBottom(16).row();
            panel.add(board2).width(756).height(216);

            mainCell.setActor(panel);
            next.setTouchable(Touchable.disabled);
            next.getColor().set(1, 1, 1, 0.5f);
            prev.setTouchable(Touchable.enabled);
            prev.getColor().set(1, 1, 1, 1);
        }

        /**
         * Adds a checkbox that shows or hides one line, with its label tinted in the line's
         * colour. It starts checked because every line is visible when built.
         */
        private void addCheckBox(HorizontalGroup g, String id, final LineChart.Line line) {
            final VisCheckBox checkBox = new VisCheckBox(App.getString("HIGH_LOW_STATS.CHECK." + id));
            App.addClickCallback(checkBox, new Callback() {
                @Override
                public void call() {
                    line.setVisible(checkBox.isChecked());
                }
            });
            checkBox.getLabelCell().padLeft(16);
            checkBox.getLabel().getColor().set(line.getColor());
            checkBox.setChecked(true);
            g.addActor(checkBox);
        }
    }

    /**
     * One decoded result: an id, a display code, the dice total and the three individual die
     * values.
     */
    static class StatsRecord {
        public long transId;
        public String transCode;
        public byte diceTotalValue;
        public byte[] diceValues = new byte[3];
    }
}

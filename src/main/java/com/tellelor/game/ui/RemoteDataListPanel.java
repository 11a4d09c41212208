/*
 * Lays out a remote-data table as a plain grid: a header row of column names, then one row of
 * labels per data row, with an optional leading index column numbered from one. Hidden-long
 * columns are skipped in both the header and the data rows, so the two stay aligned. Cell label
 * styles alternate by row parity and are looked up from the VisUI skin once per parity and column,
 * then cached.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.HashMap;
import java.util.Map;

public class RemoteDataListPanel extends RemoteDataPanel {

    private Map<String, LabelStyle> cachedCellStyle = new HashMap<String, LabelStyle>();

    public RemoteDataListPanel(VisTable contentTable, String commandCode) {
        super(contentTable, commandCode);
        // Rows start at the top of the table rather than being centred, and cells get no spacing
        // between them.
        contentTable.top().defaults().space(0);
    }

    @Override
    public void addHeaderRow() {
        if (this.shouldDisplayIndexColumn()) {
            this.addHeaderCell(this.getIndexColumnName());
        }
        for (Column col : this.columns) {
            if (col.type != RemoteDataPanel.TYPE_LONG_HIDDEN) {
                this.addHeaderCell(col.name);
            }
        }
        this.contentTable.row();
    }

    @Override
    public void addDataRow(Object[] row, int idx) {
        if (this.shouldDisplayIndexColumn()) {
            this.addIndexCell(row, idx);
        }
        for (int i = 0; i < row.length; i++) {
            // Each column gets one call; a hidden column makes addDataCell return null and add
            // nothing.
            this.addDataCell(row, idx, i);
        }
        this.contentTable.row();
    }

    protected void addHeaderCell(String label) {
        VisLabel visLabel = new VisLabel(label, this.getHeaderCellStyle());
        visLabel.setAlignment(Align.center);
        Cell cell = this.contentTable.add(visLabel);
        cell.growX().fill();
    }

    protected void addIndexCell(Object[] row, int idx) {
        // The index column uses column index -1, which gives cache keys such as "odd_-1" that stay
        // apart from every data column; idx 14 is shown as 15.
        VisLabel visLabel = new VisLabel(String.valueOf(idx + 1), this.getCellLabelStyle(row, idx, -1));
        visLabel.setAlignment(Align.center);
        Cell cell = this.contentTable.add(visLabel);
        cell.fill();
    }

    public String getCellLabelStyleName(Object[] row, int row_idx, int col_idx) {
        return row_idx % 2 == 0 ? "table_row_even" : "table_row_odd";
    }

    public LabelStyle getCellLabelStyle(Object[] row, int row_idx, int col_idx) {
        // The key holds only parity and column, so row 3, column 2 gives "odd_2".
        // createCellLabelStyle therefore runs once per key, and the row passed on that first call
        // decides the style for every later row of the same parity in that column.
        String key = (row_idx % 2 == 0 ? "even" : "odd") + "_" + col_idx;
        LabelStyle cellStyle = this.cachedCellStyle.get(key);
        if (cellStyle != null) {
            return cellStyle;
        }
        else {
            cellStyle = this.createCellLabelStyle(row, row_idx, col_idx);
            this.cachedCellStyle.put(key, cellStyle);
            return cellStyle;
        }
    }

    public LabelStyle createCellLabelStyle(Object[] row, int row_idx, int col_idx) {
        String style = this.getCellLabelStyleName(row, row_idx, col_idx);
        // Skin.get throws if the skin has no LabelStyle under that name.
        return VisUI.getSkin().get(style, LabelStyle.class);
    }

    protected Cell addDataCell(Object[] row, int row_idx, int col_idx) {
        Object value = row[col_idx];
        Column col = this.columns[col_idx];
        if (col.type == RemoteDataPanel.TYPE_LONG_HIDDEN) {
            return null;
        }
        String label = this.formatColumnValue(value, col);
        int alignment;
        // Numeric and money columns are right-aligned; text, ASCII and date columns fall through
        // to left alignment.
        switch (col.type) {
            case RemoteDataPanel.TYPE_BYTE:
            case RemoteDataPanel.TYPE_SHORT:
            case RemoteDataPanel.TYPE_INT:
            case RemoteDataPanel.TYPE_LONG:
                alignment = Align.right;
                break;
            case RemoteDataPanel.TYPE_LONG_MONEY:
                alignment = Align.right;
                break;
            default:
                alignment = Align.left;
                break;
        }
        return this.addDataCell(row, row_idx, col_idx, col, label, alignment);
    }

    protected Cell addDataCell(Object[] row, int row_idx, int col_idx, Column col, String label, int align) {
        VisLabel visLabel = new VisLabel(label, this.getCellLabelStyle(row, row_idx, col_idx));
        visLabel.setAlignment(align);
        Cell cell = this.contentTable.add(visLabel);
        this.formatCell(cell, col_idx, col);
        return cell;
    }

    public void formatCell(Cell cell, int col_idx, Column col) {
        // A wrapping label reports no preferred width to its table, so the 240 minimum keeps the
        // column from collapsing.
        if (col.type == RemoteDataPanel.TYPE_STRING_WRAP) {
            Actor actor = cell.getActor();
            if (actor instanceof VisLabel) {
                VisLabel label = (VisLabel) actor;
                label.setFontScale(0.9f);
                label.setWrap(true);
                cell.minWidth(240);
            }
        }
        cell.growX().fill();
    }

    public String getHeaderCellStyle() {
        // Returns a skin style name, which the VisLabel constructor resolves.
        return "table_row_hdr";
    }

}

/*
 * Lays out remote data as a grid of cards: each data row becomes a card with one "name: value"
 * line per visible column, placed into the next free cell of a row of numberOfColumn reserved
 * cells. addHeaderRow sets cellIndex to -1, so it must run before the first data row; otherwise
 * cellIndex is 0 and no cells are reserved.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

public class RemoteDataGridPanel extends RemoteDataPanel {

	private int cellIndex;
	private final int numberOfColumn;
	private final Cell[] currentRow;

	public RemoteDataGridPanel(VisTable formTable, String messageCode, int numberOfColumn) {
		super(formTable, messageCode);
		this.contentTable.top().left().defaults().space(10);
		this.numberOfColumn = numberOfColumn;
		this.currentRow     = new Cell[numberOfColumn];
	}

	@Override
	public void addHeaderRow() {
		this.cellIndex = -1;
	}
	
	@Override
	public void addDataRow(Object[] data, int rowIndex) {
		Table item = createItem();
		if (this.shouldDisplayIndexColumn())
			addIndexAttr(item, data, rowIndex);
		for (int i = 0; i < data.length; i++) {
			this.addDataAttr(item, data, rowIndex, i);
		}
		// A new grid row is reserved at the start and whenever the current one is full; with 3
		// columns, the fourth card starts row two.
		if (this.cellIndex < 0 || this.cellIndex >= numberOfColumn) {
			this.contentTable.row();
			this.reserveRow();
		}
		this.currentRow[this.cellIndex++].setActor(item);
	}


	public Table createItem() {
		Table item = new VisTable().pad(10).background(App.getDrawable("textfield"));
		item.defaults().space(4).pad(2, 4, 2, 4);
		return item;
	}

	protected void addIndexAttr(Table item, Object[] data, int index) {
		// The index is shown 1-based, so rowIndex 0 prints 1.
		addItemAttr(item, indexColumnName, String.valueOf(index + 1));
	}
	
	protected Cell addDataAttr(Table item, Object[] data, int index, int cellIndex) {
		Object cellValue  = data[cellIndex];
		RemoteDataPanel.Column currentColumn = this.columns[cellIndex];
		// hidden columns are not displayed
		if (currentColumn.type == 51)
			return null;
		Cell cell = addItemAttr(item, currentColumn.name, formatColumnValue(cellValue, currentColumn));
		formatItemAttr(cell, currentColumn, index, cellIndex);
		return cell;
	}

	protected void formatItemAttr(Cell cell, RemoteDataPanel.Column currentColumn, int index, int cellIndex) {
        // The cast relies on addItemAttr having put a label in the cell.
        Label label = (Label) cell.getActor();
        if (currentColumn.type == 11)
        	label.setFontScale(0.9f);
        label.setWrap(true);
	}
	
	private Cell addItemAttr(Table item, String name, String value) {
		// Each attribute takes its own full-width line in the card.
		Cell cell = item.add(new VisLabel(name + ": " + value, "m-small")).growX();
		item.row();
		return cell;
	}
	
	private void reserveRow() {
		for (int i = 0; i < numberOfColumn; i++) {
			// Each cell's width is recomputed from the table width at layout, sharing that width
			// minus the 10-pixel gaps: a width of 1080 with 3 columns gives (1080 - 20) / 3 ≈
			// 353.3. Empty reserved cells keep the cards in the last row the same width.
			this.currentRow[i] = this.contentTable.add().width(new Value() {
				@Override
				public float get(Actor context) {
					return (contentTable.getWidth() - (numberOfColumn - 1) * 10) / (float) numberOfColumn;
				}
			}).fill();
		}
		this.cellIndex = 0;
	}
}

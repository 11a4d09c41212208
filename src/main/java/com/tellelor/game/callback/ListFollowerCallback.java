/*
 * Opens a RemoteDataDialog that lists LIST_FOLLOWER data, where the AVATAR column shows an image
 * instead of text and every other column keeps the panel's default cell.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.ui.RemoteDataDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;

public class ListFollowerCallback implements Callback {

	@Override
	public void call() throws Exception {
		String header = App.getString("LIST_FOLLOWER");
		App.showDialog(new RemoteDataDialog(header, new RemoteDataListPanel(new VisTable(),
				"LIST_FOLLOWER") {
			@Override
			protected Cell addDataCell(Object[] row, int r, int c, RemoteDataPanel.Column column, String data,
					int dataWidth) {
				if (column.code.equalsIgnoreCase("AVATAR")) {
					// Digit-only values name a built-in avatar, so 7 becomes imageUrl +
					// /avatar/builtin7.png; any other value is used as the URL as given.
					if (data.matches("\\d+")) {
						data = App.instance.ui.imageUrl + "/avatar/builtin" + data + ".png";
					}
					VisImage image = App.instance.tc.createAvatarImage(data, App.getDrawable("player97border"), 2);

					Label.LabelStyle style = getCellLabelStyle(row, r, c);
					Table table = new VisTable();
					// The wrapper takes the cell's label background so the avatar cell matches its
					// row's styling, and the image is sized to 48.
					table.background(style.background);
					table.add(image).size(48);
					Cell cell = contentTable.add(table);
					formatCell(cell, c, column);
					return cell;
				}
				return super.addDataCell(row, r, c, column, data, dataWidth);
			}
		}));
	}
}

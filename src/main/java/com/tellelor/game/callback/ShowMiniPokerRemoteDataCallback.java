/*
 * Opens a currency-tabbed dialog that lists server data for a Mini Poker command, starting on the
 * mini poker dialog's current currency. Each tab builds a RemoteDataListPanel that adds its
 * currency to the request and renders the CARDS column as card images. Every other column uses the
 * default cell rendering.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.MiniPokerDialog;
import com.tellelor.game.ui.CurrencyTabbedDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;

public class ShowMiniPokerRemoteDataCallback implements Callback {
	private final String command;
	private final MiniPokerDialog dialog;

	public ShowMiniPokerRemoteDataCallback(MiniPokerDialog dialog, String command) {
		this.dialog = dialog;
		this.command = command;
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new CurrencyTabbedDialog("MINI_POKER." + command, dialog.getCurrency()) {
			@Override
			public Actor createTabPanel(final int currency) {
				String cmd = "MINI_POKER." + command;

				RemoteDataPanel p = new RemoteDataListPanel(new VisTable(), cmd) {
					@Override
					protected void fillRequestParameter(OutboundMessage outMsg) throws Exception {
						// The currency byte is written before the superclass adds its own
						// parameters, so it comes first in the request.
						outMsg.writeByte((byte) currency);
						super.fillRequestParameter(outMsg);
					}

					@Override
					protected Cell addDataCell(Object[] values, int r, int c, RemoteDataPanel.Column column, String text, int size) {
						if (column.code.equals("CARDS")) {
							Label.LabelStyle labelStyle = getCellLabelStyle(values, r, c);
							Table cardsTable = new VisTable();
							cardsTable.defaults().space(4);
							cardsTable.background(labelStyle.background);

							// CARDS values arrive as a hex string. They are decoded to server card
							// ids, then converted to the ids that index the dialog's cardSymbols.
							byte[] data = CardUtil.svrIdsToIds(StringUtil.hexStringToByteArray(text));
							for (byte id : data) {
								cardsTable.add(new VisImage(dialog.cardSymbols[id])).size(40, 48);
							}
							Cell cell = contentTable.add(cardsTable);
							formatCell(cell, c, column);
							return cell;
						}
						return super.addDataCell(values, r, c, column,text,size);
					}
				};

				// A load failure is passed to App.handleException, and the panel is still returned
				// as the tab content.
				try {
					p.loadData();
				}
				catch (Exception e) {
					App.handleException(e);
				}
				return p;
			}
		});
	}
}

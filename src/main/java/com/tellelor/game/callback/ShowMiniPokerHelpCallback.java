/*
 * Fetches Mini Poker help text and the payout table through two chained requests, then shows both
 * in a scrollable dialog. The payout request is sent only after the help text arrives, and the
 * dialog opens only after the payouts are decoded. Each payout row shows a description, sample
 * card images drawn from the cardSymbols array passed in, and the winnings for three bet sizes,
 * with the help text below.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;

public class ShowMiniPokerHelpCallback implements Callback {
	private Drawable[] cardSymbols;

	public ShowMiniPokerHelpCallback(Drawable[] cardSymbols) {
		this.cardSymbols = cardSymbols;
	}

	@Override
	public void call() throws Exception {
		App.send(new OutboundMessage("MINI_POKER.GET_HELP_CONTENT"), new ResponseProcessor() {
			@Override
			public void process(InboundMessage inMsg) throws Exception {
				final String helpContent = inMsg.readString();

				App.send(new OutboundMessage("MINI_POKER.GET_PAYOUT"), new ResponseProcessor() {
					@Override
					public void process(InboundMessage inMsg) throws Exception {
						byte size = inMsg.readByte();
						ArrayList<Payout> data = new ArrayList<>();
						Payout p;
						for (byte i = 0; i < size; i++) {
							p = new Payout();
							p.bandDescription = inMsg.readString();
							p.sampleCards = inMsg.readBytes();
							// The server sends the rate times 100, so 2500 becomes 25.0.
							p.rate = inMsg.readInt() / 100f;
							data.add(p);
						}
						showHelpDialog(data, helpContent);
					}
				}, true, true);
			}
		}, true, true);
	}

	public void showHelpDialog(final ArrayList<Payout> payouts, final String helpContent) {
		App.showDialog(new AppDialog(App.getString("INSTRUCTION"), true) {
			VisTable contentTable = new VisTable();

			@Override
			protected void createUI(Table tablePanel) {
				getButtonsTable().pad(0);
				getContentTable().pad(0);

				// A fresh table is created here, and both cell helpers add to whatever
				// contentTable currently refers to.
				contentTable = new VisTable();
				addHeaderCell("Nhóm bài");
				addHeaderCell("Kết quả");
				addHeaderCell("100");
				addHeaderCell("1K");
				addHeaderCell("10K");
				contentTable.row();

				VisLabel label;
				for (int i = 0; i < payouts.size(); i++) {
					Payout p = payouts.get(i);
					float rate = p.rate;

					addDataCell(i, p.bandDescription, Align.left);

					Label.LabelStyle labelStyle = VisUI.getSkin().get(getCellLabelStyle(i), Label.LabelStyle.class);
					Table cardsTable = new VisTable();
					cardsTable.defaults().space(4);
					// Server card ids are converted before indexing cardSymbols, and each result
					// must be a valid index into that array.
					byte[] cardIds = CardUtil.svrIdsToIds(p.sampleCards);
					for (byte id : cardIds) {
						cardsTable.add(new VisImage(cardSymbols[id])).size(40, 48);
					}
					cardsTable.background(labelStyle.background);
					contentTable.add(cardsTable).growX().fill();

					// A rate of 0 fills all three bet columns with the same fixed label in a gold
					// colour. The style is copied first so the shared skin style stays unchanged.
					if (rate == 0) {
						for (int j = 0; j < 3; j++) {
							label = addDataCell(i, "Nổ hũ", Align.center);
							Label.LabelStyle style = new Label.LabelStyle(label.getStyle());
							style.fontColor = new Color(0xCAC000FF);
							label.setStyle(style);
						}
					}
					else {
						// Winnings are the rate times the bet: a rate of 25.0 gives 2500, 25000
						// and 250000.
						addDataCell(i, StringUtil.formatMoney((long) (p.rate * 100)), Align.center);
						addDataCell(i, StringUtil.formatMoney((long) (p.rate * 1000)), Align.center);
						addDataCell(i, StringUtil.formatMoney((long) (p.rate * 10000)), Align.center);
					}

					contentTable.row();
				}

				contentTable.setWidth(1000);

				label = new VisLabel();
				label.setWrap(true);
				label.setText(helpContent);

				contentTable.row();
				// colspan 5 lets the wrapped help text span all five header columns.
				contentTable.add(label).pad(8).colspan(5).fill();

				tablePanel.add(new ScrollPane(contentTable)).width(1000).height(520);
			}

			protected void addHeaderCell(String headerText) {
				VisLabel label = new VisLabel(headerText.toUpperCase(), "table_row_hdr");
				label.setAlignment(Align.center);
				contentTable.add(label).growX().fill();
			}

			protected VisLabel addDataCell(int r, String text, int align) {
				VisLabel l = new VisLabel(text, getCellLabelStyle(r));
				l.setAlignment(align);
				contentTable.add(l).growX().fill();
				return l;
			}

			public String getCellLabelStyle(int rowNumber) {
				// Rows alternate between the even and odd styles, starting with even at row 0.
				return rowNumber % 2 == 0 ? "table_row_even" : "table_row_odd";
			}
		});
	}

	static class Payout {
		public String bandDescription;
		public byte[] sampleCards;
		public float rate;
	}
}

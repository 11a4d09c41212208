/*
 * Builds the panel for recharging stars with a card's PIN and serial. The constructor asks the
 * server for exchange rates and card type definitions, then fills the type and value select boxes
 * from the reply, preselects the first real type and lays out the form. Each type change asks for
 * a guide image with marked regions, puts it in a cell of the right column, and rebuilds the value
 * list and the PIN and serial validators from the matching definition. Keyboard focus on the PIN
 * or serial field draws a blinking frame linking the field to its region on the image. Submitting
 * runs call(), which checks the form before sending the recharge request with the captcha answer.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.game.ui.TextureCache;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.util.LinkedList;
import java.util.List;

/**
 * The panel is its own Callback: layoutUI hands this to the submit button, so a press runs call().
 */
public class SCStarRechargePanel extends VisTable implements Callback {
	/**
	 * One row of the rate table as read from the recharge-data reply: denomination shows under the
	 * DENOMINATION header, amount under TOTAL_STAR, and amount also keys the promotion lookup.
	 */
	static class ExchangeRate {
		public int amount;
		public int denomination;
	}

	/**
	 * Per-type rules from the reply: the code is matched against the type select box's item values
	 * and sent with requests, the length bounds feed the validators in changeCardType, and
	 * cardValues fills the value select box.
	 */
	static class CardTypeDefinition {
		public String cardTypeCode;
		public String cardTypeName;
		public byte minPinLength;
		public byte maxPinLength;
		public byte minSerialLength;
		public byte maxSerialLength;
		public boolean serialRequired;
		public long[] cardValues;
	}

	/**
	 * Image address plus regions on it, each parsed from a four-number string;
	 * showCardTypeIndicator uses pinRect and seriRect, measured down from the image's top edge.
	 */
	static class CardTypeGuide {
		public String imageUrl;
		public Rectangle dnmRect;
		public Rectangle pinRect;
		public Rectangle seriRect;

		/**
		 * Uses the first four entries of StringUtil.toStringVector as x, y, width and height;
		 * fewer than four entries or a non-integer entry throws out of the constructor and so out
		 * of the guide reply handler.
		 */
		private Rectangle parseRect(String s) {
			List<String> vec = StringUtil.toStringVector(s);
			Rectangle r = new Rectangle(Integer.valueOf(vec.get(0)),
					Integer.valueOf(vec.get(1)), Integer.valueOf(vec.get(2)),
					Integer.valueOf(vec.get(3)));
			return r;
		}

		public CardTypeGuide(String imageUrl, String dnmRect, String pinRect,
				String seriRect) {
			this.imageUrl = imageUrl;
			this.dnmRect = parseRect(dnmRect);
			this.pinRect = parseRect(pinRect);
			this.seriRect = parseRect(seriRect);
		}
	}

	class ExchangeRateDialog extends AppDialog {
		private final List<ExchangeRate> exchangeRates;

		public ExchangeRateDialog(List<ExchangeRate> exchangeRates) {
			super(getString("EXCHANGE_RATE_CONTAINER_TITLE"), true);
			this.exchangeRates = exchangeRates;
			this.setBackground(App.getDrawable("dialog_titled"));
		}

		@Override
		protected void createUI(Table root) {
			root.pad(0);
			getButtonsTable().pad(0);

			Table table = new Table();

			addHeaderCell(table, "DENOMINATION");
			addHeaderCell(table, "DISCOUNT");
			addHeaderCell(table, "TOTAL_STAR");
			// Counts data rows from 0, leaving out the header row, so addDataCell can alternate
			// row styles.
			int i = 0;
			for (ExchangeRate exchangeRate : exchangeRates) {
				// The discount comes from the player's promotion data for this rate's star amount,
				// not from the reply.
				short discount = App.getCPlayer().getPromotionRate("sc",
						exchangeRate.amount);
				table.row();
				addDataCell(table, i, StringUtil
						.formatMoney(exchangeRate.denomination));
				addDataCell(table, i,
						StringUtil.format(discount, "0") + "%");
				addDataCell(table, i,
						StringUtil.formatMoney(exchangeRate.amount));
				i++;
			}
			root.add(table).width(796);
		}

		protected Cell addHeaderCell(Table table, String key) {
			VisLabel label = new VisLabel(getString(key).toUpperCase(),
					"table_row_hdr");
			label.setAlignment(Align.center);
			return table.add(label).growX().fill();
		}

		/**
		 * Row 0 gets table_row_even, row 1 table_row_odd, row 2 even again, giving striped rows.
		 */
		protected Cell addDataCell(Table table, int rowIndex, String value) {
			String style = rowIndex % 2 == 0 ? "table_row_even"
					: "table_row_odd";
			VisLabel label = new VisLabel(value, style);
			label.setAlignment(Align.center);
			return table.add(label).growX().fill();
		}

	}

	/**
	 * Cell in the right column that holds the guide image; null until layoutUI creates it, which
	 * setCardTypeGuide checks before clearing it.
	 */
	private Cell cardTypeCell;
	private CardTypeGuide cardTypeGuide;

	/**
	 * Blinking overlay added straight to the panel; showCardTypeIndicator removes the previous one
	 * before adding a new one.
	 */
	private Actor cardTypeGuideIndicator;

	/**
	 * Definition matching the selected type, set by changeCardType; call() sends nothing while it
	 * is null and sends its code.
	 */
	private CardTypeDefinition ctd;

	private VisValidatableTextField cardPinInput = new VisValidatableTextField(
			"");

	private VisValidatableTextField cardSerialInput = new VisValidatableTextField(
			"");

	private FormValidator validator = new FormValidator(null);

	private VisSelectBox<SelectBoxItem> cardTypeInput = new VisSelectBox<SelectBoxItem>();

	private VisSelectBox<SelectBoxItem> cardValueInput = new VisSelectBox<SelectBoxItem>();

	/**
	 * Filled from the recharge-data reply in wire order, which is also the type select box's order
	 * after its placeholder.
	 */
	private List<CardTypeDefinition> cardTypeDefinitions = new LinkedList<CardTypeDefinition>();

	private CaptchaTable captchaTable;

	public SCStarRechargePanel() throws Exception {
		captchaTable = new CaptchaTable(validator, 160, 60, 60);
		App.getCPlayer().updatePromotion();

		// All widget setup happens in the reply below, so the panel has no children until that
		// reply arrives.
		OutboundMessage om = new OutboundMessage("GET_SC_RECHARGE_DATA");
		om.writeAscii(App.instance.getProvider());
		App.send(om, new ResponseProcessor() {
			@Override
			public void process(InboundMessage msg) throws Exception {
				List<ExchangeRate> exchangeRates = new LinkedList<ExchangeRate>();
				// Reply layout: a count byte, then an int denomination and int amount per rate;
				// then a count byte of card types, each an ascii code, a string name, four length
				// bytes, a serial flag byte (1 means true), a value count byte and that many
				// longs. Counts are signed bytes, so one read as negative skips its loop.
				byte count = msg.readByte();
				for (int i = 0; i < count; ++i) {
					ExchangeRate exchangeRate = new ExchangeRate();
					exchangeRate.denomination = msg.readInt();
					exchangeRate.amount = msg.readInt();
					exchangeRates.add(exchangeRate);
				}
				count = msg.readByte();
				for (int i = 0; i < count; ++i) {
					CardTypeDefinition ctd = new CardTypeDefinition();
					ctd.cardTypeCode = msg.readAscii();
					ctd.cardTypeName = msg.readString();
					ctd.minPinLength = msg.readByte();
					ctd.maxPinLength = msg.readByte();
					ctd.minSerialLength = msg.readByte();
					ctd.maxSerialLength = msg.readByte();
					ctd.serialRequired = msg.readByte() == 1;
					byte valueCount = msg.readByte();
					ctd.cardValues = new long[valueCount];
					for (int j = 0; j < valueCount; ++j) {
						ctd.cardValues[j] = msg.readLong();
					}
					cardTypeDefinitions.add(ctd);
				}

				cardTypeInput.setItems(getCardItems(getString("CARD_TYPES")));
				cardValueInput.setItems(getCardValues(getString("CARD_VALUES")));

				// Index 0 is the caption placeholder from getCardItems, so index 1 is the first
				// card type; with no definitions the placeholder stays selected.
				if (cardTypeDefinitions.size() > 0) {
					cardTypeInput.setSelectedIndex(1);
				}

				cardTypeInput.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						try {
							changeCardType();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Called directly to set up the guide, value list and validators for the
				// preselected type.
				changeCardType();

				// Layout comes last, so cardTypeCell is still null during the changeCardType call
				// above.
				layoutUI(exchangeRates);
			}
		}, true, true);

		// Any focus change removes the current indicator; gaining focus on the PIN or serial field
		// draws a new one over that field's region, but only once a guide reply has arrived.
		addListener(new FocusListener() {
			@Override
			public void keyboardFocusChanged(FocusEvent event, Actor actor,
					boolean focused) {
				if (cardTypeGuideIndicator != null) {
					cardTypeGuideIndicator.remove();
				}
				if (focused) {
					if (cardTypeGuide != null) {
						if (actor == cardPinInput) {
							showCardTypeIndicator(actor, cardTypeGuide.pinRect);
						} else if (actor == cardSerialInput) {
							showCardTypeIndicator(actor, cardTypeGuide.seriRect);
						}
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the whole panel: a 480-wide left column with the inputs and buttons, and a right
	 * column with a blinking note and an empty 380-square cell for the guide image. clearChildren
	 * comes first so a repeated call replaces the old widgets instead of adding a second set.
	 */
	public void layoutUI(final List<ExchangeRate> exchangeRates) {
		clearChildren();

		defaults().space(24f);

		Table table = new VisTable();
		table.defaults().space(12);

		addInputControl(table, "CARD_TYPE", cardTypeInput).row();
		addInputControl(table, "CARD_VALUES", cardValueInput).row();
		addInputControl(table, "CARD_PIN", cardPinInput).row();
		addInputControl(table, "CARD_SERIAL", cardSerialInput).row();
		addInputControl(table, "CAPTCHA", captchaTable).row();

		Table buttonTable = new VisTable().pad(12);
		buttonTable.defaults().space(12);
		// The rate list is captured here, so the dialog shows the rates from the reply that
		// triggered this layout.
		Callback exchangeRateContainerCallback = new Callback() {
			@Override
			public void call() {
				App.showDialog(new ExchangeRateDialog(exchangeRates));
			}
		};
		buttonTable.add(
				App.createTextButton(getString("EXCHANGE_RATE_CONTAINER"),
						"btn_blue", exchangeRateContainerCallback)).size(180,
				60);
		buttonTable.add(
				App.createTextButton(getString("SUBMIT"), "btn_blue", this))
				.size(180, 60);
		table.add(buttonTable);

		add(table).width(480).top();

		Table contentTable = new Table();
		contentTable.defaults().space(12f);

		add(contentTable).top();

		Label.LabelStyle ls = new Label.LabelStyle();
		ls.fontColor = new Color(Color.RED);
		ls.font = VisUI.getSkin().getFont("b-small");
		VisLabel note = new VisLabel(getString("NOTE"), ls);
		// A 0.9-second cycle: fade out over 0.2 s, back in over 0.2 s, hold for 0.5 s.
		note.addAction(Actions.forever(Actions.sequence(Actions.alpha(0, .2f),
				Actions.alpha(1f, .2f), Actions.delay(.5f))));
		note.setWrap(true);
		contentTable.add(note).width(420).row();
		// Stays empty until setCardTypeGuide's texture callback fills it; the indicator reads its
		// actor to place the region frame.
		cardTypeCell = contentTable.add().size(380);
	}

	/**
	 * The first item carries the caption with an empty value, which changeCardType and call treat
	 * as no type chosen.
	 */
	public Array<SelectBoxItem> getCardItems(String caption) {
		Array<SelectBoxItem> cards = new Array<SelectBoxItem>();

		cards.add(new SelectBoxItem(caption, ""));

		for (CardTypeDefinition ctd : cardTypeDefinitions) {
			String cardCode = ctd.cardTypeCode;
			cards.add(new SelectBoxItem(ctd.cardTypeName.toUpperCase(),
					cardCode));
		}

		return cards;
	}

	/**
	 * Lists the values of the definition whose code equals the selected type's value, after a 0L
	 * placeholder that validateCardValueInput rejects. A type selection must exist, since
	 * getSelected() is dereferenced.
	 */
	public Array<SelectBoxItem> getCardValues(String caption) {
		Array<SelectBoxItem> values = new Array<SelectBoxItem>();

		values.add(new SelectBoxItem(caption, (long) 0));

		for (CardTypeDefinition ctd : cardTypeDefinitions) {
			if (ctd.cardTypeCode.equals(cardTypeInput.getSelected().getValue()
					.toString())) {
				for (long cardValue : ctd.cardValues) {
					values.add(new SelectBoxItem(StringUtil
							.formatMoney(cardValue), cardValue));
				}
			}
		}

		return values;
	}

	/**
	 * Text fields show the caption as their empty-field hint; select boxes and the captcha get no
	 * caption here. Each row is 60 high and fills the column width.
	 */
	private Cell addInputControl(Table table, String name, Actor actor) {
		String caption = getString(name);
		if (actor instanceof VisTextField) {
			((VisTextField) actor).setMessageText(caption);
		}

		return table.add(actor).height(60).growX();
	}

	/**
	 * Keys are looked up under the RECHARGE_BY_SC. prefix, so "NOTE" reads RECHARGE_BY_SC.NOTE.
	 */
	private String getString(String id) {
		return App.getString("RECHARGE_BY_SC." + id);
	}

	/**
	 * Clears the old image and indicator first, so passing null only empties the guide area.
	 * Otherwise the image is fetched at 380 by 380 to match the cell and placed when the texture
	 * callback fires.
	 */
	private void setCardTypeGuide(CardTypeGuide cardTypeGuide) {
		this.cardTypeGuide = cardTypeGuide;

		if (cardTypeCell != null) {
			cardTypeCell.setActor(null);
		}
		if (cardTypeGuideIndicator != null) {
			cardTypeGuideIndicator.remove();
		}

		if (this.cardTypeGuide == null) {
			return;
		}

		App.instance.tc.getExternal(this.cardTypeGuide.imageUrl,
				new TextureCache.TextureCallback() {
					@Override
					public void done(TextureRegion region) {
						cardTypeCell.setActor(new VisImage(region));
					}
				}, 380, 380, false);
	}

	private void showCardTypeIndicator(final Actor target, final Rectangle rect) {
		if (cardTypeGuideIndicator != null) {
			cardTypeGuideIndicator.remove();
		}

		// Both origins are converted to panel coordinates on every frame, so the frame follows any
		// relayout; nothing is drawn until the guide image is in its cell.
		cardTypeGuideIndicator = new Actor() {
			@Override
			public void draw(Batch batch, float parentAlpha) {
				super.draw(batch, parentAlpha);

				Actor image = cardTypeCell.getActor();
				if (image == null) {
					return;
				}

				Vector2 buttonPos = new Vector2(0, 0);
				Vector2 imagePos = new Vector2(0, 0);

				buttonPos = target.localToAscendantCoordinates(
						SCStarRechargePanel.this, buttonPos);
				imagePos = image.localToAscendantCoordinates(
						SCStarRechargePanel.this, imagePos);

				ShapeRenderer shapeRenderer = App.beginShape(batch,
						ShapeRenderer.ShapeType.Line);
				Gdx.gl.glLineWidth(3);

				// getColor() carries the alpha that the forever action below animates, which makes
				// the frame blink.
				shapeRenderer.setColor(getColor());
				// Frames the focused field with a 4-pixel margin on every side.
				shapeRenderer.rect(buttonPos.x - 4, buttonPos.y - 4,
						target.getWidth() + 8, target.getHeight() + 8);

				// guide rectangles are given top-down, the stage is bottom-up
				float y = image.getHeight() - rect.y + imagePos.y - rect.height;
				shapeRenderer.rect(imagePos.x + rect.x - 4, y - 4,
						rect.width + 8, rect.height + 8);

				// Runs from the middle of the region's left edge, less the margin, to the middle
				// of the field's right edge, plus the margin.
				shapeRenderer.line(imagePos.x + rect.x - 4, y + rect.height / 2,
						buttonPos.x + target.getWidth() + 4, buttonPos.y
								+ (target.getHeight() / 2));
				shapeRenderer.end();
				App.endShape(batch);
			}
		};
		cardTypeGuideIndicator.setColor(new Color(Color.RED));
		cardTypeGuideIndicator.addAction((Actions.forever(Actions.sequence(
				Actions.alpha(0, .25f), Actions.alpha(1, .25f),
				Actions.delay(.5f)))));

		// Added last, so it draws above the panel's other children.
		addActor(cardTypeGuideIndicator);
	}

	/**
	 * Returning for no selection or the placeholder code leaves ctd, the value list and the
	 * validators as they were.
	 */
	private void changeCardType() throws Exception {
		setCardTypeGuide(null);

		if (cardTypeInput.getSelected() == null) {
			return;
		}

		final String cardTypeCode = (String) cardTypeInput.getSelected()
				.getValue();

		if (cardTypeCode == null || cardTypeCode.isEmpty()) {
			return;
		}

		OutboundMessage om = new OutboundMessage("GET_SC_CARD_TYPE_GUIDE");
		om.writeAscii(cardTypeCode);

		// The guide is set only from a successful reply; on failure nothing is read and the guide
		// stays cleared.
		App.send(om, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage msg, boolean success)
					throws Exception {
				if (!success) {
					return success;
				}

				String imageUrl = msg.readAscii();
				String dnmRect = msg.readAscii();
				String pinRect = msg.readAscii();
				String seriRect = msg.readAscii();

				setCardTypeGuide(new CardTypeGuide(imageUrl, dnmRect, pinRect,
						seriRect));

				return success;
			}
		}, true, true);

		// The value list and validators are rebuilt right away, without waiting for the guide
		// reply.
		cardValueInput.setItems(getCardValues(getString("CARD_VALUES")));

		String cardType = cardTypeInput.getSelected().getValue().toString();
		// Clearing first keeps the previous type's length limits from staying on the fields.
		cardPinInput.getValidators().clear();
		cardSerialInput.getValidators().clear();
		// Only the first definition with the selected code is used.
		for (CardTypeDefinition ctd : cardTypeDefinitions) {
			if (ctd.cardTypeCode.equals(cardType)) {
				this.ctd = ctd;
				validator.notEmpty(cardPinInput, App.getString("REQUIRED"));
				validator.notEmpty(cardSerialInput, App.getString("REQUIRED"));
				// LENGTH_VIOLATED has <%p0> and <%p1> slots for the bounds; for PIN lengths 12 to
				// 15 they become 12 and 15.
				String s = StringUtil.replaceAll(App.getString("LENGTH_VIOLATED"), "<%p0>", String.valueOf(ctd.minPinLength));
				s = StringUtil.replaceAll(s, "<%p1>", String.valueOf(ctd.maxPinLength));
				validator.length(cardPinInput, ctd.minPinLength,
						ctd.maxPinLength, s);
				s = StringUtil.replaceAll(App.getString("LENGTH_VIOLATED"), "<%p0>", String.valueOf(ctd.minSerialLength));
				s = StringUtil.replaceAll(s, "<%p1>", String.valueOf(ctd.maxSerialLength));
				validator.length(cardSerialInput, ctd.minSerialLength,
						ctd.maxSerialLength, s);
				break;
			}
		}
	}

	/**
	 * Checks run in order: form validators, a matched definition, a non-placeholder value, then a
	 * non-empty type; any failure returns without sending.
	 */
	@Override
	public void call() throws Exception {
		validator.validate();

		if (validator.isFormInvalid()) {
			return;
		}

		if (ctd == null) {
			return;
		}

		if (!validateCardValueInput()) {
			return;
		}

		final String cardTypeCode = (String) cardTypeInput.getSelected()
				.getValue();

		if (cardTypeCode == null || cardTypeCode.isEmpty()) {
			return;
		}

		// Field order: type code, PIN, serial, captcha answer, captcha client id, card value; the
		// value items from getCardValues all hold boxed longs, which the cast below relies on.
		OutboundMessage om = new OutboundMessage("RECHARGE_BY_SC");
		om.writeAscii(ctd.cardTypeCode);
		om.writeAscii(cardPinInput.getText());
		om.writeAscii(cardSerialInput.getText());
		om.writeAscii(captchaTable.getText());
		om.writeLong(captchaTable.getClientId());
		om.writeLong((Long) cardValueInput.getSelected().getValue());
		App.send(om, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage msg, boolean success)
					throws Exception {
				// A new captcha is requested on every reply, success or failure.
				captchaTable.updateCaptcha();
				if (success) {
					cardPinInput.setText("");
					cardSerialInput.setText("");
					cardValueInput.setSelectedIndex(0);

					// A reply value of 0 or less picks WAITING_FOR_PROGRESSING, anything above
					// picks SUCCESS; in either text $VALUE$ becomes the formatted value.
					long value = msg.readLong();
					App.alert(StringUtil.replaceAll(value <= 0 ? getString("WAITING_FOR_PROGRESSING") : getString("SUCCESS"), "$VALUE$", StringUtil.formatMoney(value)), 0);
				}
				return success;
			}
		}, true, true);
	}

	private boolean validateCardValueInput() {
		// The placeholder's 0L prints as "0", which is what this rejects.
		if (String.valueOf(cardValueInput.getSelected().getValue()).trim().equals("0")) {
			App.alert(getString("CARD_VALUE_REQUIRED"), 0);
			return false;
		}

		return true;
	}
}

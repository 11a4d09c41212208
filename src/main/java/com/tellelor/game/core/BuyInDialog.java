/*
 * Asks the player for a buy-in amount on a slider and whether to buy in automatically, then
 * returns both through a Result. The slider holds the amount: the repeating plus and minus buttons
 * step it, touches move it, and valueChanged redraws the label from it each time. The last amount
 * and the auto flag are kept in the "buyin" preferences. They are read into the widgets when the
 * dialog is built and written back when OK is pressed, before the callback runs.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.kotcrab.vis.ui.widget.VisTable;

public class BuyInDialog extends AppDialog {

	private final ArgCallback<Result> callback;
	private VisLabel amountLabel;
	private VisCheckBox autoCheckBox;
	private VisSlider amountSlider;
	private Table profilePanel;
	private Table zonePanel;
	private Table sliderTable;

	private byte currency;

	/**
	 * What OK hands back: the slider amount and whether auto buy-in was ticked.
	 */
	public static class Result {
		public long amount;
		public boolean auto;

		public Result(long amount, boolean auto) {
			this.amount = amount;
			this.auto = auto;
		}
	}

	/**
	 * title labels the bet-zone panel; the dialog's own title is the localised BUY_IN string,
	 * upper-cased.
	 */
	public BuyInDialog(String title, byte currency, int step, long minimum, long maximum, ArgCallback<Result> callback) {
		super(App.getString("BUY_IN").toUpperCase(), true, true, true);

		getContentTable().pad(20).padTop(0).defaults().space(12);
		getButtonsTable().pad(20).padTop(0).defaults().space(20);

		this.callback = callback;
		this.currency = currency;

		VisImageButton plusButton = App.createCirclePurpleButton("ic_plus", 0xB8B4D0FF, null);
		VisImageButton minusButton = App.createCirclePurpleButton("ic_minus", 0xB8B4D0FF, null);

		applyRepeatButton(plusButton, new Runnable() {
			@Override
			public void run() {
				BuyInDialog.this.increase(1);
			}
		});

		applyRepeatButton(minusButton, new Runnable() {
			@Override
			public void run() {
				BuyInDialog.this.increase(-1);
			}
		});

		amountSlider = new VisSlider(minimum, maximum, step, false);
		// Each touch, drag and release refreshes the label; the slider moves itself, so only the
		// text needs updating. touchDown returns true so the drag and release events follow.
		amountSlider.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				valueChanged();
				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y,
					int pointer) {
				valueChanged();
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer,
					int button) {
				valueChanged();
			}
		});

		autoCheckBox = new VisCheckBox(App.getString("BUY_IN.AUTO_BUY_IN"));
		amountLabel = new VisLabel("", "m-b-small");
		amountLabel.setAlignment(Align.center);

		sliderTable = new VisTable();
		Table _sliderTable = sliderTable;
		_sliderTable.defaults().space(5);
		_sliderTable.add(minusButton);
		_sliderTable.add(amountSlider).growX();
		_sliderTable.add(plusButton);

		CPlayer cPlayer = App.getCPlayer();

		Button avatarButton = UIHelper.createAvatarButton(cPlayer.getId(), cPlayer.getAvatar(), "player97border", 6);
		avatarButton.setSize(110, 110);
		avatarButton.setPosition(0, 0, Align.left);

		VisLabel playerNameLabel = new VisLabel(cPlayer.getFullName(), "b-small", new Color(0xEACB3FFF));
		playerNameLabel.setName("cplayerFullName");

		// The balance shown follows the currency: chips for CURRENCY_CHIP, stars for any other
		// value.
		long amount = currency == App.CURRENCY_CHIP ? cPlayer.getChipBalance() : cPlayer.getStarBalance();
		// The style name is built from the currency, giving bet-amt-chip or bet-amt-star.
		VisLabel playerStarLabel = new VisLabel(StringUtil.formatMoney(amount), "bet-amt-" + (currency == App.CURRENCY_CHIP ? "chip" : "star"));
		playerStarLabel.setName(currency == App.CURRENCY_CHIP ? "cplayerChipBalance" : "cplayerStarBalance");
		playerStarLabel.setAlignment(Align.center);
		playerStarLabel.setSize(156, 41);

		// The icon shows the step size, the same amount the zone panel shows as its bet amount.
		String amountString = StringUtil.formatMoney((long) amountSlider.getStepSize());
		VisLabel amountIconLabel = new VisLabel(amountString, "table-icon-buy-in");
		amountIconLabel.setAlignment(Align.center);

		Table t = new Table();
		Table _t = t;
		_t.defaults().pad(4);
		_t.add(playerNameLabel).fill().row();
		_t.add(playerStarLabel).size(156, 41);

		profilePanel = new VisTable();
		profilePanel.defaults().space(8);
		profilePanel.add(avatarButton).padLeft(8);
		profilePanel.add(t);
		profilePanel.add().width(48);
		profilePanel.add(amountIconLabel).size(219, 145);

		VisLabel betSlotTitle = new VisLabel(title.toUpperCase(), "b-x-large", new Color(0xFEDE55FF));
		VisLabel betSlotAmount = new VisLabel(StringUtil.formatMoney(step), "bet-amt-" + (currency == App.CURRENCY_CHIP ? "chip" : "star"));
		betSlotAmount.setAlignment(Align.center);

		zonePanel = new VisTable();
		zonePanel.background("textfield").padTop(20).defaults().space(20);
		zonePanel.add(betSlotTitle).row();
		zonePanel.add(new VisLabel(App.getString("BUY_IN.BET_AMT"), "b-medium", new Color(0xCAC2E6FF))).row();
		zonePanel.add(betSlotAmount).size(156, 41);

		// Restores the last choices. The first time, auto defaults to on and the amount to the
		// maximum. The slider limits a stored amount to its current range and step.
		Preferences prefs = getPreferences();
		autoCheckBox.setChecked(prefs.getBoolean("auto", true));
		amountSlider.setValue(prefs.getLong("amount", (long) maximum));

		// Fills the label, which is empty until now.
		valueChanged();
	}

	@Override
	protected void createUI(Table table) {
		// The zone panel sits on the left at a fixed 224 width, with the profile, slider and
		// amount panel to its right.
		table.add(zonePanel).width(224).fillY();

		Table t = new VisTable();
		Table _t = t;
		_t.background("textfield").pad(16).defaults().space(10);
		_t.add(profilePanel).growX().row();
		_t.add(sliderTable).growX().row();
		_t.add(amountLabel).growX();

		table.add(t);

		// The auto checkbox shares the button row, to the left of OK; the negative left padding
		// pulls it past the row's padding.
		getButtonsTable().add(autoCheckBox).growX().padLeft(-60).padRight(50).left();

		addButton("OK", 4, new Callback() {
			@Override
			public void call() throws Exception {
				// Saving before the callback keeps the stored choice even if the callback throws.
				Preferences prefs = getPreferences();
				prefs.putLong("amount", (long) amountSlider.getValue());
				prefs.putBoolean("auto", autoCheckBox.isChecked());
				prefs.flush();

				if (callback != null) {
					callback.call(new Result((long) amountSlider.getValue(), autoCheckBox.isChecked()));
				}
			}
		});
	}

	/**
	 * Same repeat behaviour as in BetDialog. A press fires action at once, then repeats with waits
	 * starting at 0.3 s and shrinking 0.05 s per repeat down to a 0.002 s floor. touchUp, or a new
	 * press, ends the chain by changing touchTime.
	 */
	public void applyRepeatButton(final Button button, final Runnable action) {
		button.addListener(new InputListener() {
			private long touchTime;
			private int actionRepeatTime;
			private float repeatAcceleration = 0.05f;

			private void fireAction(final long thisTouchTime) {
				action.run();

				// the longer the button is held, the shorter the repeat interval
				float interval = 0.3f - actionRepeatTime * repeatAcceleration;
				if (interval < 0.002f) {
					interval = 0.002f;
				}

				button.addAction(Actions.sequence(Actions.delay(interval),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								// Only the chain started by the current press continues.
								if (thisTouchTime == touchTime) {
									fireAction(thisTouchTime);
								}
							}
						})));

				if (actionRepeatTime < 300) {
					actionRepeatTime++;
				}
			}

			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				touchTime = System.currentTimeMillis();
				actionRepeatTime = 0;
				fireAction(touchTime);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer,
					int button) {
				touchTime = 0;
			}
		});
	}

	/**
	 * Moves one step in direction dir from the nearest multiple of step. With step 1000, 2400
	 * rounds to index 2 and becomes 3000 going up or 1000 going down. The slider then keeps the
	 * result within its range.
	 */
	public void increase(int dir) {
		float old = amountSlider.getValue();
		float step = amountSlider.getStepSize();
		float newValue = (long) ((Math.round(old / step) + dir) * step);
		amountSlider.setValue(newValue);
		valueChanged();
	}

	public void valueChanged() {
		String bet = currency == App.CURRENCY_CHIP ? "CHIP" : "STAR";
		// Puts the localised currency name into the template in place of $currency$.
		String s = StringUtil.replaceAll(App.getString("BUY_IN.BET_AMT_LABEL"), "$currency$", App.getString(bet));
		// The bracket tags colour the amount when the font has markup enabled.
		amountLabel.setText(s + " [#EACB3Dff]" + StringUtil.formatMoney((long) amountSlider.getValue()) + "[] ");
	}

	public static BuyInDialog prompt(String title, byte currency, int step, long minimum, long maximum,
			ArgCallback<Result> callback) {
		BuyInDialog dialog = new BuyInDialog(title, currency, step, minimum, maximum, callback);
		App.showDialog(dialog);
		return dialog;
	}

	private Preferences getPreferences() {
		// All buy-in choices share one preferences file, whatever the currency.
		return Gdx.app.getPreferences("buyin");
	}

}

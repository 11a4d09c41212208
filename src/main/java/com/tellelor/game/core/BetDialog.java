/*
 * Lets the player choose a bet amount between a minimum and a maximum, then hands it to an
 * ArgCallback. The value field holds the amount: the plus and minus buttons, the preset buttons
 * and setValue all change it and then call update, which pushes it to the label and the slider.
 * Dragging the slider writes the slider's position back into value. OK reports the current value
 * and CANCEL reports null, so callers tell the two apart by null.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.kotcrab.vis.ui.widget.VisTable;

public class BetDialog extends AppDialog {

	private final ArgCallback<Long> callback;
	private VisLabel amountLabel;
	private VisSlider amountSlider;
	private Button plusButton;
	private Button minusButton;
	private Button gaugeButton;
	private long value, minimum, maximum;
	private int step;
	private String unit;

	/**
	 * step must be nonzero because increase and decrease divide by it. The initial value is shown
	 * as given and is only clamped once it passes through setValue.
	 */
	public BetDialog(String title, String unit, long value, long minimum, long maximum, int step, ArgCallback<Long> callback) {
		super(title, "default");

		amountLabel = new VisLabel("", "xx-large", new Color(Color.YELLOW));

		this.unit = unit;

		Label titleLabel = getTitleLabel();
		titleLabel.setAlignment(Align.center);
		// The title is always shown upper-cased, however it was passed in.
		titleLabel.setText(titleLabel.getText().toString().toUpperCase());
		getTitleTable().padTop(7).padRight(24).padLeft(24);

		final Table contentTable = getContentTable();
		contentTable.pad(24);
		contentTable.defaults().space(12);

		Table buttonsTable = getButtonsTable();
		buttonsTable.pad(24).padTop(0);
		buttonsTable.defaults().space(24);

		this.value = value;
		this.minimum = minimum;
		this.maximum = maximum;
		this.step = step;
		this.callback = callback;

		plusButton = App.createHeaderButton("ic_plus", null);
		minusButton = App.createHeaderButton("ic_minus", null);

		// Holding either button repeats increase or decrease at a rising rate; see
		// applyRepeatButton.
		applyRepeatButton(plusButton, new Runnable() {
			@Override
			public void run() {
				increase();
			}
		});

		applyRepeatButton(minusButton, new Runnable() {
			@Override
			public void run() {
				decrease();
			}
		});

		amountSlider = new VisSlider(minimum, maximum, step, false);
		// Slider gestures copy the slider position into value and the label. This listener's own
		// update runs from slider to value, the opposite of BetDialog.update, which runs from
		// value to slider.
		amountSlider.addListener(new InputListener() {
			public void update() {
				BetDialog.this.value = (long) amountSlider.getValue();
				amountLabel.setText(StringUtil.formatMoney(BetDialog.this.value) + " " + BetDialog.this.unit);
			}

			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				update();
				// Returning true claims the touch, so touchDragged and touchUp reach this
				// listener.
				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y,
					int pointer) {
				update();
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer,
					int button) {
				update();
			}
		});

		// Shows the initial value and moves the slider to it.
		update();
	}

	@Override
	protected void createUI(Table table) {
		// Three-column grid: the amount spans the top row, the minus button, a 480-wide slider and
		// the plus button share the second row, and the presets span the third.
		table.add(amountLabel).colspan(3).row();
		table.add(minusButton);
		table.add(amountSlider).width(480);
		table.add(plusButton).row();

		VisTable fixedButtonsTable = new VisTable();
		fixedButtonsTable.defaults().space(12);
		table.add(fixedButtonsTable).colspan(3).padBottom(15).padTop(15);

		// Presets are 1, 5, 10 and 20 steps, half the maximum, and the maximum. For example, step
		// 100, minimum 100 and maximum 1500 give 100, 500, 1000, 750 and 1500; 2000 is dropped.
		addFixedButton(fixedButtonsTable, 0, step, StringUtil.formatMoney(step));
		addFixedButton(fixedButtonsTable, 1, step * 5, StringUtil.formatMoney(step * 5));
		addFixedButton(fixedButtonsTable, 2, step * 10, StringUtil.formatMoney(step * 10));
		addFixedButton(fixedButtonsTable, 3, step * 20, StringUtil.formatMoney(step * 20));
		// maximum / 2 is integer division, so a maximum of 1501 gives 750.
		addFixedButton(fixedButtonsTable, 4, Math.round(maximum / 2), StringUtil.formatMoney(Math.round(maximum / 2)));
		addFixedButton(fixedButtonsTable, 5, maximum, StringUtil.formatMoney(maximum));

		addButton("OK", 1, new Callback() {
			@Override
			public void call() throws Exception {
				if (callback != null) {
					// value is read when OK is pressed, so it carries every change made since the
					// dialog opened.
					callback.call(value);
				}
			}
		});

		addButton("CANCEL", 0, new Callback() {
			@Override
			public void call() throws Exception {
				if (callback != null) {
					// null signals a cancel.
					callback.call(null);
				}
			}
		});
	}

	/**
	 * Values outside [minimum, maximum] are skipped, so a preset cannot jump past the range. A
	 * pressed preset goes through setValue like any other change.
	 */
	private void addFixedButton(Table fixedButtonsTable, int index, final long value,
			String title) {
		if (value > maximum || value < minimum) {
			return;
		}

		fixedButtonsTable.add(App.createTextButton(title, "btn_purple_sm", new Callback() {
			@Override
			public void call() {
				setValue(value);
			}
		})).width(100);
	}

	/**
	 * Fires action once on press, then again while the button is held. Each press stamps
	 * touchTime, and every scheduled repeat carries its own stamp, firing only while the stamp
	 * still matches. The wait is 0.3 s minus 0.05 s per repeat so far: 0.3, 0.25, and so on down
	 * to 0.05. From the sixth repeat on, the 0 s result is raised to the 0.002 s floor.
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
								if (thisTouchTime == touchTime) {
									fireAction(thisTouchTime);
								}
							}
						})));

				// Caps the counter at 300 so it stays bounded; the floor already applies from 6
				// upward.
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
				// Returning true keeps touchUp coming to this listener.
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer,
					int button) {
				// Zeroing the stamp makes every pending repeat stale, which ends the chain.
				touchTime = 0;
			}
		});
	}

	public void increase() {
		// Snaps up to the next multiple of step: with step 100, 250 becomes 300 and 300 becomes
		// 400. setValue then clamps the result to the range.
		setValue((value / step + 1) * step);
	}

	public void decrease() {
		// Snaps down through integer division: with step 100, 300 becomes 200, and 250 becomes 100
		// because 250 / 100 is 2.
		setValue((value / step - 1) * step);
	}

	public void setValue(long value) {
		// The equality check runs before clamping, so an out-of-range request still reaches the
		// clamp below.
		if (this.value == value) {
			return;
		}

		this.value = value;

		if (this.value > maximum) {
			this.value = maximum;
		}

		if (this.value < minimum) {
			this.value = minimum;
		}

		update();
	}

	public void update() {
		amountLabel.setText(StringUtil.formatMoney(value) + " " + unit);
		amountSlider.setValue(value);
	}

	/**
	 * Builds the dialog and shows it through App.showDialog. The chosen amount arrives later
	 * through callback, not as a return value.
	 */
	public static BetDialog prompt(String title, String unit, long value, long minimum, long maximum, int step,
			ArgCallback<Long> callback) {
		BetDialog dialog = new BetDialog(title, unit, value, minimum, maximum, step, callback);
		App.showDialog(dialog);
		return dialog;
	}

}

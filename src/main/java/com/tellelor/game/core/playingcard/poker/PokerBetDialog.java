/*
 * Vertical bet picker built as a Group: a stepped slider, plus and minus buttons that repeat while
 * held, and a confirm button whose label shows the amount. The slider's overridden setValue is the
 * single point where the value field and the button text are updated, so the buttons, dragging and
 * the initial value all go through it. Pressing the confirm button passes the slider's current
 * value, as a long, to the callback.
 */
package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSlider;

public class PokerBetDialog extends Group
{
	/**
	 * Last amount set on the slider, kept in step with it by the overridden setValue. increase and
	 * decrease step from it.
	 */
	private long value;
	private int step;
	private Slider betSlider;

	public PokerBetDialog(long currentValue, long min, long max, int step, final ArgCallback<Long> callback)
	{
		this.value = currentValue;
		this.step = step;
		Button btnIncrease;
		Button btnDecrease;
		Button btnBet;

		btnIncrease = App.createImageButton("ic_plus_orange", "btn_square_yellow", null);
		btnDecrease = App.createImageButton("ic_minus_orange", "btn_square_yellow", null);
		applyRepeatButton(btnIncrease, new Runnable()
		{
			public void run()
			{
				increase();
			}
		});
		applyRepeatButton(btnDecrease, new Runnable()
		{
			public void run()
			{
				decrease();
			}
		});

		btnBet = App.createTextButton("", "btn_blue", new Callback()
		{
			public void call() throws Exception
			{
				if (callback != null)
					callback.call((long) betSlider.getValue());
			}
		});
		btnBet.setSize(172, 60);
		final Label pokerConfirmBet = new VisLabel("", "m-b-medium");
		pokerConfirmBet.setAlignment(Align.center);
		// Button is a Table, so the amount label goes on a new row under the button's empty text.
		btnBet.row();
		btnBet.add(pokerConfirmBet);

		betSlider = new VisSlider(min, max, step, true, "slider_new") {
			@Override
			public boolean setValue(float value) {
				// The base setValue applies the slider's step and range first, and the value field
				// then reads back the adjusted value.
				boolean result = super.setValue(value);
				PokerBetDialog.this.value = (long) getValue();
				String betText = StringUtil.replaceAll(App.getString("POKER.CONFIRM_BET_BUTTON"), "$amount$",
						StringUtil.formatMoney(PokerBetDialog.this.value));
				pokerConfirmBet.setText(betText);
				return result;
			}
		};
		betSlider.setSize(62, 340);

		addActor(btnBet);
		addActor(betSlider);
		addActor(btnDecrease);
		addActor(btnIncrease);

		btnBet.setPosition(0, 0, Align.bottomRight);
		betSlider.setPosition(102, 76, Align.bottom);
		betSlider.getStyle().background.getMinWidth();

		btnIncrease.setSize(43, 42);
		btnDecrease.setSize(43, 42);
		btnIncrease.setPosition(102, betSlider.getHeight() + 76 - 10, Align.top);
		btnDecrease.setPosition(102, 86, Align.bottom);
		// Set last so that the label is filled with the starting amount once every actor exists.
		betSlider.setValue(currentValue);
	}

	/**
	 * While the button is held, the action repeats with a shrinking delay of 0.3s minus 0.05s per
	 * repeat. The waits go 0.3, 0.25, 0.2 and so on, and after six repeats they are held at the
	 * 0.002s floor.
	 */
	public void applyRepeatButton(final Button button, final Runnable action)
	{
		button.addListener(new InputListener()
		{
			private float repeatAcceleration = 0.05f;
			private long touchTime;
			private int actionRepeatTime;

			private void fireAction(final long thisTouchTime)
			{
				action.run();
				float repeatTime = 0.3f - (actionRepeatTime * repeatAcceleration);
				if (repeatTime < 0.002f)
					repeatTime = 0.002f;
				button.addAction(Actions.sequence(Actions.delay(repeatTime), Actions.run(new Runnable()
				{
					public void run()
					{
						// A repeat continues only if the press it belongs to is still the current
						// one. Releasing sets touchTime to 0, and a new press stores a new time,
						// so any older chain stops.
						if (thisTouchTime == touchTime)
							fireAction(thisTouchTime);
					}
				})));
				// The repeat counter stops at 300, by which point the delay is already at its
				// floor.
				if (actionRepeatTime < 300)
					++actionRepeatTime;
			}

			public boolean touchDown(InputEvent event, float x, float y, int pointer, int btn)
			{
				touchTime = System.currentTimeMillis();
				actionRepeatTime = 0;
				fireAction(touchTime);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int btn)
			{
				touchTime = 0;
			}
		});
	}

	public void increase()
	{
		// The value is floored to whole steps and one step is added. For example, value 150 with
		// step 20 gives 150/20 = 7, then 8 * 20 = 160.
		betSlider.setValue((Math.round(value / step) + 1) * step);
	}

	public void decrease()
	{
		betSlider.setValue((Math.round(value / step) - 1) * step);
	}
}

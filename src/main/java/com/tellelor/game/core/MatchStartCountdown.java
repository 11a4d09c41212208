/*
 * Large countdown number before a match starts. Each new second pops the number in and shrinks it
 * away, and every value below the starting count also beeps.
 */
package com.tellelor.game.core;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisLabel;

public class MatchStartCountdown extends AbstractCountdown {
	protected VisLabel label;
	protected long remainSeconds;

	protected long beginSeconds;

	public MatchStartCountdown(long duration) {
		super(duration);
		label = new VisLabel("", "number-xxx-large");
		label.getColor().set(0xFFFF00FF);
		label.setSize(240, 96);
		label.setPosition(0, 0, Align.center);
		label.setAlignment(Align.center);
		addActor(label);
		// The whole-second start value, e.g. 3000 ms gives 3; that first number is shown without a
		// beep.
		beginSeconds = duration / 1000;
	}

	protected void setRemainSeconds(long seconds) {
		remainSeconds = seconds;
		// For a 3-second count, 3 is silent and 2, 1 and 0 each beep.
		if (seconds < beginSeconds) {
			App.playSound("beep");
			label.setText(String.valueOf(seconds));
			// Resets the scale to full, holds 0.3 s, then shrinks to nothing over 0.5 s.
			addAction(sequence(scaleTo(1, 1), delay(.3f), scaleTo(0, 0, .5f)));
		} else {
			label.setText(String.valueOf(seconds));
			addAction(sequence(scaleTo(1, 1), delay(.3f), scaleTo(0, 0, .5f)));
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// Clamped at 0, so once the time is up no further value changes happen and the beeps stop.
		long seconds = Math.max(0, (duration - getPassed()) / 1000);
		if (remainSeconds != seconds) {
			setRemainSeconds(seconds);
		}
	}
}

/*
 * Countdown actor that shows the time left as text over an optional background, formatted with
 * hours, minutes or plain seconds. The label text changes only when the whole-second value
 * changes, and it freezes while the countdown is paused.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class DigitalCountdown extends AbstractCountdown {
	protected VisLabel label;
	protected long remainSeconds;
	private boolean showMinute = true;
	private boolean showHour = false;

	public DigitalCountdown(long duration) {
		super(duration);
		// Default look: a half-transparent border Player.expectedW wide and 40 high, with a green
		// centred label; the local label is handed to init, which stores it in the field.
		VisImage bg = new VisImage(((NinePatchDrawable) App.getDrawable("border")).tint(new Color(0xFFFFFF80)));
		bg.setSize(Player.expectedW, 40);
		VisLabel label = new VisLabel("", "xx-large");
		label.setSize(bg.getWidth(), bg.getHeight());
		label.getColor().set(0x40FF5FFF);
		label.setAlignment(Align.center);
		init(bg, label);
	}

	public DigitalCountdown(long duration, VisImage bg, VisLabel label) {
		super(duration);
		init(bg, label);
	}

	public DigitalCountdown(long duration, VisImage bg, VisLabel label, boolean showMinute) {
		super(duration);
		this.showMinute = showMinute;
		init(bg, label);
	}

	/**
	 * Centres background and label on the actor's origin and shows the full duration at once, e.g.
	 * 90000 ms shows 90 seconds.
	 */
	public void init(VisImage bg, VisLabel label) {
		this.label = label;

		if (bg != null) {
			bg.setPosition(0, 0, Align.center);
			addActor(bg);
		}
		label.setPosition(0, 0, Align.center);
		addActor(label);
		setRemainSeconds(duration / 1000);
	}

	@Override
	public void act(float delta) {
		super.act(delta);

		// While pauseTime is positive the shown value stays as it was.
		if (pauseTime > 0) {
			return;
		}

		// Clamped at 0 so the label never goes negative after the time runs out.
		long seconds = Math.max(0, (duration - getPassed()) / 1000);
		if (remainSeconds != seconds) {
			setRemainSeconds(seconds);
		}
	}

	public long getRemainSeconds() {
		return remainSeconds;
	}

	protected void setRemainSeconds(long seconds) {
		remainSeconds = seconds;
		String text;
		// The hour flag wins over the minute flag; with neither set, raw seconds are shown.
		if (shouldShowHour()) {
			text = StringUtil.formatDurationWithHour(seconds);
		} else if (shouldShowMinute()) {
			text = StringUtil.formatDuration(seconds);
		} else {
			text = String.valueOf(seconds);
		}
		label.setText(text);
	}

	public VisLabel getLabel() {
		return label;
	}

	public boolean shouldShowMinute() {
		return showMinute;
	}

	/**
	 * Changing a format flag takes effect only at the next change of the second.
	 */
	public void setShowMinute(boolean showMinute) {
		this.showMinute = showMinute;
	}

	public boolean shouldShowHour() {
		return showHour;
	}

	public void setShowHour(boolean showHour) {
		this.showHour = showHour;
	}
}

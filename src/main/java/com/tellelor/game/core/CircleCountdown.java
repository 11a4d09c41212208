/*
 * Countdown actor that draws a radial ring shrinking with the time left and removes itself once
 * the time runs out.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.tellelor.game.App;
import com.tellelor.game.drawable.RadialSprite;

public class CircleCountdown extends AbstractCountdown {

	private RadialSprite sprite;

	public CircleCountdown(long duration) {
		super(duration);
		sprite = new RadialSprite(App.getAtlas().findRegion("circle104line"), false);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		long passed = getPassed();
		// Fraction of time left, e.g. duration 10000 with 2500 passed gives 0.75.
		float p = (float) (duration - passed) / duration;
		if (p > 0) {
			sprite.setPercent(p);
		} else {
			onFinished();
		}
	}

	public void onFinished() {
		remove();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The ring is drawn 9 px beyond each edge of the actor.
		sprite.draw(batch, getX() - 9, getY() - 9, getWidth() + 18, getHeight() + 18);
		super.draw(batch, parentAlpha);
	}
}

/*
 * Circle countdown that also shows the whole seconds left as a centred label over a faint full
 * ring drawn behind the shrinking one.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisLabel;

public class CircleDigitalCountdown extends CircleCountdown {
	private int remainSeconds;
	private VisLabel label;
	private Drawable bg;

	public CircleDigitalCountdown(long duration) {
		super(duration);
		bg = new TextureRegionDrawable(App.getAtlas().findRegion("circle104line"))
				.tint(new Color(1, 1, 1, 0.3f));
		label = new VisLabel("", "xx-large");
		label.setAlignment(Align.center);
		label.setSize(0, 0);
		addActor(label);
	}

	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		// The zero-size label is placed at the actor's centre and recentred on every resize.
		label.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// Integer division rounds down, e.g. 3800 ms left shows 3.
		int seconds = (int) ((duration - getPassed()) / 1000);
		// The label text is rebuilt only when the second changes, not every frame.
		if (remainSeconds != seconds) {
			remainSeconds = seconds;
			label.setText(String.valueOf(seconds));
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Drawn before super.draw so it sits under the radial ring.
		bg.draw(batch, getX() - 9, getY() - 9, getWidth() + 18, getHeight() + 18);
		super.draw(batch, parentAlpha);
	}
}

/*
 * Clips a single child actor to the pane. layout stretches the child over the pane at the origin,
 * draw pushes a scissor rectangle built from those bounds, and hit ignores points outside.
 * Preferred size comes from the child while minimum size is zero, so a parent may shrink the pane
 * below the child's size and the rest is cut off.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;

/** A Widget that wraps another Widget and clips it against its own bounds. The child widget is validated
 * in the ClipPane's layout() method. */
public class ClipPane extends WidgetGroup {

	private final Actor widget;
	private Rectangle widgetBounds = new Rectangle();
	private Rectangle scissorsBounds = new Rectangle();

	public ClipPane(Actor widget) {
		this.widget = widget;

		super.addActor(widget);

		// Invalidates, then sizes the pane to the child's preferred size, so the whole child shows
		// at first.
		invalidate();
		setSize(getPrefWidth(), getPrefHeight());
	}

	@Override
	public void layout() {
		// widgetBounds is also the local rectangle that draw turns into scissors, so draw depends
		// on layout having run.
		widgetBounds.set(0, 0, getWidth(), getHeight()); // Only layout the child at 0, 0

		widget.setBounds(widgetBounds.x, widgetBounds.y, widgetBounds.width, widgetBounds.height);
		if (widget instanceof Layout) {
			((Layout) widget).validate();
		}
	}

	@Override
	public float getPrefWidth() {
		if (widget instanceof Layout) {
			return ((Layout) widget).getPrefWidth();
		}

		return widget.getWidth();
	}

	@Override
	public float getPrefHeight() {
		if (widget instanceof Layout) {
			return ((Layout) widget).getPrefHeight();
		}

		return widget.getHeight();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		Color color = getColor();
		// The transform must be applied first: calculateScissors projects the local bounds using
		// the batch's current transform matrix.
		applyTransform(batch, computeTransform());

		// Determine new Scissors rectangle
		getStage().calculateScissors(widgetBounds, scissorsBounds);

		// Push the Scissors rectangle
		if (ScissorStack.pushScissors(scissorsBounds)) {
			if (widget.isVisible()) {
				widget.draw(batch, parentAlpha * color.a);
			}

			// The flush must come before popping, so queued child draws are still clipped by this
			// rectangle.
			batch.flush();
			ScissorStack.popScissors();
		}

		resetTransform(batch);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		// Points outside the pane are rejected even where the child extends beyond it.
		if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
			return null;
		}

		return super.hit(x, y, touchable);
	}

	@Override
	public float getMinHeight() {
		return 0;
	}

	@Override
	public float getMinWidth() {
		return 0;
	}
}

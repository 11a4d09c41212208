package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;

/** A Group that clips the drawing of its children against its own bounds. Unlike ClipPane it keeps any
 * number of children and leaves their size and position alone. */
public class ClipGroup extends Group {

	private Rectangle clipBounds = new Rectangle();
	private Rectangle scissorsBounds = new Rectangle();

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Drawing in local coordinates lets clipBounds map to the screen rectangle for the scissor.
		applyTransform(batch, computeTransform());

		clipBounds.set(0, 0, getWidth(), getHeight());
		getStage().calculateScissors(clipBounds, scissorsBounds);

		if (ScissorStack.pushScissors(scissorsBounds)) {
			drawChildren(batch, parentAlpha);

			// Flush while the scissor is active so batched draws are actually clipped.
			batch.flush();
			ScissorStack.popScissors();
		}

		resetTransform(batch);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		// Rejects touches outside the group so the clipped-away parts of the children get no input.
		if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
			return null;
		}

		return super.hit(x, y, touchable);
	}
}

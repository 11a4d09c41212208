/*
 * Actor that draws a 5-pixel polyline in its own colour through the given x,y pairs. The array is
 * kept by reference and drawn as given, without adding the actor's position.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;

public class BetLineDrawer extends Actor {
	private float[] pos;

	public BetLineDrawer(float[] pos) {
		this.pos = pos;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		ShapeRenderer shape = App.beginShape(batch, ShapeRenderer.ShapeType.Line);
		Gdx.gl.glLineWidth(5);

		shape.setColor(this.getColor());
		shape.polyline(pos);

		shape.end();
		App.endShape(batch);
	}

}

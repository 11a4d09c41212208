package com.tellelor.game.drawable;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * Draws a TextureRegion cut as a pie: the part shown starts at 12 o'clock and covers the given
 * fraction of a full turn, counter-clockwise unless clockwise is set. The pie is a fan of
 * triangles from the centre to the region's edges; each triangle goes to the batch as a quad
 * whose last corner repeats the third, so SpriteBatch can draw it.
 */
public class RadialSprite {

	private final TextureRegion region;
	private final boolean clockwise;
	private float percent = 1;
	// At most 5 triangles: start edge, the 4 corners, end edge. 4 vertices of 5 floats each.
	private final float[] vertices = new float[5 * 20];
	private final float[] edgeX = new float[6];
	private final float[] edgeY = new float[6];

	public RadialSprite(TextureRegion region, boolean clockwise) {
		this.region = region;
		this.clockwise = clockwise;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public void draw(Batch batch, float x, float y, float width, float height) {
		if (percent <= 0) {
			return;
		}
		float direction = clockwise ? -1 : 1;
		float sweep = 360 * Math.min(percent, 1);
		// Angle from the centre to the top right corner; the other corners are mirrored from it.
		float a = MathUtils.atan2(height, width) * MathUtils.radiansToDegrees;
		float[] corners = clockwise ? new float[] { a, -a, -180 + a, -180 - a } : new float[] { 180 - a, 180 + a, 360 - a, 360 + a };

		int points = 0;
		points = addEdgePoint(points, 90, width, height);
		for (float corner : corners) {
			if ((corner - 90) * direction < sweep) {
				points = addEdgePoint(points, corner, width, height);
			}
		}
		points = addEdgePoint(points, 90 + sweep * direction, width, height);

		float color = batch.getPackedColor();
		int index = 0;
		for (int i = 0; i < points - 1; i++) {
			index = addVertex(index, width / 2, height / 2, x, y, width, height, color);
			index = addVertex(index, edgeX[i], edgeY[i], x, y, width, height, color);
			index = addVertex(index, edgeX[i + 1], edgeY[i + 1], x, y, width, height, color);
			index = addVertex(index, edgeX[i + 1], edgeY[i + 1], x, y, width, height, color);
		}
		batch.draw(region.getTexture(), vertices, 0, index);
	}

	/** Adds the point where a ray from the centre at the given angle leaves the rectangle. */
	private int addEdgePoint(int points, float degrees, float width, float height) {
		float cos = MathUtils.cosDeg(degrees);
		float sin = MathUtils.sinDeg(degrees);
		float halfWidth = width / 2;
		float halfHeight = height / 2;
		// A zero cosine or sine divides to infinity, so the other side wins.
		float t = Math.min(halfWidth / Math.abs(cos), halfHeight / Math.abs(sin));
		edgeX[points] = halfWidth + cos * t;
		edgeY[points] = halfHeight + sin * t;
		return points + 1;
	}

	/** Writes one vertex at a local point, with the region's UVs at that point. */
	private int addVertex(int index, float localX, float localY, float x, float y, float width, float height, float color) {
		vertices[index++] = x + localX;
		vertices[index++] = y + localY;
		vertices[index++] = color;
		vertices[index++] = region.getU() + (region.getU2() - region.getU()) * localX / width;
		// v runs from the top of the region (getV) to its bottom (getV2).
		vertices[index++] = region.getV2() + (region.getV() - region.getV2()) * localY / height;
		return index;
	}
}

/*
 * Draws a grid of colCount by rowCount cells and keeps piece actors centred in their cells;
 * sizeChanged recomputes the cell size and repositions every piece, while addPiece places a new
 * one using the current size.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;

import java.util.LinkedList;

class CaroBoard extends Group {
	protected final byte colCount, rowCount;
	
	public CaroBoard(byte colCount, byte rowCount) {
		super();
		this.colCount = colCount;
		this.rowCount = rowCount;
	}

	protected float dx, dy;
	private Color baseLineColor = new Color(0xffffffff);

	private LinkedList<Piece> pieces = new LinkedList<Piece>();

	/**
	 * x and y are cast to byte, so they must fit in -128..127.
	 */
	public void addPiece(int x, int y, Actor symbol) {
		Piece piece = new Piece((byte) x, (byte) y, symbol);
		pieces.add(piece);
		addActor(piece.symbol);
		applyPosition(piece);
	}

	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		// A single column or row gives a step of 0, which puts every piece at coordinate 0 on that
		// axis.
		dx = colCount == 1 ? 0 : getWidth()/colCount;
		dy = rowCount == 1 ? 0 : getHeight()/rowCount;
		for(Piece piece: pieces) {
			applyPosition(piece);
		}
	}
	
	private void applyPosition(Piece piece) {
		float x = (piece.x + 0.5f) * dx;
		// Row 0 is the top row: with 3 rows and a height of 300, dy is 100 and y = 0 lands at (3 -
		// 0 - 0.5) * 100 = 250.
		float y = (rowCount - piece.y - 0.5f) * dy;
		piece.symbol.setPosition(x, y, Align.center);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		float width = getWidth();
		float height = getHeight();
		float x = getX();
		float y = getY();
		// The shape renderer is ended before super.draw, so the pieces render over the grid; the
		// line alpha follows parentAlpha.
		final ShapeRenderer shapeRenderer = App.beginShape(batch, ShapeType.Line);
		Gdx.gl.glLineWidth(1/App.clientScale);
		baseLineColor.a = parentAlpha;
		shapeRenderer.setColor(baseLineColor);
		for(int i = 0; i <= colCount; i++) {
			float dx = i*this.dx;
			float a = x + dx;
			float b = y ;
			float c = x + dx;
			float d = y + height;
			shapeRenderer.line(a,b,c,d);
		}
		for(int j = 0; j <= rowCount; j++) {
			float dy = this.dy*j;
			float a = x;
			float b = y + dy;
			float c = x + width;
			float d = y + dy;
			shapeRenderer.line(a,b,c,d);
		}
		shapeRenderer.end();
		App.endShape(batch);
		super.draw(batch, parentAlpha);
	}
	
	static class Piece {
		public byte x;
		public byte y;
		public Actor symbol;
		
		public Piece(byte x, byte y, Actor symbol) {
			super();
			this.x = x;
			this.y = y;
			this.symbol = symbol;
		}
	}
}

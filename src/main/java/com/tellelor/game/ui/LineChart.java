/*
 * Plots one or more series of values as polylines over a grid, with an image and an optional
 * integer label at each point. Adding a line recomputes the shared value range, column count and
 * grid step, then sizeChanged clears the children and re-adds every point actor at a position
 * derived from that range. draw strokes the grid and the connecting segments with a ShapeRenderer
 * each frame, then lets the group draw the point actors on top. Every line shares the same
 * vertical scale and column spacing.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedList;

public class LineChart extends Group {
	
	/**
	 * Reused color objects whose alpha, and for activeLineColor also the RGB, draw overwrites
	 * every frame, so each line's own Color is left untouched.
	 */
	protected Color baseLineColor = new Color(0xffffffff);
	protected Color activeLineColor = new Color(0xffffffff);
	
	protected final LinkedList<Line> lines = new LinkedList<>();
	
	/**
	 * Optional overrides; null means the range comes from the lines' data and the grid step is
	 * picked automatically.
	 */
	protected Float valueStep;
	protected Float min;
	protected Float max;
	/**
	 * Values last computed by calculateRange: valueStepPct is the grid step as a fraction of the
	 * chart height and colCount is the length of the longest line.
	 */
	protected float appliedMin;
	protected float appliedMax;
	protected float valueStepPct;
	protected float colCount;
	private boolean displayLabel = true;
	
	public static class Point {
		public VisImage shape;
		public VisLabel label;
		public float value;
	}
	
	/**
	 * One series: its values, one Point per value, and the series min and max, which are computed
	 * once in the constructor.
	 */
	public static class Line {
		private LineChart chart;
		private final float[] values;
		private final Color color;
		private final Drawable shape;
		private final float pointSize;
		public final Point[] points;
		private final float max;
		private final float min;
		private boolean visible = true;
		
		public Line(float[] values, Color color, Drawable shape, float pointSize) {
			this.values = values;
			this.color = color;
			this.shape = shape;
			this.pointSize = pointSize;
			this.points = new Point[values.length];
			float $max;
			float $min; 
			// An empty series reports min and max of 0, and calculateRange still folds those into
			// the chart range.
			if (values.length > 0) {
				$min = Float.MAX_VALUE;
				$max = -Float.MAX_VALUE;
				for (int i = 0; i < values.length; i++) {
					Point point = new Point();
					point.value = values[i];
					point.shape = new VisImage(shape);
					point.shape.setSize(pointSize, pointSize);
					// The cast truncates toward zero, so 3.7 is labelled "3" and -2.9 is labelled
					// "-2".
					point.label = new VisLabel(String.valueOf((int)point.value));
					point.label.setSize(pointSize, pointSize);
					point.label.setAlignment(Align.center);
					point.label.setFontScale(0.8f);
					points[i] = point;
					$max = Math.max(point.value, $max);
					$min = Math.min(point.value, $min);
				}
			} else {
				$max = 0;
				$min = 0;
			}
			this.max = $max;
			this.min = $min;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		/**
		 * Toggles the point actors and asks the chart to re-lay out; the series still counts
		 * toward the range and column count, since calculateRange is not rerun.
		 */
		public void setVisible(boolean visible) {
			this.visible = visible;
			for (Point point : points) {
				point.shape.setVisible(visible);
				point.label.setVisible(visible);
			}
			if (chart != null)
				chart.sizeChanged();
		}
		
		public LineChart getChart() {
			return chart;
		}
		
		public void setChart(LineChart chart) {
			this.chart = chart;
		}
		
		public Color getColor() {
			return color;
		}
	}
	
	public void addLine(Line line) {
		lines.add(line);
		// The range must be recomputed before sizeChanged, because applyLine places points from
		// appliedMin, appliedMax and colCount.
		calculateRange();
		sizeChanged();
	}
	
	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		// All children are removed and re-added, so actors that other code adds to this group are
		// dropped on every re-layout.
		clearChildren();
		for (Line line : lines) {
			applyLine(line);
		}
	}
	
	private void applyLine(Line line) {
		line.setChart(this);
		float width = getWidth();
		float height = getHeight();
		// Columns are spread so the first sits at x 0 and the last at the right edge; with one
		// column the division would be by zero, so the point goes to x 0.
		float colWidth = colCount == 1 ? 0 : width / (colCount - 1);
		for (int i = 0; i < line.points.length; i++) {
			Point point = line.points[i];
			float posX = i * colWidth;
			// Points are centred on their coordinate; for example, value 15 in a 0..30 range on a
			// chart 200 high lands at y 100.
			float posY = calcPct(point.value) * height;
			point.shape.setPosition(posX, posY, Align.center);
			point.label.setPosition(posX, posY, Align.center);
			addActor(point.shape);
			if (displayLabel) addActor(point.label);
		}
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		float groupPosX = getX();
		float groupPosY = getY();
		float width = getWidth();
		float height = getHeight();
		float colWidth = colCount == 1 ? 0 : width / (colCount - 1);
		ShapeRenderer renderer = App.beginShape(batch, ShapeRenderer.ShapeType.Line);
		// Grid lines are drawn thin, with a width divided by App.clientScale.
		Gdx.gl.glLineWidth(1f / App.clientScale);
		baseLineColor.a = parentAlpha;
		renderer.setColor(baseLineColor);
		float offsetY = height * valueStepPct;
		// Horizontal lines start at the bottom and step up by valueStepPct of the height, stopping
		// half a step short of the top so that no line lands right next to the top line drawn
		// below; with valueStepPct 1, the loop draws only the bottom line.
		for (float posY = groupPosY; posY < groupPosY + height - valueStepPct * height / 2; posY += offsetY) {
			renderer.line(groupPosX, posY, groupPosX + width, posY);
		}
		renderer.line(groupPosX, groupPosY + height, groupPosX + width, groupPosY + height);
		// One vertical line per column, at the same x positions that applyLine uses.
		for (int i = 0; i < colCount; i++) {
			float posX = groupPosX + i * colWidth;
			renderer.line(posX, groupPosY, posX, groupPosY + height);
		}
		// Ending the renderer flushes the grid at the thin width before the width is raised for
		// the series.
		renderer.end();
		renderer.begin(ShapeRenderer.ShapeType.Line);
		Gdx.gl.glLineWidth(3f / App.clientScale);
		for (Line line : lines) {
			// Hidden series have no segment to draw, and neither do series with fewer than two
			// points.
			if (!line.isVisible() || line.points.length <= 1) continue;
			activeLineColor.r = line.color.r;
			activeLineColor.g = line.color.g;
			activeLineColor.b = line.color.b;
			activeLineColor.a = parentAlpha * line.color.a;
			renderer.setColor(activeLineColor);
			float oldY = groupPosY + height * calcPct(line.points[0].value);
			for (int i = 1; i < line.points.length; i++) {
				float newY = groupPosY + calcPct(line.points[i].value) * height;
				float newX = groupPosX + i * colWidth;
				// Each segment runs from the previous column to this one and ends where applyLine
				// placed the point actor.
				renderer.line(newX - colWidth, oldY, newX, newY);
				oldY = newY;
			}
		}
		App.endShape(batch);
		// Children are drawn after the shapes, so point images and labels sit on top of the lines.
		super.draw(batch, parentAlpha);
	}
	
	/**
	 * Recomputes the range but leaves the point actors where they are; they move on the next
	 * sizeChanged, for example from addLine, setVisible or setDisplayLabel.
	 */
	public void setValueRange(Float min, Float max) {
		this.min = min;
		this.max = max;
		calculateRange();
	}
	
	private void calculateRange() {
		if (min != null) appliedMin = min;
		else if (lines.isEmpty()) appliedMin = 0;
		else {
			appliedMin = Float.MAX_VALUE;
			for (Line line : lines) appliedMin = Math.min(appliedMin, line.min);
		}
		if (max != null) appliedMax = max;
		else if (lines.isEmpty()) appliedMax = 0;
		else {
			appliedMax = -Float.MAX_VALUE;
			for (Line line : lines) appliedMax = Math.max(appliedMax, line.max);
		}
		colCount = 0;
		// Hidden lines count here too.
		for (Line line : lines) colCount = Math.max(colCount, line.values.length);
		float base = appliedMax - appliedMin;
		if (base == 0) {
			// A flat range gets a single band spanning the whole height.
			valueStepPct = 1;
		} else if (valueStep == null) {
			// The automatic step is a sixth of the range rounded to one significant digit. For a
			// range of 0..1: step 0.1667 is scaled to 1.667 with digitAmount 10, rounded to 2 and
			// divided back to 0.2, so valueStepPct is 0.2. For 0..30: step 5 gives 5/30 ≈ 0.167.
			float step = (appliedMax - appliedMin) / 6f;
			float val = step;
			float digitAmount = 1;
			// an empty or inverted range cannot be scaled into [1, 10]
			while (val > 0 && val < 1) {
				val *= 10;
				digitAmount *= 10;
			}
			while (val > 10) {
				val /= 10;
				digitAmount /= 10;
			}
			// round the step to one significant digit
			valueStepPct = ((float) Math.round(step * digitAmount)) / digitAmount / (appliedMax - appliedMin);
		} else {
			// An explicit step is used as given; for example, step 10 over 0..50 gives 0.2, which
			// is five bands.
			valueStepPct = valueStep / base;
		}
	}
	
	/**
	 * Maps appliedMin to 0 and appliedMax to 1; a flat range puts every value at 0.5. Values outside
	 * an explicit range fall outside the chart bounds.
	 */
	private float calcPct(float value) {
		if (appliedMax == appliedMin) return 0.5f;
		return (value - appliedMin) / (appliedMax - appliedMin);
	}
	
	public Float getValueStep() {
		return valueStep;
	}
	
	/**
	 * Only stored here; it takes effect the next time calculateRange runs, from addLine or
	 * setValueRange.
	 */
	public void setValueStep(Float valueStep) {
		this.valueStep = valueStep;
	}
	
	public boolean isDisplayLabel() {
		return displayLabel;
	}
	
	public void setDisplayLabel(boolean displayLabel) {
		this.displayLabel = displayLabel;
		sizeChanged();
	}
	
	/**
	 * Returns the live list; lines added to it directly skip calculateRange and setChart.
	 */
	public LinkedList<Line> getLines() {
		return lines;
	}
	
}

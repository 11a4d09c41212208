/*
 * Renders a single bet line as a small clickable grid: a lineCount × reelCount table of 20-pixel
 * cells, with tinted tiles on every cell off the line and the line itself drawn as a thick
 * polyline through the empty on-line cells. Its checked state is mirrored into the BetLine model,
 * saved through the panel, and the panel's selected-line count is refreshed after each change.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;

public class BetLineButton extends Button {

	public static float PADDING = 4;
	public static float POINT_SIZE = 20;
	/**
	 * Static and shared: every constructor overwrites their fonts and colours, so all buttons use
	 * the colours of the most recently built one.
	 */
	private static Label.LabelStyle checkedLabelStyle = new Label.LabelStyle();
	private static Label.LabelStyle uncheckedLabelStyle = new Label.LabelStyle();
	
	private final Color lineColor;
	/**
	 * Local centre points of the on-line cells as x,y pairs, one pair per reel; usedPos holds them
	 * shifted by the actor position each frame.
	 */
	private float[] pos;
	private float[] usedPos;
	public final BetLine betLine;
	public final SlotPanel slotPanel;
	public Label idLabel;

	public BetLineButton(final SlotPanel panel, final BetLine model,
			ButtonStyle style, int color, int color2, int color3, int color4) {
		super(style);
		this.slotPanel = panel;
		this.lineColor = new Color(color);

		checkedLabelStyle.font = VisUI.getSkin().getFont("b-small");
		checkedLabelStyle.fontColor = new Color(color4);
		uncheckedLabelStyle.font = VisUI.getSkin().getFont("b-small");
		uncheckedLabelStyle.fontColor = new Color(color3);

		pos = new float[slotPanel.getReelCount() * 2];
		usedPos = new float[slotPanel.getReelCount() * 2];
		this.setChecked(model.button.isChecked());

		pad(PADDING).defaults().space(PADDING);
		NinePatchDrawable tile = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(color2));

		for (int row = 0; row < slotPanel.getLineCount(); row++) {
			for (int col = 0; col < slotPanel.getReelCount(); col++) {
				Cell cell = add().size(POINT_SIZE, POINT_SIZE);
				// Every column needs lineIds[col] within 0 to lineCount − 1, or its point stays at
				// 0,0 and the polyline jumps to the corner.
				if (model.lineIds[col] != row)
					cell.setActor(new VisImage(tile));
				else {	
					pos[col * 2] = PADDING + POINT_SIZE / 2 + col * (POINT_SIZE + PADDING);
					// (lineCount - 1 - row) flips rows for y-up coordinates. For 3 rows, row 0 gets
					// y 62 and row 2 gets y 14; column 0 gets x 14 and column 4 gets x 110.
					pos[col * 2 + 1] = PADDING + POINT_SIZE / 2
							+ (slotPanel.getLineCount() - 1 - row) * (POINT_SIZE + PADDING);
				}
			}
			row();
		}

		idLabel = new Label(String.valueOf(model.id), isChecked() ? checkedLabelStyle : uncheckedLabelStyle);
		idLabel.setAlignment(Align.left);
		idLabel.setSize(POINT_SIZE, POINT_SIZE);		
		int w = slotPanel.getReelCount();
		int h = slotPanel.getLineCount();
		// For 5 reels and 3 rows the id's top-right corner lands at x 20·6 + 4·7 = 148 and y 20·3
		// + 4·4 = 76.
		float x = (POINT_SIZE * (w + 1)) + PADDING * (w + 2);
		float y = (POINT_SIZE * h) + PADDING * (h + 1);
		idLabel.setPosition(x, y, Align.topRight);
		addActor(idLabel);

		// Added after setChecked so the initial state does not trigger onStateChanged while
		// betLine is still unassigned.
		addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, final Actor actor) {
				onStateChanged();
			}
		});
		
		this.betLine = model;
	}

	public void onStateChanged() {
		idLabel.setStyle(isChecked() ? checkedLabelStyle : uncheckedLabelStyle);
		betLine.button.setChecked(isChecked());
		betLine.saveState(slotPanel);
		slotPanel.updateSelectedBetLineCount();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);

		for (int i = 0; i < pos.length; i++) {
			// Even indexes are x values and get the actor's x; odd ones get its y.
			usedPos[i] = pos[i] + ((i % 2 == 0) ? getX() : getY());
		}

		ShapeRenderer shape = App
				.beginShape(batch, ShapeRenderer.ShapeType.Line);
		Gdx.gl.glLineWidth(8);

		// Writes the parent alpha into the shared colour so the line fades with the dialog.
		lineColor.a = parentAlpha;
		shape.setColor(lineColor);
		shape.polyline(usedPos);

		shape.end();
		App.endShape(batch);
	}

}

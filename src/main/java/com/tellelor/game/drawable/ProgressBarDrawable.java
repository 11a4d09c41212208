/*
 * Draws a progress bar with a fixed fraction. A tinted border fills the whole bounds, and an inner
 * area inset by padding on each side is split into a filled part and an empty part. The bar grows
 * upward when taller than wide and rightward otherwise. The value is set at construction, so
 * another value needs a new instance.
 */
package com.tellelor.game.drawable;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.tellelor.game.App;

/**
 * Progress bar drawable
 */
public class ProgressBarDrawable extends BaseDrawable {

    final private int padding, paddingX2;
    final private float progressValue;
    final private Drawable border, bg, fg;

    public ProgressBarDrawable(int padding, float progressValue) {
        this.padding = padding;
        this.paddingX2 = padding * 2;
        this.progressValue = progressValue;
        // Tinting yields a separate drawable each time, so the one "rect" asset gives distinct
        // background and fill colours.
        border = ((NinePatchDrawable)App.getDrawable("rect_border")).tint(new Color(0x23B0E8FF));
        bg = ((NinePatchDrawable)App.getDrawable("rect")).tint(new Color(0x00A4FFFF));
        fg = ((NinePatchDrawable)App.getDrawable("rect")).tint(new Color(0x00FCFFFF));
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        border.draw(batch, x, y, width, height);

        // Square bounds take the horizontal branch.
        if (height > width) { //vertical
            if (progressValue == 0) {
                bg.draw(batch, x + padding, y + padding, width - paddingX2, height - paddingX2);
            } else if (progressValue == 1) {
                fg.draw(batch, x + padding, y + padding, width - paddingX2, height - paddingX2);
            } else {
                height = (height - paddingX2);
                // The fill length is rounded to whole pixels and the empty part starts where it
                // ends: an inner height of 100 at progress 0.375 gives a fill of 38 and an empty
                // part of 62.
                float fgh = Math.round(height * progressValue);
                fg.draw(batch, x + padding, y + padding, width - paddingX2, fgh);
                bg.draw(batch, x + padding, y + padding + fgh, width - paddingX2, height - fgh);
            }
        } else {
            if (progressValue == 0) {
                bg.draw(batch, x + padding, y + padding, width - paddingX2, height - paddingX2);
            } else if (progressValue == 1) {
                fg.draw(batch, x + padding, y + padding, width - paddingX2, height - paddingX2);
            } else {
                width = (width - paddingX2);
                float fgw = Math.round(width * progressValue);
                fg.draw(batch, x + padding, y + padding, fgw, height - paddingX2);
                bg.draw(batch, x + padding + fgw, y + padding, width - fgw, height - paddingX2);
            }
        }
    }
}

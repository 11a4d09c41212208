/*
 * Draws a countdown bar inside a tinted nine-patch border. The bar's filled width shrinks with the
 * remaining fraction of the duration, and its colour moves from green to red. When the time runs
 * out it sets a finished flag and calls the onFinished hook once; after that only the border is
 * drawn.
 */
package com.tellelor.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.tellelor.game.core.AbstractCountdown;

public class RectCountdown extends AbstractCountdown {
    private boolean finished = false;

    private final Drawable border;

    public RectCountdown(long duration) {
        super(duration);
        border = ((NinePatchDrawable) App.getDrawable("rect_border")).tint(new Color(0x23b0e8ff));
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        border.draw(batch, getX(), getY(), getWidth(), getHeight());
        // The flag means the bar logic and onFinished run only until the first frame where the
        // time has run out.
        if (finished) return;
        long passed = getPassed();
        // Remaining fraction, clamped to 0; e.g. duration 10000 and passed 7500 gives r = 0.25.
        float r = passed >= duration ? 0 : (float)(duration - passed) / duration;
        if (r == 0) {
            finished = true;
            onFinished();
        }
        // Position within the current second drives the blink; e.g. passed 8300 gives pf 300, so
        // the bar is drawn black, alternating every 250 ms.
        long pf = passed % 1000;
        ShapeRenderer sr = App.beginShape(batch, ShapeRenderer.ShapeType.Filled);
        // blink during the last 30% of the time
        if (r <= 0.3 && (pf >= 750 || (pf < 500 && pf >= 250))) {
            sr.setColor(0, 0, 0, parentAlpha * .6f);
        } else {
            sr.setColor(1 - r, r, 0.25f, parentAlpha * .6f);
        }
        sr.rect(getX() + 2, getY() + 2, r * (getWidth() - 4), getHeight() - 4);
        App.endShape(batch);
    }

    public void onFinished() {
    }
}

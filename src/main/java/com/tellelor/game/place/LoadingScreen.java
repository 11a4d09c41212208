/*
 * Builds a centred loading screen from a background, a logo, a label and a nine-patch bar. The
 * filled part of the bar is drawn by clipping a full-width foreground image to a growing width.
 * The constructor lays everything out around the group's origin and starts the bar at zero.
 * Callers report progress through updateLoadingProgress, and act re-applies the last reported
 * value each frame so the bar creeps forward between reports.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tellelor.game.App;
import com.tellelor.game.UIHelper;
import com.tellelor.game.ui.ClipGroup;
import com.kotcrab.vis.ui.widget.VisImage;

/**
 * Loading bar that keeps growing with elapsed time between progress reports. It owns four
 * textures and a font, which are released in dispose.
 */
public class LoadingScreen extends Group implements Disposable {

    /**
     * Milliseconds for the bar to advance one full width with no new report; after 1500 ms without
     * an update, 0.5 is added to the last progress.
     */
    private static final float EXPECTED_DURATION = 3000f;

    /**
     * Holds the full-size foreground image; only the group's width changes, revealing that many
     * pixels of the bar.
     */
    private ClipGroup loadingBarFgClipGroup;

    /**
     * Bar width in pixels, used both for the layout and for the fill formula.
     */
    private int barWidth = 640;

    private float currentProgress;
    /**
     * Time of the last report; 0 means none yet, so the constructor's first call with 0 takes the
     * else branch and starts the clock.
     */
    private long currentProgressUpdateTime;

    private Texture loadingBgTexture;
    private Texture logoTexture;

    private Texture loadingBarBgTexture;
    private Texture loadingBarFgTexture;

    private BitmapFont labelFont;

    public LoadingScreen() {
        loadingBgTexture = App.loadInternalTexture("loading_bg.jpg");
        logoTexture = App.loadInternalTexture("logo.png");

        loadingBarBgTexture = App.loadInternalTexture("loading_bar_bg.9.png");
        loadingBarFgTexture = App.loadInternalTexture("loading_bar_fg.9.png");

        NinePatch barBgPatch = UIHelper.loadImageAsNinePatch(loadingBarBgTexture);
        NinePatch barFgPatch = UIHelper.loadImageAsNinePatch(loadingBarFgTexture);

        VisImage bgImage = new VisImage(loadingBgTexture);
        VisImage logoImage = new VisImage(logoTexture);
        VisImage barBgImage = new VisImage(barBgPatch);
        VisImage barFgImage = new VisImage(barFgPatch);

        loadingBarFgClipGroup = new ClipGroup();
        loadingBarFgClipGroup.addActor(barFgImage);

        barBgImage.setSize(barWidth, 15);
        // The foreground gets the background's size, so the clip reveals a bar that matches it
        // exactly.
        barFgImage.setSize(barBgImage.getWidth(), barBgImage.getHeight());

        Label.LabelStyle style = new Label.LabelStyle();
        labelFont = new BitmapFont(Gdx.files.internal("skin/roboto_b_24.fnt"));
        style.font = labelFont;
        Label label = new Label(App.getString("LOADING"), style);

        label.setPosition(0, -135, Align.center);
        bgImage.setPosition(0, 0, Align.center);
        logoImage.setPosition(0, 40, Align.center);
        barBgImage.setPosition(0, -172, Align.center);

        // The clip group sits exactly over the bar background and starts zero wide.
        loadingBarFgClipGroup.setPosition(barBgImage.getX(), barBgImage.getY());
        loadingBarFgClipGroup.setSize(0, barBgImage.getHeight());

        addActor(bgImage);
        addActor(label);
        addActor(logoImage);
        addActor(barBgImage);
        addActor(loadingBarFgClipGroup);

        updateLoadingProgress(0);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Passing the stored value makes the update treat it as unchanged and extrapolate from the
        // elapsed time.
        updateLoadingProgress(currentProgress);
    }

    public void updateLoadingProgress(float progress) {
        long newTime = System.currentTimeMillis();
        // Reporting the same value again does not reset the clock. In that branch the stored
        // progress stays the same and only the drawn width grows.
        if (progress == currentProgress && currentProgressUpdateTime != 0) {
            // No new progress reported: advance the bar by the elapsed time
            progress += (float) (newTime - currentProgressUpdateTime) / EXPECTED_DURATION;
        } else {
            // A new value restarts the clock, so extrapolation always counts from the latest
            // report.
            currentProgress = progress;
            currentProgressUpdateTime = newTime;
        }
        // Width runs from 1 at progress 0 to barWidth - 1 at 1; for example, 0.5 gives 0.5 * 638 +
        // 1 = 320.
        loadingBarFgClipGroup.setWidth(progress * (barWidth - 2) + 1);
    }

    @Override
    public void dispose() {
        // Frees the textures and the font loaded in the constructor, so this must run exactly once
        // when the screen is discarded.
        loadingBgTexture.dispose();
        loadingBarBgTexture.dispose();
        loadingBarFgTexture.dispose();
        logoTexture.dispose();
        labelFont.dispose();
    }

}

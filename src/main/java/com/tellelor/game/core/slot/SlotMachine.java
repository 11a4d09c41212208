/*
 * Clipped row of reels for a slot machine. The constructor builds the reels and counts the running
 * ones through each reel's status callback. pack sizes the clip to the visible window, which
 * repositions the reels, and spin starts the reels one after another with a fixed stagger.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.ClipGroup;

public class SlotMachine extends ClipGroup {
    private final float hSpace;
    private final float vSpace;
    private Reel[] reels;
    private final int numberOfSlice;
    /**
     * Number of reels currently running; isSpinning is true while it is above zero.
     */
    private int spinning = 0;

    public SlotMachine(Drawable[] slotTextures, int numberOfReel, float reelWidth, int numberOfSlice, float hSpace, float vSpace) {
        this.hSpace = hSpace;
        this.vSpace = vSpace;
        this.numberOfSlice = numberOfSlice;
        reels = new Reel[numberOfReel];
        for (int i = 0; i < reels.length; i++) {
            // Each reel gets numberOfSlice + 2 rows, e.g. 5 for three visible slices, while pack
            // clips to only numberOfSlice rows.
            Reel reel = new Reel(slotTextures, numberOfSlice + 2, reelWidth, vSpace) {
                @Override
                public void reelStatusChange(boolean isRunning) {
                    super.reelStatusChange(isRunning);
                    if (isRunning) {
                        spinning++;
                    } else {
                        spinning--;
                    }
                    // Fires on every single start and stop, so subclasses see each reel change,
                    // not only the last one.
                    spinningChanged();
                }
            };
            addActor(reel);
            reels[i] = reel;
        }
    }


    public void pack() {
        setSize(hSpace * reels .length, vSpace * numberOfSlice);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        updateReelPosition();
    }

    private void updateReelPosition() {
        // Centres the row: with width 500, five reels and hSpace 100, x starts at (500 - 400) / 2
        // = 50, so the reels centre at 50, 150 … 450.
        float x = (getWidth() - (hSpace * (reels.length - 1))) / 2;
        for (Reel reel : reels) {
            reel.setPosition(x, getHeight() / 2, Align.center);
            x += hSpace;
        }
    }

    protected void spinningChanged() {
    }

    public void spin(final int offset, final int spinExtraDuration, final float delay, byte[][] reelData) {
        for (int i = 0; i < reels.length; i++) {
            final Reel reel = reels[i];
            final byte[] reelSymbols = reelData[i];
            // Reel i starts after i * delay, so reelData needs at least one row per reel.
            App.schedule(new Runnable() {
                @Override
                public void run() {
                    reel.spin(offset, spinExtraDuration, reelSymbols);
                }
            }, i * delay);
        }

    }

    public Reel[] getReels() {
        return reels;
    }

    public boolean isSpinning() {
        return spinning > 0;
    }

}

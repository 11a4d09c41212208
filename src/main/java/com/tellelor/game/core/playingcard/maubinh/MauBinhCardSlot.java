/*
 * Positions a seat's card lines and result icon by the seat's placement string and keeps the
 * seat's running gold in earnAmount, which GameTable adds to during results and resets at each
 * match start.
 */
package com.tellelor.game.core.playingcard.maubinh;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCCardSprite;

public class MauBinhCardSlot extends PCCardSlot {

    /**
     * Running gold total shown in the award label; it can go negative.
     */
    public int earnAmount;

    public MauBinhCardSlot(PCCardSprite spriteFactory,
                    byte nLines, boolean openCardAnimation) {
        super(spriteFactory, nLines, openCardAnimation);
        earnAmount = 0;
    }

    @Override
    public void applyIconPosition() {
        if (isCenteredIcon() || getPlacement().equals("c")) {
            super.applyIconPosition();
            return;
        }
        Actor iconGroup = getIconGroup();
        if (iconGroup == null) {
            return;
        }
        
        PCCardLine centerLine = getLines().get(1);
        iconGroup.setPosition(centerLine.getX(),
                centerLine.getY(),
                Align.center);

        getIconImage().setScale(getPlacement().equals("b") ? 1 : cs.sScale);
    }
    
    @Override
    protected void applyPosition(byte lineIndex, PCCardLine pcCardLine) {
        String placement = getPlacement();
        pcCardLine.setScale(placement.equals("b") ? 1 : cs.sScale);
        // Each line is inserted at child index 0, so it draws beneath what the slot already holds.
        addActorAt(0, pcCardLine);
        switch (placement) {
            case "c":
                pcCardLine.setPosition(0, 0);
                pcCardLine.update(0, 0, 0, 0, Align.center, true);
                break;
            case "b":
                pcCardLine.setPosition(cs.hw * 5, -(1 - lineIndex) * 86, Align.bottom);
                pcCardLine.update(cs.hw * 6, 0, cs.w - 44, 0, Align.center);
                break;
            case "t":
                pcCardLine.setPosition(-(cs.sHW * 5), -(1 - lineIndex) * 60 - 24, Align.bottom);
                pcCardLine.update(cs.hw * 5, 0, cs.hw, 0, Align.center);
                break;
            case "l":
                pcCardLine.setPosition(cs.sHW * 5 - 24, -(1 - lineIndex) * 60 - 24, Align.bottom);
                pcCardLine.update(cs.hw * 5, 0, cs.hw - 8, 0, Align.center);
                break;
            case "r":
                pcCardLine.setPosition(-(cs.sHW * 5 - 24), -(1 - lineIndex) * 60 - 24, Align.bottom);
                pcCardLine.update(cs.hw * 5, 0, cs.hw - 8, 0, Align.center);
                break;
        }
    }
}

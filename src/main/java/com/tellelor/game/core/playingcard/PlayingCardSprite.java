/*
 * A card sprite backed by a texture atlas: region index i is named "pc" plus i formatted with
 * "00". Faces use indices 0 to 51, and CLOSED_ID is the card back. Cards it creates draw their
 * face region when open and the back otherwise.
 */
package com.tellelor.game.core.playingcard;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardSprite;
import com.tellelor.util.StringUtil;

public class PlayingCardSprite extends PCCardSprite<PCCard> {

    /**
     * Client id of a face-down card and the index of the back region.
     */
    public static byte CLOSED_ID = 52;
    public final TextureAtlas atlas;

    public PlayingCardSprite(TextureAtlas atlas, float nScale, float sScale, float tScale) {
        super();
        this.atlas = atlas;

        // Card size is taken from region 0.
        TextureRegion region = getRegion(0);
        init(region.getRegionWidth(), region.getRegionHeight(), nScale, sScale, tScale);
    }

    @Override
    public TextureRegion getRegion(int i) {
        return atlas.findRegion("pc" + StringUtil.format(i, "00"));
    }

    @Override
    public PCCard createCard(byte id, boolean open) {
        return new PCCard(id, open) {

            @Override
            protected TextureRegionDrawable getDrawable(byte registerId, boolean open) {
                // A closed card or a negative id draws the back region.
                TextureRegion region = PlayingCardSprite.this.getRegion(! open || registerId < 0 ? CLOSED_ID : registerId);

                return new TextureRegionDrawable(region);
            }
        };

    }

    public Drawable[] getDrawables() {
        // Only the 52 face regions are included; the back is left out.
        Drawable[] out = new Drawable[52];
        for (int i = 0; i < out.length; i++) {
            out[i] = new TextureRegionDrawable(getRegion(i));
        }

        return out;
    }
}

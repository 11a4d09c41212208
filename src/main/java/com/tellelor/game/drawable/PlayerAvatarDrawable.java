/*
 * Draws an avatar and then a border around it, pushed outward by borderSize on every side so the
 * border frames the avatar instead of covering it.
 */
package com.tellelor.game.drawable;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Хранит в себе аватарку с бордером
 */
public class PlayerAvatarDrawable extends BaseDrawable {

    final private Drawable avatar, border;
    final private int borderSize, borderSizeX2;

    public PlayerAvatarDrawable(Drawable avatar, Drawable border, int borderSize) {
        // Passing avatar to super copies its min size and padding, so layout sizes this drawable
        // like the bare avatar.
        super(avatar);
        this.avatar = avatar;
        this.border = border;
        this.borderSize = borderSize;
        this.borderSizeX2 = borderSize + borderSize;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        avatar.draw(batch, x, y, width, height);
        // Drawn last, so it sits on top: a 64x64 avatar at (10,10) with borderSize 4 gets a border
        // at (6,6), 72x72.
        border.draw(batch, x - borderSize, y - borderSize, width + borderSizeX2, height + borderSizeX2);
    }
}

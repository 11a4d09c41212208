package com.tellelor.game.drawable;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Wraps a loaded image in a drawable.
 */
public interface DrawableFactory {

    Drawable create(Drawable image);
}

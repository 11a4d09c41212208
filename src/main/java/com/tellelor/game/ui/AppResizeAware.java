package com.tellelor.game.ui;

/**
 * An actor that lays itself out again when the screen size changes.
 */
public interface AppResizeAware {

    void resize(boolean flag);
}

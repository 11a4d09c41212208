package com.tellelor.game;

/**
 * Turns the screen of the platform.
 */
public interface OrientationHelper {

    void setOrientation(int orientation);
}

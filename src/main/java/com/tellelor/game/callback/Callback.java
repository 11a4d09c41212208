package com.tellelor.game.callback;

/**
 * An action run later, for example when a button is pressed.
 */
public interface Callback {

    void call() throws Exception;
}

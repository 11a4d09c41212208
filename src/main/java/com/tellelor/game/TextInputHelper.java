package com.tellelor.game;

import com.tellelor.game.callback.ArgCallback;

/**
 * Asks the player for a line of text.
 */
public interface TextInputHelper {

    void prompt(String title, String text, boolean password, ArgCallback<String> callback);
}

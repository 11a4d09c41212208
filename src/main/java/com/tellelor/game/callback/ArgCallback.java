package com.tellelor.game.callback;

/**
 * An action that receives one value when it is run.
 */
public interface ArgCallback<T> {

    void call(T arg) throws Exception;
}

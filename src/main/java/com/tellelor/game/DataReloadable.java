package com.tellelor.game;

/**
 * A dialog whose data is loaded again when the game comes back.
 */
public interface DataReloadable {

    void reloadData();
}

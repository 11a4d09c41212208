/*
 * Stand-in for the game server: one spin of a slot game or of mini poker served by the stand-in
 * server, kept for the LIST_HISTORY and LIST_JAR_BREAK_LOG lists. Not the real server's model.
 */
package com.tellelor.server;

public class Spin {
    public final long id;
    public final long time = System.currentTimeMillis();
    /** MINI_POKER, HOLY_SWORD, ALADDIN or EXPLORING_EGYPT. */
    public final String game;
    public final long playerId;
    public final String playerName;
    public final byte currency;
    /** The stake of one line (of the hand, in mini poker). */
    public final int stake;
    public final int lines;
    /** Slot symbols row by row, top row first; mini poker: the five server card ids. */
    public final byte[] symbols;
    public final long win;
    public final boolean jackpot;

    Spin(long id, String game, Account a, byte currency, int stake, int lines, byte[] symbols, long win, boolean jackpot) {
        this.id = id;
        this.game = game;
        this.playerId = a.id;
        this.playerName = a.fullName;
        this.currency = currency;
        this.stake = stake;
        this.lines = lines;
        this.symbols = symbols;
        this.win = win;
        this.jackpot = jackpot;
    }
}

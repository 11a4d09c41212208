/*
 * Stand-in for the game server: one round of the high-low dice game in the stand-in server's
 * in-memory state (its phase, the bets taken, the dice). Not the real server's model; it holds only
 * what the client's HL_BET requests and pushes read.
 */
package com.tellelor.server;

import java.util.ArrayList;
import java.util.List;

/** A round of one currency; the stand-in's timer moves it through its phases (MiniGames). */
public class HighLowRound {

    /** One bet; a player may bet more than once, on one side only. */
    public static class Bet {
        public final long time = System.currentTimeMillis();
        /** An account id, or a negative id for a player the stand-in plays itself. */
        public final long playerId;
        public final String playerName;
        /** 0 HIGH, 1 LOW. */
        public final byte side;
        public final long amount;
        /** The part given back when the sides are evened out. */
        public long refund;
        /** What the bet won back in all (stake and win), 0 on the losing side. */
        public long payout;

        Bet(long playerId, String playerName, byte side, long amount) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.side = side;
            this.amount = amount;
        }
    }

    public static final byte HIGH = 0, LOW = 1;
    public static final byte PHASE_BET = 1, PHASE_COMMIT = 2, PHASE_DICE = 3, PHASE_RESULT = 4;

    public final long id;
    public final String code;
    /** 0 chip, 1 star. */
    public final byte currency;
    public final long startTime = System.currentTimeMillis();
    public byte phase = PHASE_BET;
    /** When the current phase ends (epoch ms). */
    public long phaseEnd;
    /** Empty until the dice phase. */
    public byte[] dice = new byte[0];
    public final List<Bet> bets = new ArrayList<Bet>();

    HighLowRound(long id, byte currency, long phaseEnd) {
        this.id = id;
        this.code = String.valueOf(id);
        this.currency = currency;
        this.phaseEnd = phaseEnd;
    }

    public int total() {
        return dice.length == 3 ? dice[0] + dice[1] + dice[2] : 0;
    }

    /** HIGH for a dice sum of 11-18, LOW for 3-10. */
    public byte winner() {
        return total() > 10 ? HIGH : LOW;
    }

    /** The sum of the side's bets, less refunds. */
    public long sideTotal(byte side) {
        long sum = 0;
        for (Bet b : bets) {
            if (b.side == side) {
                sum += b.amount - b.refund;
            }
        }
        return sum;
    }

    public long sideRefund(byte side) {
        long sum = 0;
        for (Bet b : bets) {
            if (b.side == side) {
                sum += b.refund;
            }
        }
        return sum;
    }

    public int playerCount(byte side) {
        return (int) bets.stream().filter(b -> b.side == side).map(b -> b.playerId).distinct().count();
    }

    public int betCount(byte side) {
        return (int) bets.stream().filter(b -> b.side == side).count();
    }

    /** The player's {bet, refund} on a side. */
    public long[] mine(long playerId, byte side) {
        long[] r = new long[2];
        for (Bet b : bets) {
            if (b.playerId == playerId && b.side == side) {
                r[0] += b.amount;
                r[1] += b.refund;
            }
        }
        return r;
    }

    /** The side the player bet on in this round, or -1. */
    public byte sideOf(long playerId) {
        for (Bet b : bets) {
            if (b.playerId == playerId) {
                return b.side;
            }
        }
        return -1;
    }
}

/*
 * Stand-in for the game server: ranks a hand of five (or, for Mau Binh's front line, three) cards in
 * the usual poker order, as Poker's showdown and Mau Binh's lines need. Not the real server's rules.
 */
package com.tellelor.server;

import java.util.Arrays;

/**
 * A ranked hand. Cards are the ids the client sends and reads (CardUtil's server ids): suit id / 13
 * (hearts, diamonds, clubs, spades), rank id % 13 + 1 with the ace 1; here the ace ranks 14, and 1
 * only at the bottom of the straight A-2-3-4-5.
 */
final class PokerHand implements Comparable<PokerHand> {

    static final String[] NAMES = {"High card", "Pair", "Two pairs", "Three of a kind", "Straight",
            "Flush", "Full house", "Four of a kind", "Straight flush"};

    /** 0 high card .. 8 straight flush: Poker's band type (image poker_band@type for type > 0). */
    final int type;
    /** Values that break a tie of types, the deciding one first. */
    final int[] values;
    final byte[] cards;

    private PokerHand(int type, int[] values, byte[] cards) {
        this.type = type;
        this.values = values;
        this.cards = cards;
    }

    static int value(byte card) {
        int rank = card % 13 + 1;
        return rank == 1 ? 14 : rank;
    }

    /** The hand of exactly these three or five cards. */
    static PokerHand of(byte... cards) {
        int[] count = new int[15];
        for (byte c : cards) {
            count[value(c)]++;
        }
        // Values by how many cards share them, then by value, highest first.
        Integer[] order = new Integer[cards.length];
        int n = 0;
        for (int v = 14; v >= 2; v--) {
            if (count[v] > 0) {
                order[n++] = v;
            }
        }
        Integer[] values = Arrays.copyOf(order, n);
        Arrays.sort(values, (a, b) -> count[b] != count[a] ? count[b] - count[a] : b - a);
        int[] tie = new int[n];
        for (int i = 0; i < n; i++) {
            tie[i] = values[i];
        }
        int most = count[tie[0]];
        int second = n > 1 ? count[tie[1]] : 0;
        if (cards.length == 5) {
            boolean flush = true;
            for (byte c : cards) {
                flush &= c / 13 == cards[0] / 13;
            }
            int top = n == 5 && tie[0] - tie[4] == 4 ? tie[0] : n == 5 && tie[0] == 14 && tie[1] == 5 ? 5 : 0;
            if (top > 0) {
                return new PokerHand(flush ? 8 : 4, new int[] {top}, cards);
            }
            if (flush) {
                return new PokerHand(5, tie, cards);
            }
        }
        int type = most == 4 ? 7 : most == 3 ? (second == 2 ? 6 : 3) : most == 2 ? (second == 2 ? 2 : 1) : 0;
        return new PokerHand(type, tie, cards);
    }

    /** The best hand of five of these cards (five or more). */
    static PokerHand best(byte[] cards) {
        PokerHand best = null;
        int n = cards.length;
        byte[] five = new byte[5];
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++)
                for (int c = b + 1; c < n; c++)
                    for (int d = c + 1; d < n; d++)
                        for (int e = d + 1; e < n; e++) {
                            five[0] = cards[a];
                            five[1] = cards[b];
                            five[2] = cards[c];
                            five[3] = cards[d];
                            five[4] = cards[e];
                            PokerHand h = of(five.clone());
                            if (best == null || h.compareTo(best) > 0) {
                                best = h;
                            }
                        }
        return best;
    }

    String name() {
        return NAMES[type];
    }

    @Override
    public int compareTo(PokerHand o) {
        if (type != o.type) {
            return type - o.type;
        }
        for (int i = 0; i < Math.min(values.length, o.values.length); i++) {
            if (values[i] != o.values[i]) {
                return values[i] - o.values[i];
            }
        }
        return 0;
    }
}

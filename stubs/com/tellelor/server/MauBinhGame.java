/*
 * Stand-in for the game server: Mau Binh ("maubinh") at a table of the stand-in's table runner. Deals
 * 13 cards, lets the players arrange them (SUBMIT, HINT), finds mis-set hands, compares each line with
 * every other seat (DROP) and ends the match. Plain rules, not the real server's.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class MauBinhGame extends TableGame {
    static final byte PREPARE = 3, SUBMITTED = 4;
    /** Seconds to arrange the cards. */
    static int arrangeSeconds = 90;

    /** Line sizes in wire order: back, middle, front. */
    static final int[] LINE_SIZES = {5, 5, 3};

    /** By seat: the dealt cards, and the submitted lines (null while arranging). */
    private byte[][] dealt = new byte[0][];
    private byte[][][] lines = new byte[0][][];
    private boolean revealed;

    @Override
    public List<State> states() {
        List<State> states = new ArrayList<State>();
        states.add(new State(PREPARE, "prepare", 0, new Command(1, "SUBMIT", "Submit", true, false),
                new Command(2, "HINT", "Hint", false, false)));
        states.add(new State(SUBMITTED, "submitted", 0));
        return states;
    }

    @Override
    public byte beginState() {
        return PREPARE;
    }

    @Override
    public void deal() {
        List<Byte> deck = new ArrayList<Byte>();
        for (byte c = 0; c < 52; c++) {
            deck.add(c);
        }
        Collections.shuffle(deck);
        dealt = new byte[table.seats.length][];
        lines = new byte[table.seats.length][][];
        revealed = false;
        for (CardTable.Seat s : table.matchSeats()) {
            byte[] hand = new byte[13];
            for (int i = 0; i < 13; i++) {
                hand[i] = deck.remove(0);
            }
            dealt[s.id] = hand;
        }
    }

    /** Each seat's three lines: the viewer's own (as dealt, or as submitted) and, once revealed, all. */
    @Override
    public void writeBoard(OutboundMessage m, CardTable.Seat viewer) throws IOException {
        List<CardTable.Seat> seats = table.playing ? table.matchSeats() : new ArrayList<CardTable.Seat>();
        m.writeByte((byte) seats.size());
        for (CardTable.Seat s : seats) {
            m.writeByte(s.id);
            m.writeByte((byte) 3);
            byte[][] shown = lines[s.id] != null ? lines[s.id] : split(dealt[s.id]);
            for (int i = 0; i < 3; i++) {
                m.writeByte((byte) (i + 1));
                if (s == viewer || revealed) {
                    m.writeByte((byte) -1);
                    m.write(shown[i]);
                } else {
                    m.writeByte((byte) LINE_SIZES[i]);
                }
            }
        }
    }

    private static byte[][] split(byte[] hand) {
        return new byte[][] {Arrays.copyOfRange(hand, 0, 5), Arrays.copyOfRange(hand, 5, 10), Arrays.copyOfRange(hand, 10, 13)};
    }

    /** Everyone's time runs on a person's seat; stand-in players submit the stand-in's arrangement at once. */
    @Override
    public void started() throws IOException {
        for (CardTable.Seat s : table.matchSeats()) {
            if (!s.standIn) {
                table.setTurn(s, arrangeSeconds);
                break;
            }
        }
        OutboundMessage m = new OutboundMessage("SET_TURN");
        m.writeByte((byte) -1);                       // every seat
        m.writeShort((short) arrangeSeconds);
        m.writeShort((short) 0);
        table.push(m);
        for (CardTable.Seat s : table.matchSeats()) {
            if (s.standIn) {
                submit(s, arrange(dealt[s.id]));
            }
        }
    }

    @Override
    public boolean command(CardTable.Seat seat, String code, InboundMessage in) throws IOException, Refused {
        switch (code) {
            case "SUBMIT": {
                if (lines[seat.id] != null) {
                    throw new Refused("Your cards are already submitted.");
                }
                byte[][] got = new byte[in.readByte()][];
                for (int i = 0; i < got.length; i++) {
                    got[i] = in.readBytes();
                }
                if (got.length != 3 || !sameCards(got, dealt[seat.id])) {
                    throw new Refused("Arrange the cards you were dealt: five, five and three.");
                }
                submit(seat, got);
                return true;
            }
            case "HINT": {
                byte[][] hint = arrange(dealt[seat.id]);
                for (int i = 0; i < 3; i++) {
                    OutboundMessage m = new OutboundMessage("SET_CARDS");
                    m.writeByte(seat.id);
                    m.writeByte((byte) (i + 1));
                    m.writeByte((byte) -1);
                    m.write(hint[i]);
                    table.pushTo(seat, m);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** The time to arrange ran out (or the timed player left): the rest get the stand-in's arrangement. */
    @Override
    public void timeout(CardTable.Seat seat) throws IOException {
        for (CardTable.Seat s : table.matchSeats()) {
            if (lines[s.id] == null) {
                submit(s, arrange(dealt[s.id]));
            }
        }
    }

    @Override
    public void standInMove(CardTable.Seat seat) throws IOException {
        timeout(seat);
    }

    /** Takes the seat's lines (SET_PLAYER_ATTR "done"); when all are in, the hands are compared. */
    private void submit(CardTable.Seat seat, byte[][] arranged) throws IOException {
        lines[seat.id] = arranged;
        table.enterState(seat, SUBMITTED);
        OutboundMessage m = new OutboundMessage("SET_PLAYER_ATTR");
        m.writeByte(seat.id);
        m.writeAscii("done");
        m.writeAscii("");
        m.writeByte((byte) 0);
        table.push(m);
        for (CardTable.Seat s : table.matchSeats()) {
            if (lines[s.id] == null) {
                return;
            }
        }
        reveal();
    }

    /**
     * Shows every hand (SHOW_PLAYER_CARD), compares each line with every other seat (DROP: one round,
     * each seat's three lines with their hand names and points) and ends the match: a point is worth
     * the table's bet amount.
     */
    private void reveal() throws IOException {
        revealed = true;
        List<CardTable.Seat> seats = table.matchSeats();
        PokerHand[][] hands = new PokerHand[table.seats.length][];
        boolean[] misSet = new boolean[table.seats.length];
        for (CardTable.Seat s : seats) {
            hands[s.id] = hands(lines[s.id]);
            misSet[s.id] = misSet(hands[s.id]);
            OutboundMessage m = new OutboundMessage("SHOW_PLAYER_CARD");
            m.writeByte(s.id);
            byte[] all = new byte[13];
            System.arraycopy(lines[s.id][0], 0, all, 0, 5);
            System.arraycopy(lines[s.id][1], 0, all, 5, 5);
            System.arraycopy(lines[s.id][2], 0, all, 10, 3);
            m.write(all);
            m.writeAscii("");                         // no bundle icon
            m.writeShort((short) 0);
            table.push(m);
        }
        int[][] points = new int[table.seats.length][3];
        for (CardTable.Seat a : seats) {
            for (CardTable.Seat b : seats) {
                if (a != b) {
                    int[] p = compare(hands[a.id], misSet[a.id], hands[b.id], misSet[b.id]);
                    for (int i = 0; i < 3; i++) {
                        points[a.id][i] += p[i];
                    }
                }
            }
        }
        OutboundMessage drop = new OutboundMessage("DROP");
        drop.writeByte((byte) 8);                     // 0.8 s a line
        drop.writeByte((byte) 1);
        drop.writeByte((byte) seats.size());
        byte[] grades = new byte[table.seats.length];
        long[] earnings = new long[table.seats.length];
        StringBuilder message = new StringBuilder();
        for (CardTable.Seat s : seats) {
            drop.writeByte(s.id);
            drop.writeAscii("");
            drop.writeAscii("");
            drop.writeByte((byte) 0);
            drop.writeByte((byte) 3);
            int total = 0;
            for (int i = 0; i < 3; i++) {
                drop.writeByte((byte) (i + 1));
                drop.writeString(misSet[s.id] ? "Mis-set" : hands[s.id][i].name());
                drop.writeByte((byte) points[s.id][i]);
                total += points[s.id][i];
            }
            earnings[s.id] = (long) total * table.betAmount();
            grades[s.id] = (byte) (total > 0 ? 11 : total < 0 ? 12 : 10);
            message.append(message.length() == 0 ? "" : "\n").append(s.player.fullName).append(": ")
                    .append(total > 0 ? "+" : "").append(total).append(misSet[s.id] ? " (mis-set hand)" : "");
        }
        table.push(drop);
        table.endMatch(grades, earnings, message.toString());
    }

    /** An arrangement the stand-in computes: the best five as the back, the best five of the rest as the middle. */
    static byte[][] arrange(byte[] cards) {
        PokerHand back = PokerHand.best(cards);
        byte[] rest = without(cards, back.cards);
        PokerHand middle = PokerHand.best(rest);
        return new byte[][] {back.cards, middle.cards, without(rest, middle.cards)};
    }

    private static byte[] without(byte[] cards, byte[] taken) {
        byte[] rest = new byte[cards.length - taken.length];
        int n = 0;
        for (byte c : cards) {
            boolean found = false;
            for (byte t : taken) {
                found |= t == c;
            }
            if (!found) {
                rest[n++] = c;
            }
        }
        return rest;
    }

    /** The three lines' hands, back first. */
    static PokerHand[] hands(byte[][] lines) {
        PokerHand[] hands = new PokerHand[3];
        for (int i = 0; i < 3; i++) {
            hands[i] = PokerHand.of(lines[i]);
        }
        return hands;
    }

    /** Mis-set: the middle beats the back, or the front beats the middle. */
    static boolean misSet(PokerHand[] hands) {
        return hands[1].compareTo(hands[0]) > 0 || hands[2].compareTo(hands[1]) > 0;
    }

    /**
     * Points of each line of hand a against hand b: +1 won, -1 lost, 0 tie. A mis-set hand loses every
     * line to a hand that is not; two mis-set hands tie.
     */
    static int[] compare(PokerHand[] a, boolean aMisSet, PokerHand[] b, boolean bMisSet) {
        int[] points = new int[3];
        for (int i = 0; i < 3; i++) {
            points[i] = aMisSet || bMisSet ? (aMisSet == bMisSet ? 0 : aMisSet ? -1 : 1)
                    : Integer.signum(a[i].compareTo(b[i]));
        }
        return points;
    }

    /** Whether the lines hold exactly the dealt cards, five, five and three. */
    static boolean sameCards(byte[][] lines, byte[] dealt) {
        List<Byte> all = new ArrayList<Byte>();
        for (int i = 0; i < 3; i++) {
            if (lines[i].length != LINE_SIZES[i]) {
                return false;
            }
            for (byte c : lines[i]) {
                all.add(c);
            }
        }
        byte[] sorted = dealt.clone();
        Arrays.sort(sorted);
        byte[] got = new byte[all.size()];
        for (int i = 0; i < got.length; i++) {
            got[i] = all.get(i);
        }
        Arrays.sort(got);
        return Arrays.equals(sorted, got);
    }
}

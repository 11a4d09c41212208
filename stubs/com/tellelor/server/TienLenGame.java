/*
 * Stand-in for the game server: the rules of Tien Len ("1") at one table. Cards are the server ids
 * the client sends and reads (CardUtil): 0-12 hearts, 13-25 diamonds, 26-38 clubs, 39-51 spades,
 * ace at +0 up to king at +12. A play must be the same kind of combination as the one on the table
 * and higher (its top card higher); 2s can be cut by four of a kind or runs of pairs. 13 cards a
 * seat; the holder of the lowest card leads; who passes is out until the round ends; the first to
 * play out his hand wins, the others pay the bet amount.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class TienLenGame extends TableGame {

    static final byte WAIT = 3, PLAY = 4;

    private final List<List<Byte>> hands = new ArrayList<List<Byte>>();
    /** The combination to beat; empty when the turn's player leads. */
    private List<Byte> onTable = new ArrayList<Byte>();
    private CardTable.Seat lastPlayed;
    private final Set<CardTable.Seat> passed = new HashSet<CardTable.Seat>();
    /** Shuffles the deck; a test may seed it to deal known cards. */
    public static Random random = new Random();

    @Override
    public List<State> states() {
        List<State> states = new ArrayList<State>();
        states.add(new State(WAIT, "wait", 0));
        states.add(new State(PLAY, "play", 0, new Command(1, "FIRE_CARD", "Play", true, false),
                new Command(2, "PASS_TURN", "Pass", false, false)));
        return states;
    }

    @Override
    public byte beginState() {
        return WAIT;
    }

    @Override
    public void deal() {
        List<Byte> deck = new ArrayList<Byte>();
        for (byte c = 0; c < 52; c++) {
            deck.add(c);
        }
        Collections.shuffle(deck, random);
        hands.clear();
        for (int i = 0; i < table.seats.length; i++) {
            hands.add(new ArrayList<Byte>(table.seats[i].inMatch ? deck.subList(13 * i, 13 * i + 13) : deck.subList(0, 0)));
        }
        onTable = new ArrayList<Byte>();
        passed.clear();
    }

    /** Each seat's hand in line 1 (the viewer's face up, others' backs), then the cards to beat in the centre. */
    @Override
    public void writeBoard(OutboundMessage m, CardTable.Seat viewer) throws IOException {
        List<CardTable.Seat> seats = table.playing ? table.matchSeats() : new ArrayList<CardTable.Seat>();
        m.writeByte((byte) (seats.size() + (onTable.isEmpty() || !table.playing ? 0 : 1)));
        for (CardTable.Seat s : seats) {
            m.writeByte(s.id);
            m.writeByte((byte) 1);
            m.writeByte((byte) 1);
            if (s == viewer) {
                m.writeByte((byte) -1);
                m.write(bytes(hands.get(s.id)));
            } else {
                m.writeByte((byte) hands.get(s.id).size());
            }
        }
        if (!seats.isEmpty() && !onTable.isEmpty()) {
            m.writeByte((byte) -1);
            m.writeByte((byte) 1);
            m.writeByte((byte) 1);
            m.writeByte((byte) -1);
            m.write(bytes(onTable));
        }
    }

    /** The holder of the lowest card leads. */
    @Override
    public void started() throws IOException {
        CardTable.Seat first = null;
        for (CardTable.Seat s : table.matchSeats()) {
            if (first == null || power(sorted(hands.get(s.id)).get(0)) < power(sorted(hands.get(first.id)).get(0))) {
                first = s;
            }
        }
        turn(first);
    }

    private void turn(CardTable.Seat seat) throws IOException {
        for (CardTable.Seat s : table.matchSeats()) {
            table.enterState(s, s == seat ? PLAY : WAIT);
        }
        table.setTurn(seat, CardTable.turnSeconds);
    }

    // FIRE_CARD: bytes cards; PASS_TURN: nothing
    @Override
    public boolean command(CardTable.Seat seat, String code, InboundMessage in) throws IOException, Refused {
        if (!code.equals("FIRE_CARD") && !code.equals("PASS_TURN")) {
            return false;
        }
        if (seat != table.turnSeat) {
            throw new Refused("Wait for your turn.");
        }
        if (code.equals("PASS_TURN")) {
            pass(seat);
            return true;
        }
        List<Byte> cards = new ArrayList<Byte>();
        for (byte c : in.readBytes()) {
            cards.add(c);
        }
        if (!hands.get(seat.id).containsAll(cards) || new HashSet<Byte>(cards).size() != cards.size()) {
            throw new Refused("These cards are not in your hand.");
        }
        if (!beats(cards, onTable)) {
            throw new Refused(kind(cards) == NONE ? "These cards make no combination."
                    : "These cards do not beat the cards on the table.");
        }
        play(seat, cards);
        return true;
    }

    private void play(CardTable.Seat seat, List<Byte> cards) throws IOException {
        hands.get(seat.id).removeAll(cards);
        onTable = cards;
        lastPlayed = seat;
        OutboundMessage m = new OutboundMessage("MOVE");
        m.write(bytes(cards));
        m.writeByte(seat.id);
        m.writeByte((byte) 1);
        m.writeByte((byte) -1);
        m.writeByte((byte) 1);
        m.writeByte((byte) -1);
        table.push(m);
        if (hands.get(seat.id).isEmpty()) {
            end(seat);
        } else {
            next(seat);
        }
    }

    private void pass(CardTable.Seat seat) throws IOException, Refused {
        if (onTable.isEmpty()) {
            throw new Refused("You lead this round: play a card.");
        }
        passed.add(seat);
        next(seat);
    }

    /** The next player still in the round; when all others passed, the last to play leads a new round. */
    private void next(CardTable.Seat from) throws IOException {
        CardTable.Seat s = table.nextSeat(from);
        while (passed.contains(s) && s != lastPlayed) {
            s = table.nextSeat(s);
        }
        if (s == lastPlayed) {
            onTable = new ArrayList<Byte>();
            passed.clear();
            OutboundMessage m = new OutboundMessage("CLEAR_CARDS");
            m.writeByte((byte) -1);
            m.writeByte((byte) 1);
            table.push(m);
        }
        turn(s);
    }

    /** The remaining hands are shown; the winner takes the bet amount from each other player. */
    private void end(CardTable.Seat winner) throws IOException {
        List<CardTable.Seat> seats = table.matchSeats();
        byte[] grades = new byte[table.seats.length];
        long[] earnings = new long[table.seats.length];
        for (CardTable.Seat s : seats) {
            if (s != winner) {
                OutboundMessage m = new OutboundMessage("SHOW_PLAYER_CARD");
                m.writeByte(s.id);
                m.write(bytes(hands.get(s.id)));
                table.push(m);
                grades[s.id] = 2;
                for (CardTable.Seat o : seats) {
                    if (o != winner && hands.get(o.id).size() < hands.get(s.id).size()) {
                        grades[s.id]++;
                    }
                }
                earnings[s.id] = -table.betAmount();
                earnings[winner.id] += table.betAmount();
            }
        }
        grades[winner.id] = 1;
        table.endMatch(grades, earnings, "");
    }

    @Override
    public void standInMove(CardTable.Seat seat) throws IOException {
        List<Byte> cards = standInPlay(hands.get(seat.id), onTable);
        if (cards == null) {
            passed.add(seat);
            next(seat);
        } else {
            play(seat, cards);
        }
    }

    static byte[] bytes(List<Byte> cards) {
        byte[] b = new byte[cards.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = cards.get(i);
        }
        return b;
    }

    static final int NONE = 0, SINGLE = 1, PAIR = 2, TRIPLE = 3, QUAD = 4, STRAIGHT = 5, PAIR_RUN = 6;

    /** 3 lowest up to K = 13, A = 14, 2 = 15. */
    static int value(byte card) {
        int rank = card % 13 + 1;
        return rank <= 2 ? rank + 13 : rank;
    }

    /** Value, then suit: spades < clubs < diamonds < hearts. */
    static int power(byte card) {
        return value(card) * 4 + 3 - card / 13;
    }

    static final Comparator<Byte> BY_POWER = new Comparator<Byte>() {
        @Override
        public int compare(Byte a, Byte b) {
            return power(a) - power(b);
        }
    };

    static List<Byte> sorted(List<Byte> cards) {
        List<Byte> s = new ArrayList<Byte>(cards);
        Collections.sort(s, BY_POWER);
        return s;
    }

    static int top(List<Byte> cards) {
        return power(sorted(cards).get(cards.size() - 1));
    }

    /** The kind of combination, NONE when the cards make none. */
    static int kind(List<Byte> cards) {
        List<Byte> s = sorted(cards);
        int n = s.size();
        if (n == 0) {
            return NONE;
        }
        boolean same = true, straight = n >= 3, pairRun = n >= 6 && n % 2 == 0;
        for (int i = 1; i < n; i++) {
            same &= value(s.get(i)) == value(s.get(0));
            straight &= value(s.get(i)) == value(s.get(i - 1)) + 1;
            pairRun &= value(s.get(i)) == value(s.get(i - 1)) + (i % 2 == 0 ? 1 : 0);
        }
        if (same) {
            return n <= 4 ? n : NONE;
        }
        boolean noTwo = value(s.get(n - 1)) < 15;
        if (straight && noTwo) {
            return STRAIGHT;
        }
        return pairRun && noTwo ? PAIR_RUN : NONE;
    }

    /** Whether the play may go on the table (empty table: any combination). */
    static boolean beats(List<Byte> play, List<Byte> table) {
        int k = kind(play);
        if (k == NONE || table.isEmpty()) {
            return k != NONE;
        }
        int t = kind(table);
        if (k == t && play.size() == table.size()) {
            return top(play) > top(table);
        }
        boolean twos = value(sorted(table).get(0)) == 15;
        return k == QUAD && (t == SINGLE || t == PAIR) && twos
                || k == PAIR_RUN && t == SINGLE && twos
                || k == PAIR_RUN && t == PAIR && twos && play.size() >= 8
                || k == QUAD && t == PAIR_RUN && table.size() == 6
                || k == PAIR_RUN && (t == PAIR_RUN || t == QUAD) && play.size() > Math.max(table.size(), 6);
    }

    /**
     * The combinations of a hand: singles, cards of one value, straights and pair runs (lowest
     * suits below their top card, every card of the top value tried).
     */
    static List<List<Byte>> combinations(List<Byte> hand) {
        List<Byte> s = sorted(hand);
        List<List<Byte>> all = new ArrayList<List<Byte>>();
        for (int i = 0; i < s.size(); i++) {
            for (int j = i; j < s.size() && value(s.get(j)) == value(s.get(i)); j++) {
                all.add(new ArrayList<Byte>(s.subList(i, j + 1)));
                if (j > i + 1) {
                    all.add(new ArrayList<Byte>(s.subList(i, i + 1)));
                    all.get(all.size() - 1).add(s.get(j));
                }
            }
        }
        for (int per = 1; per <= 2; per++) {
            for (int start = 3; start <= 12; start++) {
                List<Byte> run = new ArrayList<Byte>();
                for (int v = start; v <= 14; v++) {
                    List<Byte> ofValue = new ArrayList<Byte>();
                    for (byte c : s) {
                        if (value(c) == v) {
                            ofValue.add(c);
                        }
                    }
                    if (ofValue.size() < per) {
                        break;
                    }
                    for (int top = per - 1; top < ofValue.size(); top++) {
                        List<Byte> c = new ArrayList<Byte>(run);
                        c.addAll(ofValue.subList(0, per - 1));
                        c.add(ofValue.get(top));
                        if (c.size() >= 3 * per) {
                            all.add(c);
                        }
                    }
                    run.addAll(ofValue.subList(0, per));
                }
            }
        }
        return all;
    }

    /**
     * A stand-in player's play: the smallest combination that beats the table, or null (pass);
     * leading, the biggest combination holding its lowest card.
     */
    static List<Byte> standInPlay(List<Byte> hand, List<Byte> table) {
        List<Byte> best = null;
        byte lowest = sorted(hand).get(0);
        for (List<Byte> c : combinations(hand)) {
            if (!beats(c, table)) {
                continue;
            }
            if (table.isEmpty()) {
                if (c.contains(lowest) && (best == null || c.size() > best.size())) {
                    best = c;
                }
            } else if (best == null || c.size() < best.size() || c.size() == best.size() && top(c) < top(best)) {
                best = c;
            }
        }
        return best;
    }
}

/*
 * Stand-in for the game server: the rules of Phom ("0") at one table. Cards are the server ids the
 * client sends and reads (CardUtil): suit = id / 13, rank = id % 13 + 1 (ace 1 ... king 13), a
 * card's points its rank. A band is three or more cards of one rank, or three or more of one suit
 * in a row (ace low). Lowest points of the cards not laid down win; a hand all in bands is
 * "full_band". The first seat gets 9 cards, the others 8, the rest is the deck in the centre. A
 * turn: draw (TAKE) or take the last discard if it makes a band (EAT), then discard (REMOVE); before
 * the fourth discard the bands are laid down (DROP_BAND, DROP_AVAILABLE_BAND; IGNORE ends that step)
 * and cards may be sent onto other players' bands (SEND_CARD). After four discards a seat the match
 * ends; each grade below the first pays the bet amount once more than the grade above.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PhomGame extends TableGame {

    static final byte WAIT = 3, TAKE = 4, DROP = 5, REMOVE = 6, SEND = 7;
    /** Lines of a seat (1-based on the wire): hand, eaten cards, laid-down bands, discards. */
    static final int HAND = 1, EATEN = 2, LAID = 3, DISCARDS = 4;

    /** By seat id, the four lines (index 0 unused). */
    private final List<List<List<Byte>>> lines = new ArrayList<List<List<Byte>>>();
    /** By seat id, the bands laid down (for SEND_CARD). */
    private final List<List<List<Byte>>> bands = new ArrayList<List<List<Byte>>>();
    private final List<Byte> deck = new ArrayList<Byte>();
    private CardTable.Seat first, lastDiscarder;
    /** Shuffles the deck and picks the first seat; a test may seed it to deal known cards. */
    public static Random random = new Random();

    @Override
    public List<State> states() {
        List<State> states = new ArrayList<State>();
        states.add(new State(WAIT, "wait", 0));
        states.add(new State(TAKE, "take", 0, new Command(1, "TAKE", "Draw", false, false),
                new Command(2, "EAT", "Eat", false, false)));
        states.add(new State(DROP, "drop", 0, new Command(1, "DROP_AVAILABLE_BAND", "Lay down all", false, false),
                new Command(2, "DROP_BAND", "Lay down", true, false), new Command(3, "IGNORE", "Done", false, false)));
        states.add(new State(REMOVE, "remove", 1, new Command(1, "REMOVE", "Discard", true, false)));
        states.add(new State(SEND, "send", 1, new Command(1, "REMOVE", "Discard", true, false),
                new Command(2, "SEND_CARD", "Send", true, false)));
        return states;
    }

    @Override
    public byte beginState() {
        return WAIT;
    }

    private List<Byte> line(CardTable.Seat s, int line) {
        return lines.get(s.id).get(line);
    }

    @Override
    public void deal() {
        deck.clear();
        for (byte c = 0; c < 52; c++) {
            deck.add(c);
        }
        Collections.shuffle(deck, random);
        List<CardTable.Seat> seats = table.matchSeats();
        first = seats.get(random.nextInt(seats.size()));
        lines.clear();
        bands.clear();
        for (CardTable.Seat s : table.seats) {
            lines.add(new ArrayList<List<Byte>>());
            bands.add(new ArrayList<List<Byte>>());
            for (int l = 0; l <= DISCARDS; l++) {
                lines.get(s.id).add(new ArrayList<Byte>());
            }
            for (int i = 0; s.inMatch && i < (s == first ? 9 : 8); i++) {
                line(s, HAND).add(deck.remove(0));
            }
        }
        lastDiscarder = null;
    }

    /** The four lines of each seat (the viewer's hand face up, others' backs), then the deck in the centre. */
    @Override
    public void writeBoard(OutboundMessage m, CardTable.Seat viewer) throws IOException {
        List<CardTable.Seat> seats = table.playing ? table.matchSeats() : new ArrayList<CardTable.Seat>();
        m.writeByte((byte) (seats.isEmpty() ? 0 : seats.size() + 1));
        for (CardTable.Seat s : seats) {
            m.writeByte(s.id);
            m.writeByte((byte) DISCARDS);
            for (int l = HAND; l <= DISCARDS; l++) {
                m.writeByte((byte) l);
                if (l == HAND && s != viewer) {
                    m.writeByte((byte) line(s, l).size());
                } else {
                    m.writeByte((byte) -1);
                    m.write(TienLenGame.bytes(line(s, l)));
                }
            }
        }
        if (!seats.isEmpty()) {
            m.writeByte((byte) -1);
            m.writeByte((byte) 1);
            m.writeByte((byte) 1);
            m.writeByte((byte) deck.size());
        }
    }

    /** The first seat has 9 cards: it starts by discarding. */
    @Override
    public void started() throws IOException {
        turn(first, REMOVE);
    }

    private void turn(CardTable.Seat seat, byte state) throws IOException {
        for (CardTable.Seat s : table.matchSeats()) {
            table.enterState(s, s == seat ? state : WAIT);
        }
        if (state == TAKE && canEat(seat)) {
            highlight(seat, 1);
        }
        table.setTurn(seat, CardTable.turnSeconds);
    }

    private boolean canEat(CardTable.Seat seat) {
        return lastDiscarder != null && canEat(last(line(lastDiscarder, DISCARDS)), line(seat, HAND));
    }

    private static byte last(List<Byte> cards) {
        return cards.get(cards.size() - 1);
    }

    /** HIGHLIGHT of the last discard to the seat (1 on, 0 off). */
    private void highlight(CardTable.Seat seat, int on) throws IOException {
        OutboundMessage m = new OutboundMessage("HIGHLIGHT");
        m.writeByte(last(line(lastDiscarder, DISCARDS)));
        m.writeByte((byte) on);
        table.pushTo(seat, m);
    }

    /** MOVE of the cards between lines (slot -1 = the deck) to all; backs to those who must not see them. */
    private void move(final List<Byte> cards, final CardTable.Seat from, int fromLine, final CardTable.Seat to, int toLine)
            throws IOException {
        final boolean hidden = from == null;
        table.pushEach("MOVE", (m, viewer) -> {
            byte[] ids = TienLenGame.bytes(cards);
            for (int i = 0; hidden && viewer != to && i < ids.length; i++) {
                ids[i] = -1;
            }
            m.write(ids);
            m.writeByte(from == null ? -1 : from.id);
            m.writeByte((byte) fromLine);
            m.writeByte(to.id);
            m.writeByte((byte) toLine);
            m.writeByte((byte) -1);
        });
        (from == null ? deck : line(from, fromLine)).removeAll(cards);
        line(to, toLine).addAll(cards);
    }

    // TAKE, EAT, DROP_AVAILABLE_BAND, IGNORE: nothing; DROP_BAND: bytes cards; REMOVE, SEND_CARD: byte card
    @Override
    public boolean command(CardTable.Seat seat, String code, InboundMessage in) throws IOException, Refused {
        boolean mine = false, offered = false;
        for (State state : states()) {
            for (Command c : state.commands) {
                mine |= c.code.equals(code);
                offered |= c.code.equals(code) && state.id == seat.stateId;
            }
        }
        if (!mine) {
            return false;
        }
        if (seat != table.turnSeat || !offered) {
            throw new Refused("Not now.");
        }
        List<Byte> cards = new ArrayList<Byte>();
        if (code.equals("REMOVE") || code.equals("SEND_CARD")) {
            cards.add(in.readByte());
        } else if (code.equals("DROP_BAND")) {
            for (byte c : in.readBytes()) {
                cards.add(c);
            }
        }
        if (!line(seat, HAND).containsAll(cards)) {
            throw new Refused("These cards are not in your hand.");
        }
        switch (code) {
            case "TAKE":
                take(seat);
                break;
            case "EAT":
                if (!canEat(seat)) {
                    throw new Refused("This card makes no band with your cards.");
                }
                highlight(seat, 0);
                move(Collections.singletonList(last(line(lastDiscarder, DISCARDS))), lastDiscarder, DISCARDS, seat, EATEN);
                taken(seat);
                break;
            case "DROP_BAND":
                dropBand(seat, cards);
                break;
            case "DROP_AVAILABLE_BAND":
                dropAll(seat);
                break;
            case "SEND_CARD":
                send(seat, cards);
                break;
            case "IGNORE":
                table.enterState(seat, SEND);
                break;
            default:
                discard(seat, cards.get(0));
        }
        return true;
    }

    private void take(CardTable.Seat seat) throws IOException {
        if (canEat(seat)) {
            highlight(seat, 0);
        }
        move(Collections.singletonList(deck.get(0)), null, 1, seat, HAND);
        taken(seat);
    }

    /** After a draw: a hand all in bands ends the match; before the last discard the bands are laid down. */
    private void taken(CardTable.Seat seat) throws IOException {
        List<Byte> all = new ArrayList<Byte>(line(seat, HAND));
        all.addAll(line(seat, EATEN));
        if (loose(all, bestBands(all)).isEmpty()) {
            OutboundMessage m = new OutboundMessage("SET_PLAYER_ATTR");
            m.writeByte(seat.id);
            m.writeAscii("full_band");
            m.writeAscii("");
            m.writeByte((byte) 1);
            table.push(m);
            end(seat);
            return;
        }
        table.enterState(seat, line(seat, DISCARDS).size() == 3 ? DROP : REMOVE);
    }

    /** The cards, with one eaten card if they need it, go down as a band. */
    private void dropBand(CardTable.Seat seat, List<Byte> cards) throws IOException, Refused {
        List<Byte> band = new ArrayList<Byte>(cards);
        for (byte eaten : line(seat, EATEN)) {
            if (!isBand(band)) {
                band.add(eaten);
                if (!isBand(band)) {
                    band.remove(band.size() - 1);
                }
            }
        }
        if (!isBand(band)) {
            throw new Refused("These cards make no band.");
        }
        lay(seat, band);
    }

    private void lay(CardTable.Seat seat, List<Byte> band) throws IOException {
        List<Byte> fromHand = new ArrayList<Byte>(band);
        fromHand.retainAll(line(seat, HAND));
        List<Byte> eaten = new ArrayList<Byte>(band);
        eaten.removeAll(fromHand);
        move(fromHand, seat, HAND, seat, LAID);
        if (!eaten.isEmpty()) {
            move(eaten, seat, EATEN, seat, LAID);
        }
        bands.get(seat.id).add(band);
    }

    private void dropAll(CardTable.Seat seat) throws IOException {
        List<Byte> all = new ArrayList<Byte>(line(seat, HAND));
        all.addAll(line(seat, EATEN));
        for (List<Byte> band : bestBands(all)) {
            lay(seat, band);
        }
        table.enterState(seat, SEND);
    }

    /** Each card goes onto a band of another player that it extends. */
    private void send(CardTable.Seat seat, List<Byte> cards) throws IOException, Refused {
        for (byte c : cards) {
            CardTable.Seat to = null;
            for (CardTable.Seat s : table.matchSeats()) {
                for (List<Byte> band : s == seat ? new ArrayList<List<Byte>>() : bands.get(s.id)) {
                    List<Byte> longer = new ArrayList<Byte>(band);
                    longer.add(c);
                    if (to == null && isBand(longer)) {
                        band.add(c);
                        to = s;
                    }
                }
            }
            if (to == null) {
                throw new Refused("No band on the table takes this card.");
            }
            move(Collections.singletonList(c), seat, HAND, to, LAID);
        }
    }

    private void discard(CardTable.Seat seat, byte card) throws IOException {
        move(Collections.singletonList(card), seat, HAND, seat, DISCARDS);
        lastDiscarder = seat;
        CardTable.Seat next = table.nextSeat(seat);
        if (line(next, DISCARDS).size() == 4 || deck.isEmpty()) {
            end(null);
        } else {
            turn(next, TAKE);
        }
    }

    /** Hands shown; grades by the points of the cards not laid down (the full band first). */
    private void end(CardTable.Seat fullBand) throws IOException {
        List<CardTable.Seat> seats = table.matchSeats();
        byte[] grades = new byte[table.seats.length];
        long[] earnings = new long[table.seats.length];
        int[] points = new int[table.seats.length];
        for (CardTable.Seat s : seats) {
            OutboundMessage m = new OutboundMessage("SHOW_PLAYER_CARD");
            m.writeByte(s.id);
            m.write(TienLenGame.bytes(line(s, HAND)));
            table.push(m);
            points[s.id] = s == fullBand ? -1 : points(line(s, HAND)) + points(line(s, EATEN));
        }
        CardTable.Seat winner = null;
        for (CardTable.Seat s : seats) {
            grades[s.id] = 1;
            for (CardTable.Seat o : seats) {
                if (points[o.id] < points[s.id] || points[o.id] == points[s.id] && o.id < s.id) {
                    grades[s.id]++;
                }
            }
            if (grades[s.id] == 1) {
                winner = s;
            }
        }
        for (CardTable.Seat s : seats) {
            earnings[s.id] -= (long) (grades[s.id] - 1) * table.betAmount();
            earnings[winner.id] += (long) (grades[s.id] - 1) * table.betAmount();
        }
        table.endMatch(grades, earnings, "");
    }

    /** Draws, lays down its bands before the last discard, discards its highest loose card. */
    @Override
    public void standInMove(CardTable.Seat seat) throws IOException {
        if (seat.stateId == TAKE) {
            take(seat);
        }
        if (seat.stateId == DROP) {
            dropAll(seat);
        }
        if (seat.stateId == REMOVE || seat.stateId == SEND) {
            discard(seat, standInDiscard(line(seat, HAND)));
        }
    }

    static int rank(byte card) {
        return card % 13 + 1;
    }

    static boolean isBand(List<Byte> cards) {
        List<Byte> s = new ArrayList<Byte>(cards);
        Collections.sort(s);
        boolean sameRank = true, run = true;
        for (int i = 1; i < s.size(); i++) {
            sameRank &= rank(s.get(i)) == rank(s.get(0));
            run &= s.get(i) / 13 == s.get(0) / 13 && s.get(i) == s.get(i - 1) + 1;
        }
        return s.size() >= 3 && (sameRank || run);
    }

    /** Every band the cards hold: sets of one rank (each three of four too) and runs of one suit. */
    static List<List<Byte>> bands(List<Byte> cards) {
        List<List<Byte>> bands = new ArrayList<List<Byte>>();
        for (int r = 1; r <= 13; r++) {
            List<Byte> set = new ArrayList<Byte>();
            for (byte c : cards) {
                if (rank(c) == r) {
                    set.add(c);
                }
            }
            if (set.size() >= 3) {
                bands.add(set);
            }
            for (int i = 0; set.size() == 4 && i < 4; i++) {
                List<Byte> three = new ArrayList<Byte>(set);
                three.remove(i);
                bands.add(three);
            }
        }
        for (byte first : cards) {
            List<Byte> run = new ArrayList<Byte>();
            run.add(first);
            for (byte next = (byte) (first + 1); rank(next) > 1 && cards.contains(next); next++) {
                run.add(next);
                if (run.size() >= 3) {
                    bands.add(new ArrayList<Byte>(run));
                }
            }
        }
        return bands;
    }

    static int points(List<Byte> cards) {
        int p = 0;
        for (byte c : cards) {
            p += rank(c);
        }
        return p;
    }

    /** Bands that do not share a card and leave the fewest points loose. */
    static List<List<Byte>> bestBands(List<Byte> cards) {
        return best(bands(cards), 0, new ArrayList<Byte>(), new ArrayList<List<Byte>>(), cards);
    }

    private static List<List<Byte>> best(List<List<Byte>> bands, int from, List<Byte> used, List<List<Byte>> chosen, List<Byte> cards) {
        List<List<Byte>> best = new ArrayList<List<Byte>>(chosen);
        for (int i = from; i < bands.size(); i++) {
            if (!Collections.disjoint(bands.get(i), used)) {
                continue;
            }
            used.addAll(bands.get(i));
            chosen.add(bands.get(i));
            List<List<Byte>> b = best(bands, i + 1, used, chosen, cards);
            if (points(loose(cards, b)) < points(loose(cards, best))) {
                best = b;
            }
            chosen.remove(chosen.size() - 1);
            used.subList(used.size() - bands.get(i).size(), used.size()).clear();
        }
        return best;
    }

    /** The cards in none of the bands. */
    static List<Byte> loose(List<Byte> cards, List<List<Byte>> bands) {
        List<Byte> loose = new ArrayList<Byte>(cards);
        for (List<Byte> band : bands) {
            loose.removeAll(band);
        }
        return loose;
    }

    /** Whether the card makes a band with cards of the hand. */
    static boolean canEat(byte card, List<Byte> hand) {
        List<Byte> cards = new ArrayList<Byte>(hand);
        cards.add(card);
        for (List<Byte> band : bands(cards)) {
            if (band.contains(card)) {
                return true;
            }
        }
        return false;
    }

    /** A stand-in player's discard: its highest loose card (highest card if none is loose). */
    static byte standInDiscard(List<Byte> hand) {
        List<Byte> loose = loose(hand, bestBands(hand));
        byte pick = -1;
        for (byte c : loose.isEmpty() ? hand : loose) {
            if (pick < 0 || rank(c) > rank(pick)) {
                pick = c;
            }
        }
        return pick;
    }
}

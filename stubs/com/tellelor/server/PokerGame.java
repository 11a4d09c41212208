/*
 * Stand-in for the game server: Poker ("poker", six seats) at a table of the stand-in's table runner.
 * Players bring chips to the table (SET_BUY_IN_AMOUNT, kept as the account's hold), post the blinds,
 * get two hole cards and bet in four rounds (FOLD_REQ, CHECK_REQ, CALL_REQ, RAISE_REQ) while the
 * flop, turn and river are dealt; the best hand of the showdown takes the pot. Stand-in players call
 * or check, and fold when a call would take more than half of their chips. Plain rules, not the real
 * server's.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class PokerGame extends TableGame {
    static final byte WAIT = 3, TO_CALL = 4, TO_CHECK = 5;
    static final int SEATS = 6;

    private final List<Byte> deck = new ArrayList<Byte>();
    private final byte[][] hole = new byte[SEATS][];
    private final List<Byte> board = new ArrayList<Byte>();
    /** Chips each seat put in during the match, and during the betting round. */
    private final long[] bet = new long[SEATS], round = new long[SEATS];
    private final boolean[] folded = new boolean[SEATS], acted = new boolean[SEATS];
    /** The amount each person bought in with last, and whether to buy in again by itself. */
    private final long[] lastBuyIn = new long[SEATS];
    private final boolean[] autoBuyIn = new boolean[SEATS];
    private int dealer = -1;
    private long maxBet;
    private boolean shown;

    @Override
    public int seatCount(Map<String, String> attrs) {
        return SEATS;
    }

    @Override
    public List<State> states() {
        List<State> states = new ArrayList<State>();
        states.add(new State(WAIT, "wait", 0));
        states.add(new State(TO_CALL, "call", 0, new Command(3, "FOLD", "Fold", false, false),
                new Command(2, "CALL", "Call", false, false), new Command(1, "RAISE", "Raise", true, false)));
        states.add(new State(TO_CHECK, "check", 0, new Command(3, "FOLD", "Fold", false, false),
                new Command(2, "CHECK", "Check", false, false), new Command(1, "RAISE", "Raise", true, false)));
        return states;
    }

    @Override
    public byte beginState() {
        return WAIT;
    }

    // ------------------------------------------------------------------ chips at the table

    long hold(Account a) {
        return table.currency() == 0 ? a.chipHoldBalance : a.starHoldBalance;
    }

    private void addHold(Account a, long delta) {
        if (table.currency() == 0) {
            a.chipHoldBalance += delta;
        } else {
            a.starHoldBalance += delta;
        }
    }

    /** The most a player may bring: maxBet times the bet amount. */
    private long maxBuyIn() {
        String maxBet = table.attrs.get("maxBet");
        return (maxBet == null ? 500L : Long.parseLong(maxBet.trim())) * table.betAmount();
    }

    /** Moves the amount from the balance to the seat's chips; BALANCE_CHANGED by seat to the table. */
    private void buyIn(CardTable.Seat seat, long amount) throws IOException, Refused {
        Account a = seat.player;
        if (amount < table.entrance() || amount > maxBuyIn()) {
            throw new Refused("Bring between " + table.entrance() + " and " + maxBuyIn() + ".");
        }
        if (seat.standIn) {
            if (table.currency() == 0) {
                a.chipBalance -= amount;
            } else {
                a.starBalance -= amount;
            }
        } else {
            table.state.changeBalance(a, table.currency(), -amount, "GAME", "Poker buy-in, table " + table.path());
            table.server.pushBalance(a);
        }
        addHold(a, amount);
        table.pushSeatBalance(seat);
    }

    /** REQUEST_BUY_IN to a person who sits (or loads the table seated) with no chips at the table. */
    @Override
    public void loaded(CardTable.Seat seat) throws IOException {
        seated(seat);
    }

    @Override
    public void seated(CardTable.Seat seat) throws IOException {
        if (!seat.standIn && hold(seat.player) == 0) {
            table.pushTo(seat, new OutboundMessage("REQUEST_BUY_IN"));
        }
    }

    /** SET_BUY_IN_AMOUNT: long amount, byte auto (1: buy in again when the chips run out). */
    @Override
    public boolean request(CardTable.Seat seat, String code, InboundMessage in) throws IOException, Refused {
        if (!code.equals("SET_BUY_IN_AMOUNT")) {
            return false;
        }
        long amount = in.readLong();
        autoBuyIn[seat.id] = in.readByte() == 1;
        if (table.playing && seat.inMatch) {
            throw new Refused("Wait until the match is over.");
        }
        buyIn(seat, amount);
        lastBuyIn[seat.id] = amount;
        return true;
    }

    /** The chips go back to the balance when the player gives up the seat. */
    @Override
    public void vacating(CardTable.Seat seat) throws IOException {
        Account a = seat.player;
        long chips = a == null ? 0 : hold(a);
        if (chips > 0) {
            addHold(a, -chips);
            try {
                table.state.changeBalance(a, table.currency(), chips, "GAME", "Poker cash-out, table " + table.path());
            } catch (Refused never) {
                // adding never goes below zero
            }
            if (!seat.standIn) {
                table.server.pushBalance(a);
            }
        }
    }

    /** The pot is paid to the chips at the table, not to the balance. */
    @Override
    public boolean paysItself() {
        return true;
    }

    // ------------------------------------------------------------------ the match

    @Override
    public void deal() throws IOException {
        for (CardTable.Seat s : table.matchSeats()) {
            if (hold(s.player) == 0) {
                try {
                    if (s.standIn || autoBuyIn[s.id] && lastBuyIn[s.id] > 0) {
                        buyIn(s, s.standIn ? maxBuyIn() : lastBuyIn[s.id]);
                    } else if (lastBuyIn[s.id] > 0) {
                        table.pushTo(s, new OutboundMessage("REQUEST_BUY_IN"));
                    }
                } catch (Refused r) {
                    table.pushTo(s, new OutboundMessage("REQUEST_BUY_IN"));
                }
            }
            if (hold(s.player) == 0) {
                s.inMatch = false;
                s.stateId = CardTable.WAIT_START;
            }
        }
        deck.clear();
        for (byte c = 0; c < 52; c++) {
            deck.add(c);
        }
        Collections.shuffle(deck);
        board.clear();
        shown = false;
        maxBet = 0;
        for (int i = 0; i < SEATS; i++) {
            bet[i] = round[i] = 0;
            folded[i] = acted[i] = false;
            hole[i] = null;
        }
        List<CardTable.Seat> seats = table.matchSeats();
        if (seats.size() < 2) {
            for (CardTable.Seat s : seats) {
                s.inMatch = false;
                s.stateId = CardTable.WAIT_START;
            }
            return;
        }
        for (CardTable.Seat s : seats) {
            hole[s.id] = new byte[] {deck.remove(0), deck.remove(0)};
        }
        CardTable.Seat d = table.seat(dealer);
        dealer = (d == null || !d.inMatch ? seats.get(seats.size() - 1) : table.nextSeat(d)).id;
        CardTable.Seat small = table.nextSeat(table.seat(dealer));
        CardTable.Seat big = table.nextSeat(small);
        put(small, Math.min(table.betAmount() / 2, hold(small.player)));
        put(big, Math.min(table.betAmount(), hold(big.player)));
    }

    /** Seat entries with hole cards and bets, then the community cards, then the dealer. */
    @Override
    public void writeBoard(OutboundMessage m, CardTable.Seat viewer) throws IOException {
        List<CardTable.Seat> seats = table.playing ? table.matchSeats() : new ArrayList<CardTable.Seat>();
        long pot = 0;
        for (CardTable.Seat s : seats) {
            pot += bet[s.id] - round[s.id];
        }
        m.writeLong(pot);
        m.writeByte((byte) (seats.size() + (board.isEmpty() ? 0 : 1)));
        for (CardTable.Seat s : seats) {
            m.writeByte(s.id);
            m.writeByte((byte) 1);
            m.writeByte((byte) 1);                    // line type
            if (s == viewer || shown && !folded[s.id]) {
                m.writeByte((byte) -1);
                m.write(hole[s.id]);
            } else {
                m.writeByte((byte) hole[s.id].length);
            }
            m.writeLong(hold(s.player) + bet[s.id]);  // the chips the seat started the match with
            m.writeLong(bet[s.id]);
            m.writeLong(bet[s.id] - round[s.id]);     // what is already in the pot
        }
        if (!board.isEmpty()) {
            m.writeByte((byte) -1);
            m.writeByte((byte) 1);
            m.writeByte((byte) 1);
            m.writeByte((byte) -1);
            m.write(bytes(board));
        }
        m.writeByte((byte) 0);                        // zone id
        m.writeByte(table.betId);
        m.writeByte((byte) dealer);
    }

    @Override
    public void started() throws IOException {
        List<CardTable.Seat> seats = table.matchSeats();
        if (seats.size() < 2) {
            end(new long[SEATS], "");
            return;
        }
        for (CardTable.Seat s : seats) {
            table.pushSeatBalance(s);                 // the blinds left the chips
        }
        proceed(table.nextSeat(table.nextSeat(table.seat(dealer))));
    }

    private void turn(CardTable.Seat seat) throws IOException {
        table.enterState(seat, maxBet > bet[seat.id] ? TO_CALL : TO_CHECK);
        table.setTurn(seat, CardTable.turnSeconds);
    }

    @Override
    public boolean command(CardTable.Seat seat, String code, InboundMessage in) throws IOException, Refused {
        switch (code) {
            case "FOLD_REQ":
            case "CHECK_REQ":
            case "CALL_REQ":
            case "RAISE_REQ":
                break;
            default:
                return false;
        }
        if (seat != table.turnSeat) {
            throw new Refused("It is not your turn.");
        }
        long toCall = maxBet - bet[seat.id];
        switch (code) {
            case "FOLD_REQ":
                fold(seat);
                break;
            case "CHECK_REQ":
                if (toCall > 0) {
                    throw new Refused("Call, raise or fold.");
                }
                check(seat);
                break;
            case "CALL_REQ":
                act(seat, Math.min(toCall, hold(seat.player)), "call");
                break;
            default:
                long amount = in.readLong();
                long offer = toCall + amount;
                if (amount < table.betAmount() || offer > hold(seat.player)) {
                    throw new Refused("Raise between " + table.betAmount() + " and " + (hold(seat.player) - toCall) + ".");
                }
                act(seat, offer, "raise");
        }
        return true;
    }

    /** Calls or checks; folds when the call would take more than half of the chips left. */
    @Override
    public void standInMove(CardTable.Seat seat) throws IOException {
        long toCall = maxBet - bet[seat.id];
        long chips = hold(seat.player);
        if (toCall == 0) {
            check(seat);
        } else if (toCall > chips / 2) {
            fold(seat);
        } else {
            act(seat, toCall, "call");
        }
    }

    /** A person's time ran out: checks if he may, else folds. */
    @Override
    public void timeout(CardTable.Seat seat) throws IOException {
        if (maxBet > bet[seat.id]) {
            fold(seat);
        } else {
            check(seat);
        }
    }

    private void fold(CardTable.Seat seat) throws IOException {
        folded[seat.id] = true;
        OutboundMessage m = new OutboundMessage("FOLD");
        m.writeByte(seat.id);
        table.push(m);
        done(seat);
    }

    private void check(CardTable.Seat seat) throws IOException {
        OutboundMessage m = new OutboundMessage("CHECK");
        m.writeByte(seat.id);
        table.push(m);
        done(seat);
    }

    /** Puts the chips in (a call, a raise, or all the seat has): RAISE to the table. */
    private void act(CardTable.Seat seat, long offer, String text) throws IOException {
        boolean raised = bet[seat.id] + offer > maxBet;
        put(seat, offer);
        if (raised) {
            for (int i = 0; i < SEATS; i++) {
                acted[i] = false;
            }
        }
        OutboundMessage m = new OutboundMessage("RAISE");
        m.writeByte(seat.id);
        m.writeAscii(hold(seat.player) == 0 ? "allin" : text);
        m.writeLong(bet[seat.id]);
        m.writeLong(offer);
        table.push(m);
        done(seat);
    }

    private void put(CardTable.Seat seat, long offer) {
        addHold(seat.player, -offer);
        bet[seat.id] += offer;
        round[seat.id] += offer;
        maxBet = Math.max(maxBet, bet[seat.id]);
    }

    /** After a seat acted. */
    private void done(CardTable.Seat seat) throws IOException {
        acted[seat.id] = true;
        table.enterState(seat, WAIT);
        proceed(seat);
    }

    /** The turn of the first seat after this one that has to act; else the next card(s) or the end. */
    private void proceed(CardTable.Seat seat) throws IOException {
        List<CardTable.Seat> in = new ArrayList<CardTable.Seat>();
        for (CardTable.Seat s : table.matchSeats()) {
            if (!folded[s.id]) {
                in.add(s);
            }
        }
        if (in.size() == 1) {
            collect();
            pay(in);
            return;
        }
        CardTable.Seat next = seat;
        for (int i = 0; i < SEATS; i++) {
            next = table.nextSeat(next);
            if (mayAct(next)) {
                turn(next);
                return;
            }
        }
        collect();
        int canBet = 0;
        for (CardTable.Seat s : in) {
            canBet += hold(s.player) > 0 ? 1 : 0;
        }
        while (board.size() < 5) {
            dealStreet();
            if (canBet > 1) {
                for (CardTable.Seat s = table.nextSeat(table.seat(dealer)); ; s = table.nextSeat(s)) {
                    if (!folded[s.id] && hold(s.player) > 0) {
                        turn(s);
                        return;
                    }
                }
            }
        }
        showdown(in);
    }

    /** Whether the seat still has to act in this betting round. */
    private boolean mayAct(CardTable.Seat s) {
        return !folded[s.id] && hold(s.player) > 0 && (!acted[s.id] || bet[s.id] < maxBet);
    }

    /** The bets of the round go to the pot: DIVIDE_CHIP from each seat to the pot (-1). */
    private void collect() throws IOException {
        List<CardTable.Seat> seats = new ArrayList<CardTable.Seat>();
        for (CardTable.Seat s : table.matchSeats()) {
            if (round[s.id] > 0) {
                seats.add(s);
            }
        }
        OutboundMessage m = new OutboundMessage("DIVIDE_CHIP");
        m.writeByte((byte) seats.size());
        for (CardTable.Seat s : seats) {
            m.writeByte(s.id);                        // the chips leave this slot
            m.writeByte((byte) -1);                   // and go to the pot
            m.writeLong(round[s.id]);
            round[s.id] = 0;
        }
        for (int i = 0; i < SEATS; i++) {
            acted[i] = false;
        }
        if (!seats.isEmpty()) {
            table.push(m);
        }
    }

    /** The flop (three cards), the turn or the river: DEAL to the table. */
    private void dealStreet() throws IOException {
        List<Byte> cards = new ArrayList<Byte>();
        for (int i = board.isEmpty() ? 3 : 1; i > 0; i--) {
            cards.add(deck.remove(0));
        }
        board.addAll(cards);
        OutboundMessage m = new OutboundMessage("DEAL");
        m.write(bytes(cards));
        table.push(m);
    }

    /** Shows the hands left in (SHOW_PLAYER_CARD) and pays the pot to the best of them. */
    private void showdown(List<CardTable.Seat> in) throws IOException {
        shown = true;
        pay(in);
    }

    /**
     * Pays the pot in layers, so a player who put in less can only win what each player matched of
     * his bet; the best hand of those in the layer takes it (split on a tie). Then GAMEOVER.
     */
    private void pay(List<CardTable.Seat> in) throws IOException {
        PokerHand[] hands = new PokerHand[SEATS];
        for (CardTable.Seat s : in) {
            if (shown) {
                byte[] cards = new byte[7];
                cards[0] = hole[s.id][0];
                cards[1] = hole[s.id][1];
                for (int i = 0; i < 5; i++) {
                    cards[2 + i] = board.get(i);
                }
                hands[s.id] = PokerHand.best(cards);
            }
        }
        long[] won = new long[SEATS];
        long below = 0;
        while (true) {
            long level = Long.MAX_VALUE;
            for (CardTable.Seat s : table.matchSeats()) {
                if (bet[s.id] > below) {
                    level = Math.min(level, bet[s.id]);
                }
            }
            if (level == Long.MAX_VALUE) {
                break;
            }
            long layer = 0;
            for (CardTable.Seat s : table.matchSeats()) {
                layer += Math.max(0, Math.min(bet[s.id], level) - below);
            }
            List<CardTable.Seat> best = new ArrayList<CardTable.Seat>();
            for (CardTable.Seat s : in) {
                int c = best.isEmpty() || hands[s.id] == null ? 1 : hands[s.id].compareTo(hands[best.get(0).id]);
                if (bet[s.id] >= level && c >= 0) {
                    if (c > 0) {
                        best.clear();
                    }
                    best.add(s);
                }
            }
            if (best.isEmpty()) {
                best.add(in.get(0));
            }
            for (int i = 0; i < best.size(); i++) {
                won[best.get(i).id] += layer / best.size() + (i == 0 ? layer % best.size() : 0);
            }
            below = level;
        }
        if (shown) {
            for (CardTable.Seat s : in) {
                OutboundMessage m = new OutboundMessage("SHOW_PLAYER_CARD");
                m.writeByte(s.id);
                m.write(hole[s.id]);
                m.write(hands[s.id].cards);
                m.writeString(hands[s.id].name());
                m.writeByte((byte) hands[s.id].type);
                m.writeByte(Commands.bool(won[s.id] > 0));
                table.push(m);
            }
        }
        List<CardTable.Seat> winners = new ArrayList<CardTable.Seat>();
        for (CardTable.Seat s : table.matchSeats()) {
            if (won[s.id] > 0) {
                winners.add(s);
                addHold(s.player, won[s.id]);
            }
        }
        OutboundMessage m = new OutboundMessage("DIVIDE_CHIP");
        m.writeByte((byte) winners.size());
        for (CardTable.Seat s : winners) {
            m.writeByte((byte) -1);                   // the chips leave the pot
            m.writeByte(s.id);                        // and go to the winner
            m.writeLong(won[s.id]);
        }
        table.push(m);
        StringBuilder message = new StringBuilder();
        for (CardTable.Seat s : winners) {
            message.append(message.length() == 0 ? "" : "\n").append(s.player.fullName).append(" wins ").append(won[s.id])
                    .append(shown ? " with " + hands[s.id].name() : "").append('.');
        }
        long[] earnings = new long[SEATS];
        for (CardTable.Seat s : table.matchSeats()) {
            earnings[s.id] = won[s.id] - bet[s.id];
        }
        end(earnings, message.toString());
    }

    private void end(long[] earnings, String message) throws IOException {
        byte[] grades = new byte[SEATS];
        for (CardTable.Seat s : table.matchSeats()) {
            grades[s.id] = (byte) (earnings[s.id] > 0 ? 11 : earnings[s.id] < 0 ? 12 : 10);
        }
        table.endMatch(grades, earnings, message);
    }

    private static byte[] bytes(List<Byte> list) {
        byte[] b = new byte[list.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = list.get(i);
        }
        return b;
    }
}

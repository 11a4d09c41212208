/*
 * Stand-in for the game server: the mini games. High-low dice rounds run on a timer per currency
 * (HL_BET.* requests and pushes, with a few stand-in players betting too); mini poker and the slots
 * Holy Sword, Aladdin and Exploring Egypt deal random cards or symbols and pay them from the
 * stand-in's own pay tables, feeding and breaking the pots of ServerState; the lucky wheel spends the
 * turns each account has. Balances change through ServerState.changeBalance and are pushed.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.HighLowRound.Bet;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.tellelor.server.Commands.bool;
import static com.tellelor.server.Commands.loggedIn;
import static com.tellelor.server.Commands.ok;
import static com.tellelor.server.HighLowRound.*;

/**
 * handle splits the request code at its first dot and routes it by that prefix, returning NOT_MINE
 * for codes it does not recognise. A daemon thread calls tick every 200 ms; tick moves each
 * currency's high-low round from betting through evening-out, dice and payout to a fresh round,
 * pushing a message at each step. Spins, bets and wheel turns change balances while holding the
 * lock on the shared ServerState, which the timer also takes. History, ranking and stats replies
 * are written as paged column tables by table, which caps a page at 127 rows and ends with a
 * more-rows flag.
 */
final class MiniGames implements Commands.Area {

    /** High-low: the win on the evened-out stake, per mille; the smallest bet per currency. */
    static final short HL_WIN_RATE = 980;
    static final long[] HL_MINIMUM_BET = {1000, 10};
    /** The players the stand-in plays itself at the high-low table (ids -1, -2, ...). */
    static final String[] HL_STAND_IN_PLAYERS = {"Minh", "Lan", "Tuan", "Hoa", "Duc"};
    /** Part of every stake that goes into the game's pot, per cent. */
    static final int POT_FEED_PERCENT = 2;

    /** One slot game: reels of three rows, its bet lines and its pay table. */
    static final class SlotGame {
        final String code, name;
        final int reels;
        /** Relative chance of each symbol on a reel (the first is the rarest). */
        final int[] weights;
        /** Row (0 = top) crossed on each reel; line ids are 1, 2, ... */
        final byte[][] lines;
        /** {symbol, count of it from the first reel on a line, win per line stake x100}; 0 breaks the pot. */
        final int[][] payouts;

        SlotGame(String code, String name, int[] weights, byte[][] lines, int[][] payouts) {
            this.code = code;
            this.name = name;
            this.reels = lines[0].length;
            this.weights = weights;
            this.lines = lines;
            this.payouts = payouts;
        }
    }

    static final byte[][] LINES_3X3 = {{1, 1, 1}, {0, 0, 0}, {2, 2, 2}, {0, 1, 2}, {2, 1, 0}, {0, 1, 0},
            {2, 1, 2}, {1, 0, 1}, {1, 2, 1}};
    static final byte[][] LINES_5X3 = {{1, 1, 1, 1, 1}, {0, 0, 0, 0, 0}, {2, 2, 2, 2, 2}, {0, 1, 2, 1, 0},
            {2, 1, 0, 1, 2}, {0, 0, 1, 0, 0}, {2, 2, 1, 2, 2}, {1, 2, 2, 2, 1}, {1, 0, 0, 0, 1}, {1, 0, 1, 0, 1},
            {1, 2, 1, 2, 1}, {0, 1, 0, 1, 0}, {2, 1, 2, 1, 2}, {1, 1, 0, 1, 1}, {1, 1, 2, 1, 1}, {0, 1, 1, 1, 0},
            {2, 1, 1, 1, 2}, {0, 2, 0, 2, 0}, {2, 0, 2, 0, 2}, {0, 2, 2, 2, 0}};
    static final int[][] PAYOUTS_3X3 = {{0, 3, 0}, {1, 3, 10000}, {2, 3, 5000}, {3, 3, 2500}, {4, 3, 1000},
            {5, 3, 500}};
    static final int[][] PAYOUTS_5X3 = {{0, 5, 0}, {0, 4, 20000}, {0, 3, 5000}, {1, 5, 50000}, {1, 4, 10000},
            {1, 3, 3000}, {2, 5, 20000}, {2, 4, 5000}, {2, 3, 1500}, {3, 5, 10000}, {3, 4, 2500}, {3, 3, 800},
            {4, 5, 5000}, {4, 4, 1500}, {4, 3, 500}, {5, 5, 3000}, {5, 4, 800}, {5, 3, 300}, {6, 5, 2000},
            {6, 4, 500}, {6, 3, 200}};
    static final Map<String, SlotGame> SLOTS = new LinkedHashMap<String, SlotGame>();

    static {
        SLOTS.put("HOLY_SWORD", new SlotGame("HOLY_SWORD", "Holy Sword", new int[] {1, 2, 3, 4, 5, 6}, LINES_3X3, PAYOUTS_3X3));
        SLOTS.put("ALADDIN", new SlotGame("ALADDIN", "Aladdin", new int[] {1, 2, 3, 4, 5, 6, 7}, LINES_5X3, PAYOUTS_5X3));
        SLOTS.put("EXPLORING_EGYPT", new SlotGame("EXPLORING_EGYPT", "Exploring Egypt", new int[] {1, 2, 3, 4, 5, 6, 7}, LINES_5X3, PAYOUTS_5X3));
    }

    /** Mini poker hands by band (the client's drawable poker_band@band): name, win per stake x100. */
    static final String[] POKER_BANDS = {"High card", "Small pair", "Pair of jacks or better", "Two pairs",
            "Three of a kind", "Straight", "Flush", "Full house", "Four of a kind", "Straight flush", "Royal flush"};
    static final int[] POKER_RATES = {0, 0, 250, 500, 800, 1300, 2000, 5000, 15000, 100000, 0};
    /** A sample hand of each paying band, in server card ids (suit block x 13 + rank - 1, ace = rank 1). */
    static final byte[][] POKER_SAMPLES = {null, null, {10, 23, 2, 17, 34}, {7, 20, 4, 17, 12}, {6, 19, 32, 1, 15},
            {2, 16, 30, 44, 6}, {14, 17, 19, 21, 23}, {12, 25, 38, 11, 24}, {0, 13, 26, 39, 1}, {4, 5, 6, 7, 8},
            {9, 10, 11, 12, 0}};
    static final int ROYAL_FLUSH = 10;

    /** Lucky wheel prizes: {type (0 chip, 1 star, 2 more turns, 3 lost turn), value}. */
    static final int[][] WHEEL_PRIZES = {{0, 10000}, {1, 10}, {2, 1}, {0, 50000}, {3, 0}, {1, 50}, {0, 100000}, {3, 0}};

    private final StandInServer server;
    private final ServerState state;
    private final Random random = new Random();
    /** The slots' promotion: it starts an hour after the stand-in and doubles line wins for an hour. */
    private final long promotionStart = System.currentTimeMillis() + 3600000L;
    static final long PROMOTION_LENGTH = 3600000L;
    static final int PROMOTION_RATE = 2;

    MiniGames(StandInServer server, ServerState state) {
        this.server = server;
        this.state = state;
        synchronized (state) {
            for (byte c = 0; c < 2; c++) {
                state.highLowRounds[c] = newRound(c);
            }
        }
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-high-low");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(this::tick, 200, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    public OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused {
        int dot = code.indexOf('.');
        String game = dot < 0 ? code : code.substring(0, dot);
        String command = code.substring(dot + 1);
        if (code.equals("GET_REMAIN_SPIN") || code.equals("SPIN_LUCKY_WHEEL")) {
            return luckyWheel(loggedIn(session), code);
        } else if (game.equals("HL_BET")) {
            return highLow(session, code, command, in);
        } else if (game.equals("MINI_POKER")) {
            return miniPoker(loggedIn(session), code, command, in);
        } else if (SLOTS.containsKey(game)) {
            return slot(loggedIn(session), SLOTS.get(game), code, command, in);
        }
        return NOT_MINE;
    }

    // ------------------------------------------------------------------ high-low

    private HighLowRound newRound(byte currency) {
        return new HighLowRound(state.nextHighLowRoundId++, currency,
                System.currentTimeMillis() + ServerState.HL_BET_SECONDS * 1000L);
    }

    /** Moves each currency's round on when its phase ends; stand-in players bet now and then. */
    private void tick() {
        try {
            synchronized (state) {
                long now = System.currentTimeMillis();
                for (byte c = 0; c < 2; c++) {
                    HighLowRound r = state.highLowRounds[c];
                    if (now >= r.phaseEnd) {
                        advance(r, now);
                    } else if (r.phase == PHASE_BET && r.phaseEnd - now > 2000 && random.nextInt(16) == 0) {
                        int p = random.nextInt(HL_STAND_IN_PLAYERS.length);
                        byte side = r.sideOf(-p - 1);
                        long amount = (1 + random.nextInt(50)) * (c == 0 ? 1000L : 10L);
                        placeBet(r, -p - 1, HL_STAND_IN_PLAYERS[p], side >= 0 ? side : (byte) random.nextInt(2), amount);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[stand-in] high-low timer: " + e);
        }
    }

    private void advance(HighLowRound r, long now) throws IOException, Refused {
        if (r.phase == PHASE_BET) {
            evenOut(r);
            r.phase = PHASE_COMMIT;
            r.phaseEnd = now + ServerState.HL_COMMIT_SECONDS * 1000L;
        } else if (r.phase == PHASE_COMMIT) {
            r.dice = new byte[] {(byte) (1 + random.nextInt(6)), (byte) (1 + random.nextInt(6)), (byte) (1 + random.nextInt(6))};
            r.phase = PHASE_DICE;
            r.phaseEnd = now + ServerState.HL_DICE_SECONDS * 1000L;
            state.highLowHistory.add(r);
            OutboundMessage m = new OutboundMessage("HL_BET.DICE");
            m.writeByte(r.currency);
            m.writeByte((byte) 0);
            m.writeByte((byte) 3);
            writeDice(m, r.dice);
            m.writeLong(r.id);
            m.writeAscii(r.code);
            m.writeByte((byte) ServerState.HL_DICE_SECONDS);
            server.push(m);
        } else if (r.phase == PHASE_DICE) {
            payOut(r);
            r.phase = PHASE_RESULT;
            r.phaseEnd = now + ServerState.HL_RESULT_SECONDS * 1000L;
            OutboundMessage m = new OutboundMessage("HL_BET.RESULT");
            m.writeByte(r.currency);
            m.writeByte((byte) ServerState.HL_RESULT_SECONDS);
            server.push(m);
        } else {
            HighLowRound next = state.highLowRounds[r.currency] = newRound(r.currency);
            OutboundMessage m = new OutboundMessage("HL_BET.START");
            m.writeByte(next.currency);
            m.writeByte((byte) ServerState.HL_BET_SECONDS);
            m.writeLong(next.id);
            m.writeAscii(next.code);
            m.writeShort(HL_WIN_RATE);
            server.push(m);
        }
    }

    /** Cuts the larger side down to the smaller, giving back the latest bets first (COMMITTED). */
    private void evenOut(HighLowRound r) throws IOException, Refused {
        byte larger = r.sideTotal(HIGH) > r.sideTotal(LOW) ? HIGH : LOW;
        long excess = Math.abs(r.sideTotal(HIGH) - r.sideTotal(LOW));
        for (int i = r.bets.size() - 1; i >= 0 && excess > 0; i--) {
            Bet b = r.bets.get(i);
            if (b.side == larger) {
                b.refund = Math.min(excess, b.amount);
                excess -= b.refund;
            }
        }
        for (Account a : state.getAccounts()) {
            long refund = r.mine(a.id, HIGH)[1] + r.mine(a.id, LOW)[1];
            if (refund > 0) {
                state.changeBalance(a, r.currency, refund, "GAME", "High-low #" + r.code + " refund");
                server.pushBalance(a);
            }
            OutboundMessage m = new OutboundMessage("HL_BET.COMMITTED");
            m.writeByte(r.currency);
            m.writeByte((byte) 2);
            for (byte side = 0; side < 2; side++) {
                long[] mine = r.mine(a.id, side);
                m.writeLong(mine[0] - mine[1]);
                m.writeLong(mine[1]);
            }
            server.pushTo(a.id, m);
        }
    }

    /** The winning side gets its evened-out stake back with the win rate on top. */
    private void payOut(HighLowRound r) throws IOException, Refused {
        Map<Long, Long> paid = new LinkedHashMap<Long, Long>();
        for (Bet b : r.bets) {
            if (b.side == r.winner()) {
                long stake = b.amount - b.refund;
                b.payout = stake + stake * HL_WIN_RATE / 1000;
                paid.merge(b.playerId, b.payout, Long::sum);
            }
        }
        for (Map.Entry<Long, Long> e : paid.entrySet()) {
            Account a = state.findAccount(e.getKey());
            if (a != null && e.getValue() > 0) {
                state.changeBalance(a, r.currency, e.getValue(), "GAME", "High-low #" + r.code + " win");
                server.pushBalance(a);
            }
        }
        for (long playerId : r.bets.stream().mapToLong(b -> b.playerId).distinct().toArray()) {   // level-up and first-win pop-ups
            Account a = state.findAccount(playerId);
            if (a != null) {
                Social.gameEnded(server, a, "high_low", r.currency, paid.containsKey(playerId) ? 1 : -1, paid.containsKey(playerId) ? 300 : 100);
            }
        }
    }

    /** Takes a bet and tells everyone (CREATED). */
    private void placeBet(HighLowRound r, long playerId, String name, byte side, long amount) throws IOException {
        r.bets.add(new Bet(playerId, name, side, amount));
        OutboundMessage m = new OutboundMessage("HL_BET.CREATED");
        m.writeByte(r.currency);
        m.writeLong(playerId);
        m.writeByte(side);
        m.writeLong(amount);
        m.writeLong(r.sideTotal(side));
        m.writeInt(r.playerCount(side));
        server.push(m);
    }

    private static void writeDice(OutboundMessage m, byte[] dice) throws IOException {
        for (byte d : dice) {
            m.writeByte(d);
        }
    }

    private static int secondsLeft(HighLowRound r) {
        return (int) Math.max(0, (r.phaseEnd - System.currentTimeMillis() + 999) / 1000);
    }

    private OutboundMessage highLow(StandInServer.Session session, String code, String command, InboundMessage in) throws IOException, Refused {
        Account a = loggedIn(session);
        OutboundMessage m = ok(code);
        synchronized (state) {
            switch (command) {
                case "GET_REMAIN_DURATION": {
                    HighLowRound r = state.highLowRounds[1];
                    m.writeByte((byte) (r.phase == PHASE_BET ? secondsLeft(r) : 0));
                    return m;
                }
                case "GET_DATA":
                    highLowData(a, state.highLowRounds[currency(in)], m);
                    return m;
                case "BET": {
                    byte currency = currency(in);
                    byte side = in.readByte();
                    long amount = in.readLong();
                    HighLowRound r = state.highLowRounds[currency];
                    if (r.phase != PHASE_BET || r.phaseEnd - System.currentTimeMillis() < 1000) {
                        throw new Refused("Betting time is over.");
                    }
                    if (side != HIGH && side != LOW) {
                        throw new Refused("Bet on high or low.");
                    }
                    if (amount < HL_MINIMUM_BET[currency]) {
                        throw new Refused("The minimum bet is " + money(HL_MINIMUM_BET[currency]) + ".");
                    }
                    byte mine = r.sideOf(a.id);
                    if (mine >= 0 && mine != side) {
                        throw new Refused("You can bet on one side only.");
                    }
                    state.changeBalance(a, currency, -amount, "GAME", "High-low #" + r.code + " bet");
                    server.pushBalance(a);
                    placeBet(r, a.id, a.fullName, side, amount);
                    return m;
                }
                case "LIST_HISTORY":
                    highLowHistory(a, currency(in), in, m);
                    return m;
                case "LIST_RANK":
                    highLowRank(currency(in), m);
                    return m;
                case "LIST_STATS": {
                    byte currency = currency(in);
                    int count = in.readByte() & 0xff;
                    List<HighLowRound> rounds = rounds(currency);
                    rounds = rounds.subList(Math.max(0, rounds.size() - Math.min(count, 120)), rounds.size());
                    m.writeByte((byte) rounds.size());
                    for (HighLowRound r : rounds) {
                        m.writeLong(r.id);
                        m.writeAscii(r.code);
                        m.writeByte((byte) r.total());
                        writeDice(m, r.dice);
                    }
                    return m;
                }
                case "GET_SESSION_DATA": {
                    HighLowRound r = round(currency(in), in.readAscii());
                    m.writeLong(r.startTime);
                    writeDice(m, r.dice);
                    for (byte side = 0; side < 2; side++) {
                        m.writeLong(r.sideTotal(side) + r.sideRefund(side));
                        m.writeLong(r.sideRefund(side));
                        m.writeInt(r.playerCount(side));
                        m.writeInt(r.betCount(side));
                    }
                    return m;
                }
                case "LIST_SESSION_DETAIL": {
                    HighLowRound r = round(currency(in), in.readAscii());
                    // The client asks for the high side with 1 and the low side with 0.
                    byte side = in.readByte() == 1 ? HIGH : LOW;
                    // Each side's columns lie as the dialog's totals row under them: time, name, refund
                    // and bet on the high side, mirrored on the low side.
                    Object[][] columns = {{7, "CREATED", "TG"}, {6, "PLAYER", "T\u00ean"}, {8, "REFUND", "Refund"}, {8, "BET", "Bet"}};
                    if (side == LOW) Collections.reverse(Arrays.asList(columns));
                    List<Object[]> rows = new ArrayList<Object[]>();
                    for (Bet b : r.bets) {
                        if (b.side == side) {
                            Object[] row = {b.time, b.playerName, b.refund, b.amount};
                            if (side == LOW) Collections.reverse(Arrays.asList(row));
                            rows.add(row);
                        }
                    }
                    // The client matches the time and name columns by these names.
                    table(m, true, -1, "", columns, rows, 127);
                    return m;
                }
                case "GET_HELP_CONTENT":
                    m.writeString("Bet on HIGH (a dice sum of 11 to 18) or LOW (3 to 10) while the countdown runs; "
                            + "one side a round. When betting closes the larger side is cut down to the smaller and "
                            + "the latest bets over it are given back. Three dice are then thrown: the winning side "
                            + "gets its stake back and " + HL_WIN_RATE / 10.0 + "% of it on top. The smallest bet is "
                            + money(HL_MINIMUM_BET[0]) + " chips or " + money(HL_MINIMUM_BET[1]) + " stars.");
                    return m;
                default:
                    throw new Refused("Not supported by the stand-in server: " + code);
            }
        }
    }

    private void highLowData(Account a, HighLowRound r, OutboundMessage m) throws IOException {
        m.writeByte(r.phase);
        m.writeByte(r.sideOf(a.id));
        m.writeByte((byte) secondsLeft(r));
        m.writeInt((int) HL_MINIMUM_BET[r.currency]);
        m.writeByte((byte) 2);
        for (byte side = 0; side < 2; side++) {
            long[] mine = r.mine(a.id, side);
            m.writeLong(r.sideTotal(side));
            m.writeLong(mine[0] - mine[1]);
            m.writeLong(mine[1]);
            m.writeInt(r.playerCount(side));
        }
        List<HighLowRound> rounds = rounds(r.currency);
        rounds = rounds.subList(Math.max(0, rounds.size() - 15), rounds.size());
        m.writeByte((byte) rounds.size());
        for (HighLowRound done : rounds) {
            m.writeLong(done.id);
            m.writeAscii(done.code);
            m.writeByte((byte) done.total());
        }
        byte[] dice = r.dice.length == 3 ? r.dice : rounds.isEmpty() ? new byte[] {1, 1, 1} : rounds.get(rounds.size() - 1).dice;
        writeDice(m, dice);
        m.writeLong(r.id);
        m.writeAscii(r.code);
        m.writeShort(HL_WIN_RATE);
    }

    /** The player's rounds, newest first: one row a round. */
    private void highLowHistory(Account a, byte currency, InboundMessage in, OutboundMessage m) throws IOException {
        long maxId = in.readLong();
        int pageSize = in.readByte();
        List<Object[]> rows = new ArrayList<Object[]>();
        List<HighLowRound> rounds = rounds(currency);
        for (int i = rounds.size() - 1; i >= 0; i--) {
            HighLowRound r = rounds.get(i);
            byte side = r.sideOf(a.id);
            if (side < 0 || (maxId >= 0 && r.id >= maxId)) {
                continue;
            }
            long payout = 0;
            for (Bet b : r.bets) {
                payout += b.playerId == a.id ? b.payout : 0;
            }
            long[] mine = r.mine(a.id, side);
            rows.add(new Object[] {r.id, r.startTime, r.code, side == HIGH ? "High" : "Low",
                    r.dice[0] + "-" + r.dice[1] + "-" + r.dice[2], mine[0], mine[1], payout});
        }
        table(m, maxId < 0, 0, "", new Object[][] {{51, "ID", "Id"}, {7, "TIME", "Time"},
                {5, "CODE", "Round"}, {6, "SIDE", "Side"}, {5, "DICE", "Dice"}, {8, "BET", "Bet"},
                {8, "REFUND", "Refund"}, {8, "WIN_AMOUNT", "Won"}}, rows, pageSize);
    }

    /** Players by what they won (payouts and refunds less bets) in the rounds held. */
    private void highLowRank(byte currency, OutboundMessage m) throws IOException {
        Map<String, Long> won = new LinkedHashMap<String, Long>();
        for (HighLowRound r : rounds(currency)) {
            for (Bet b : r.bets) {
                won.merge(b.playerName, b.payout + b.refund - b.amount, Long::sum);
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        won.entrySet().stream().filter(e -> e.getValue() > 0).sorted((x, y) -> Long.compare(y.getValue(), x.getValue()))
                .limit(20).forEach(e -> rows.add(new Object[] {e.getKey(), e.getValue()}));
        table(m, true, -1, "#", new Object[][] {{6, "PLAYER", "Player"}, {8, "WIN_AMOUNT", "Won"}}, rows, 127);
    }

    private List<HighLowRound> rounds(byte currency) {
        List<HighLowRound> list = new ArrayList<HighLowRound>();
        for (HighLowRound r : state.highLowHistory) {
            if (r.currency == currency) {
                list.add(r);
            }
        }
        return list;
    }

    private HighLowRound round(byte currency, String code) throws Refused {
        for (HighLowRound r : rounds(currency)) {
            if (r.code.equals(code)) {
                return r;
            }
        }
        throw new Refused("Round #" + code + " not found.");
    }

    // ------------------------------------------------------------------ slots

    private OutboundMessage slot(Account a, SlotGame game, String code, String command, InboundMessage in) throws IOException, Refused {
        OutboundMessage m = ok(code);
        switch (command) {
            case "GET_DATA":
                m.writeByte((byte) game.lines.length);
                for (int i = 0; i < game.lines.length; i++) {
                    m.writeByte((byte) (i + 1));
                    m.write(game.lines[i]);
                }
                m.writeByte((byte) game.payouts.length);
                for (int[] p : game.payouts) {
                    m.writeByte((byte) 1);
                    m.writeByte((byte) p[0]);
                    m.writeByte((byte) p[1]);
                    m.writeInt(p[2]);
                }
                return m;
            case "GET_PROMOTION":
                m.writeLong(System.currentTimeMillis());
                m.writeByte((byte) 1);
                m.writeLong(promotionStart);
                m.writeLong(PROMOTION_LENGTH);
                m.writeInt(PROMOTION_RATE);
                return m;
            case "GET_POT_AMOUNT": {
                int stake = stake(in.readInt());
                m.writeLong(state.getPot(currency(in), game.code, stake));
                return m;
            }
            case "GET_AVAILABLE_POT": {
                byte currency = currency(in);
                m.writeByte((byte) ServerState.POT_STAKES.length);
                for (int stake : ServerState.POT_STAKES) {
                    m.writeInt(stake);
                    m.writeLong(state.getPot(currency, game.code, stake));
                }
                return m;
            }
            case "SPIN": {
                byte currency = currency(in);
                int stake = stake(in.readInt());
                in.readByte();
                byte[] lineIds = in.readBytes();
                slotSpin(a, game, currency, stake, lineIds, m);
                return m;
            }
            case "LIST_HISTORY":
            case "LIST_JAR_BREAK_LOG":
                spinList(a, game.code, command, in, m);
                return m;
            case "GET_HELP_CONTENT":
                m.writeString("Choose the lines and the stake of a line, then spin. A line pays when the same symbol "
                        + "shows on it from the first reel on, as the table above lists; the rarest symbol on a whole "
                        + "line breaks the pot. " + POT_FEED_PERCENT + "% of every stake goes into the pot. During a "
                        + "promotion line wins are multiplied by its rate.");
                return m;
            default:
                throw new Refused("Not supported by the stand-in server: " + code);
        }
    }

    private void slotSpin(Account a, SlotGame game, byte currency, int stake, byte[] lineIds, OutboundMessage m) throws IOException, Refused {
        if (lineIds.length == 0) {
            throw new Refused("Choose at least one bet line.");
        }
        for (byte id : lineIds) {
            if (id < 1 || id > game.lines.length) {
                throw new Refused("No bet line " + id + ".");
            }
        }
        long totalBet = (long) stake * lineIds.length;
        synchronized (state) {
            state.changeBalance(a, currency, -totalBet, "GAME", game.name + " spin");
            byte[] symbols = new byte[3 * game.reels];
            for (int i = 0; i < symbols.length; i++) {
                symbols[i] = symbol(game.weights);
            }
            long now = System.currentTimeMillis();
            int promotion = now >= promotionStart && now < promotionStart + PROMOTION_LENGTH ? PROMOTION_RATE : 1;
            long win = 0;
            boolean jackpot = false;
            Map<Byte, Integer> lineWins = new LinkedHashMap<Byte, Integer>();
            for (byte id : lineIds) {
                int[] pay = linePayout(game, symbols, game.lines[id - 1]);
                if (pay != null) {
                    jackpot |= pay[2] == 0;
                    lineWins.put(id, pay[2] * promotion);
                    win += (long) stake * pay[2] * promotion / 100;
                }
            }
            long pot = state.feedPot(currency, game.code, stake, totalBet * POT_FEED_PERCENT / 100);
            if (jackpot) {
                win += state.breakPot(currency, game.code, stake);
                pot = state.getPot(currency, game.code, stake);
            }
            Spin spin = record(a, game.code, currency, stake, lineIds.length, symbols, win, jackpot);
            m.write(symbols);
            m.writeInt((int) spin.id);
            m.writeLong(win);
            m.writeLong(pot);
            m.writeByte(bool(jackpot));
            m.writeByte((byte) lineWins.size());
            for (Map.Entry<Byte, Integer> e : lineWins.entrySet()) {
                m.writeByte(e.getKey());
                m.writeInt(e.getValue());
            }
            m.writeByte(bool(win >= 5 * totalBet));
        }
    }

    /** The pay table entry a line makes: its first symbol repeated from the first reel on; or null. */
    static int[] linePayout(SlotGame game, byte[] symbols, byte[] line) {
        byte first = symbols[line[0] * game.reels];
        int count = 1;
        while (count < game.reels && symbols[line[count] * game.reels + count] == first) {
            count++;
        }
        int[] best = null;
        for (int[] p : game.payouts) {
            if (p[0] == first && p[1] <= count && (best == null || p[1] > best[1])) {
                best = p;
            }
        }
        return best;
    }

    private byte symbol(int[] weights) {
        int n = random.nextInt(Arrays.stream(weights).sum());
        byte s = 0;
        while (n >= weights[s]) {
            n -= weights[s++];
        }
        return s;
    }

    /** Keeps the spin, pays its win and pushes the balance; a broken pot is told to everyone. */
    private Spin record(Account a, String game, byte currency, int stake, int lines, byte[] symbols, long win, boolean jackpot) throws IOException, Refused {
        Spin spin = new Spin(state.nextSpinId++, game, a, currency, stake, lines, symbols, win, jackpot);
        state.spins.add(spin);
        if (win > 0) {
            state.changeBalance(a, currency, win, "GAME", name(game) + " win");
        }
        server.pushBalance(a);
        if (jackpot) {
            Social.potBroken(server, a, name(game), currency, win);
        }
        return spin;
    }

    private static String name(String game) {
        return SLOTS.containsKey(game) ? SLOTS.get(game).name : "Mini poker";
    }

    /** LIST_HISTORY: the player's own spins; LIST_JAR_BREAK_LOG: every broken pot. Newest first. */
    private void spinList(Account a, String game, String command, InboundMessage in, OutboundMessage m) throws IOException, Refused {
        byte currency = currency(in);
        long maxId = in.readLong();
        int pageSize = in.readByte();
        boolean history = command.equals("LIST_HISTORY");
        boolean poker = game.equals("MINI_POKER");
        List<Object[]> rows = new ArrayList<Object[]>();
        synchronized (state) {
            for (int i = state.spins.size() - 1; i >= 0; i--) {
                Spin s = state.spins.get(i);
                if (!s.game.equals(game) || s.currency != currency || (maxId >= 0 && s.id >= maxId)
                        || (history ? s.playerId != a.id : !s.jackpot)) {
                    continue;
                }
                Object last = poker ? hex(s.symbols) : (Object) s.lines;
                rows.add(history ? new Object[] {s.id, s.time, (long) s.stake * s.lines, last, s.win}
                        : new Object[] {s.id, s.time, s.playerName, (long) s.stake, s.win});
            }
        }
        Object[] fourth = poker ? new Object[] {5, "CARDS", "Cards"} : new Object[] {3, "LINES", "Lines"};
        Object[][] columns = history
                ? new Object[][] {{51, "ID", "Id"}, {7, "TIME", "Time"}, {8, "BET", "Bet"}, fourth, {8, "WIN_AMOUNT", "Won"}}
                : new Object[][] {{51, "ID", "Id"}, {7, "TIME", "Time"}, {6, "PLAYER", "Player"}, {8, "STAKE", "Stake"},
                        {8, "WIN_AMOUNT", "Pot"}};
        table(m, maxId < 0, 0, "", columns, rows, pageSize);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ mini poker

    private OutboundMessage miniPoker(Account a, String code, String command, InboundMessage in) throws IOException, Refused {
        OutboundMessage m = ok(code);
        switch (command) {
            case "GET_POT_AMOUNT": {
                int stake = stake(in.readInt());
                m.writeLong(state.getPot(currency(in), "MINI_POKER", stake));
                return m;
            }
            case "SPIN": {
                byte currency = currency(in);
                int stake = stake(in.readInt());
                synchronized (state) {
                    state.changeBalance(a, currency, -stake, "GAME", "Mini poker spin");
                    List<Byte> deck = new ArrayList<Byte>();
                    for (byte id = 0; id < 52; id++) {
                        deck.add(id);
                    }
                    java.util.Collections.shuffle(deck, random);
                    byte[] cards = new byte[5];
                    for (int i = 0; i < 5; i++) {
                        cards[i] = deck.get(i);
                    }
                    int band = pokerBand(cards);
                    boolean jackpot = band == ROYAL_FLUSH;
                    long win = (long) stake * POKER_RATES[band] / 100;
                    long pot = state.feedPot(currency, "MINI_POKER", stake, (long) stake * POT_FEED_PERCENT / 100);
                    if (jackpot) {
                        win = state.breakPot(currency, "MINI_POKER", stake);
                        pot = state.getPot(currency, "MINI_POKER", stake);
                    }
                    Spin spin = record(a, "MINI_POKER", currency, stake, 1, cards, win, jackpot);
                    m.write(cards);
                    m.writeByte((byte) band);
                    m.writeInt((int) spin.id);
                    m.writeLong(win);
                    m.writeLong(pot);
                    m.writeByte(bool(jackpot));
                }
                return m;
            }
            case "GET_PAYOUT":
                m.writeByte((byte) (POKER_BANDS.length - 2));
                for (int band = POKER_BANDS.length - 1; band >= 2; band--) {
                    m.writeString(POKER_BANDS[band]);
                    m.write(POKER_SAMPLES[band]);
                    m.writeInt(POKER_RATES[band]);
                }
                return m;
            case "LIST_HISTORY":
            case "LIST_JAR_BREAK_LOG":
                spinList(a, "MINI_POKER", command, in, m);
                return m;
            case "GET_HELP_CONTENT":
                m.writeString("Choose the stake and spin: five cards are dealt from a shuffled deck and the hand pays "
                        + "its rate times the stake, as the table lists. A royal flush breaks the pot. "
                        + POT_FEED_PERCENT + "% of every stake goes into the pot.");
                return m;
            default:
                throw new Refused("Not supported by the stand-in server: " + code);
        }
    }

    /** The band of five server card ids (rank = id % 13 with the ace 0, suit = id / 13). */
    static int pokerBand(byte[] cards) {
        int[] count = new int[13];
        boolean flush = true;
        for (byte c : cards) {
            count[c % 13]++;
            flush &= c / 13 == cards[0] / 13;
        }
        int pairs = 0, three = 0, four = 0;
        for (int n : count) {
            pairs += n == 2 ? 1 : 0;
            three += n == 3 ? 1 : 0;
            four += n == 4 ? 1 : 0;
        }
        boolean royal = count[0] == 1 && count[9] == 1 && count[10] == 1 && count[11] == 1 && count[12] == 1;
        boolean straight = royal;
        for (int low = 0; low <= 8 && !straight; low++) {
            straight = count[low] == 1 && count[low + 1] == 1 && count[low + 2] == 1 && count[low + 3] == 1 && count[low + 4] == 1;
        }
        if (straight && flush) {
            return royal ? ROYAL_FLUSH : 9;
        }
        if (four > 0) {
            return 8;
        }
        if (three > 0 && pairs > 0) {
            return 7;
        }
        if (flush) {
            return 6;
        }
        if (straight) {
            return 5;
        }
        if (three > 0) {
            return 4;
        }
        if (pairs == 2) {
            return 3;
        }
        if (pairs == 1) {
            return count[0] == 2 || count[10] == 2 || count[11] == 2 || count[12] == 2 ? 2 : 1;
        }
        return 0;
    }

    // ------------------------------------------------------------------ lucky wheel

    private OutboundMessage luckyWheel(Account a, String code) throws IOException, Refused {
        OutboundMessage m = ok(code);
        synchronized (state) {
            int turns = state.getLuckyWheelTurns(a);
            if (code.equals("GET_REMAIN_SPIN")) {
                m.writeInt(turns);
                m.writeByte((byte) WHEEL_PRIZES.length);
                for (int[] prize : WHEEL_PRIZES) {
                    m.writeByte((byte) prize[0]);
                    m.writeInt(prize[1]);
                }
                return m;
            }
            if (turns <= 0) {
                throw new Refused("You have no lucky wheel spins left.");
            }
            int index = random.nextInt(WHEEL_PRIZES.length);
            int[] prize = WHEEL_PRIZES[index];
            state.setLuckyWheelTurns(a, turns - 1 + (prize[0] == 2 ? prize[1] : 0));
            String text;
            if (prize[0] <= 1) {
                state.changeBalance(a, (byte) prize[0], prize[1], "GAME", "Lucky wheel prize");
                server.pushBalance(a);
                text = "You won " + money(prize[1]) + (prize[0] == 0 ? " chips." : " stars.");
            } else {
                text = prize[0] == 2 ? "You won " + prize[1] + " more spin." : "No luck this time.";
            }
            m.writeByte((byte) index);
            m.writeString(text);
            return m;
        }
    }

    // ------------------------------------------------------------------ shared

    private static byte currency(InboundMessage in) throws IOException, Refused {
        byte currency = in.readByte();
        if (currency != 0 && currency != 1) {
            throw new Refused("Unknown currency " + currency + ".");
        }
        return currency;
    }

    private static int stake(int stake) throws Refused {
        for (int s : ServerState.POT_STAKES) {
            if (s == stake) {
                return stake;
            }
        }
        throw new Refused("No stake of " + stake + ".");
    }

    private static String money(long amount) {
        return NumberFormat.getIntegerInstance(Locale.US).format(amount);
    }

    /**
     * A page of a RemoteDataPanel list: the columns {type, code, name} on the first page (head), at
     * most pageSize rows, then whether more follow. With no id column (-1) the client reads the
     * columns on every page.
     */
    static void table(OutboundMessage m, boolean head, int idColumn, String indexName, Object[][] columns, List<Object[]> rows, int pageSize) throws IOException {
        if (head) {
            m.writeByte((byte) idColumn);
            m.writeString(indexName);
            m.writeByte((byte) columns.length);
            for (Object[] c : columns) {
                m.writeByte((byte) (int) (Integer) c[0]);
                m.writeAscii((String) c[1]);
                m.writeString((String) c[2]);
            }
        }
        int n = Math.min(Math.min(rows.size(), 127), Math.max(pageSize, 0));
        m.writeByte((byte) n);
        for (Object[] row : rows.subList(0, n)) {
            for (int i = 0; i < columns.length; i++) {
                Object v = row[i];
                switch ((Integer) columns[i][0]) {
                    case 1: m.writeByte(((Number) v).byteValue()); break;
                    case 2: m.writeShort(((Number) v).shortValue()); break;
                    case 3: m.writeInt(((Number) v).intValue()); break;
                    case 5: m.writeAscii(String.valueOf(v)); break;
                    case 6: case 11: m.writeString(String.valueOf(v)); break;
                    default: m.writeLong(((Number) v).longValue());
                }
            }
        }
        m.writeByte(bool(rows.size() > n));
    }
}

/*
 * Stand-in for the game server: one card table of the stand-in server and its runner, the part that
 * is the same for the four card games: seats, owner, spectators, the pre-match countdown (SET_TURN
 * -2), START_MATCH, turns, GAMEOVER with the balance changes, and the pushes that tell everyone at the
 * table what changed. Stand-in players (played by the server) take a free seat when a person sits
 * alone. The rules of each game are a TableGame. Every method runs holding the ServerState lock.
 */
package com.tellelor.server;

import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CardTable {

    /** Seconds of the pre-match countdown and of a turn. */
    public static int countdownSeconds = 10;
    public static int turnSeconds = 20;
    /** How long a stand-in player thinks, and the pause between a GAMEOVER and the next countdown (ms). */
    public static long standInDelayMs = 1200;
    public static long nextMatchDelayMs = 4000;
    /** The runner's own state: entered by seated players after a GAMEOVER (the client needs its code). */
    public static final byte WAIT_START = 2;
    /** The client's own state for players who only watch. */
    public static final byte VIEW_TABLE = 1;

    private static final String[] STAND_IN_NAMES = {"Minh", "Lan", "Huy", "Thao", "Khoa", "Mai", "Tuan", "Linh"};
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-tables");
        t.setDaemon(true);
        return t;
    });
    private static long nextStandInId = 9001;

    /** Writes one viewer's copy of a push (viewer null: a spectator). */
    public interface Writer {
        void write(OutboundMessage m, Seat viewer) throws IOException;
    }

    /** A seat; its id is the slot id the client uses. */
    public class Seat {
        public final byte id;
        public Account player;
        /** Played by the server. */
        public boolean standIn;
        /** A stand-in who sat down because a person sat alone; leaves with the last person. */
        boolean companion;
        /** Dealt into the running match. */
        public boolean inMatch;
        /** The player left or lost the connection during the match; the stand-in plays on. */
        public boolean absent;
        /** SET_CLIENT_MODE 0 during the match: the seat is given up when it ends. */
        public boolean leaving;
        boolean ready;
        byte stateId = WAIT_START;

        Seat(byte id) {
            this.id = id;
        }

        /** Whether the server plays this seat's turns. */
        public boolean auto() {
            return standIn || absent;
        }

        public CardTable table() {
            return CardTable.this;
        }
    }

    final StandInServer server;
    final ServerState state;
    public final CardZone.Room room;
    public final short index;
    public final byte betId;
    public final byte type = 0;
    public final Map<String, String> attrs;
    public final String password;
    public final TableGame game;
    public final Seat[] seats;
    public final List<Account> spectators = new ArrayList<Account>();
    public boolean playing;
    /** One of the tables the server starts with (kept when nobody is left). */
    boolean seeded;
    boolean countingDown;
    long countdownEnds;
    byte ownerSeat = -1;
    Seat turnSeat;
    long turnEnds;
    /** Raised to cancel the pending timer (countdown, turn, next match). */
    private int timerToken;

    CardTable(StandInServer server, ServerState state, CardZone.Room room, short index, byte betId,
              Map<String, String> attrs, String password) {
        this.server = server;
        this.state = state;
        this.room = room;
        this.index = index;
        this.betId = betId;
        this.attrs = attrs;
        this.password = password;
        this.game = TableGame.create(room.zone.code);
        this.game.table = this;
        seats = new Seat[game.seatCount(attrs)];
        for (byte i = 0; i < seats.length; i++) {
            seats[i] = new Seat(i);
        }
    }

    // ------------------------------------------------------------------ what the table is

    /** "Lobby.<zone>.<room>.<index>". */
    public String path() {
        return room.path() + "." + index;
    }

    public String name() {
        return String.valueOf(index);
    }

    public int betAmount() {
        return room.zone.betAmounts.get(betId);
    }

    /** 0 chip, 1 star: the room's. */
    public byte currency() {
        return room.currency;
    }

    /** The balance a player needs to sit down. */
    public long entrance() {
        return (long) betAmount() * room.zone.entranceRateX100 / 100;
    }

    public Seat seat(int id) {
        return id >= 0 && id < seats.length ? seats[id] : null;
    }

    public Seat seatOf(Account a) {
        for (Seat s : seats) {
            if (s.player != null && s.player.id == a.id) {
                return s;
            }
        }
        return null;
    }

    /** The seats of the running match, in seat order. */
    public List<Seat> matchSeats() {
        List<Seat> list = new ArrayList<Seat>();
        for (Seat s : seats) {
            if (s.inMatch) {
                list.add(s);
            }
        }
        return list;
    }

    /** The next seat of the match after this one (around the table). */
    public Seat nextSeat(Seat from) {
        for (int i = 1; i <= seats.length; i++) {
            Seat s = seats[(from.id + i) % seats.length];
            if (s.inMatch) {
                return s;
            }
        }
        return from;
    }

    public int seatedCount() {
        int n = 0;
        for (Seat s : seats) {
            if (s.player != null) {
                n++;
            }
        }
        return n;
    }

    int personCount() {
        int n = 0;
        for (Seat s : seats) {
            if (s.player != null && !s.auto()) {
                n++;
            }
        }
        return n;
    }

    public boolean full() {
        return seatedCount() == seats.length;
    }

    /**
     * The slot id of spectators in PLAYER_ENTERED / PLAYER_EXITED: the client lists ids from 4 up,
     * so 4, or past Poker's six seats.
     */
    byte spectatorSlot() {
        return (byte) Math.max(4, seats.length);
    }

    long balance(Account a) {
        return currency() == 0 ? a.chipBalance : a.starBalance;
    }

    // ------------------------------------------------------------------ pushes

    /** Sends the push to every person at the table, seated or watching. */
    public void push(OutboundMessage m) {
        for (Account a : people()) {
            server.pushTo(a.id, m);
        }
    }

    /** Sends each person at the table his own copy. */
    public void pushEach(String code, Writer writer) throws IOException {
        for (Account a : people()) {
            OutboundMessage m = new OutboundMessage(code);
            writer.write(m, seatOf(a));
            server.pushTo(a.id, m);
        }
    }

    /** Sends the push to the person in the seat (nothing for a stand-in or an absent player). */
    public void pushTo(Seat seat, OutboundMessage m) {
        if (seat.player != null && !seat.auto()) {
            server.pushTo(seat.player.id, m);
        }
    }

    private List<Account> people() {
        List<Account> list = new ArrayList<Account>(spectators);
        for (Seat s : seats) {
            if (s.player != null && !s.auto()) {
                list.add(s.player);
            }
        }
        return list;
    }

    /** SLOT_IN_TABLE_CHANGED to all at the table, and to the person who just left the seat. */
    private void pushSlot(Seat s, Account left) throws IOException {
        OutboundMessage m = new OutboundMessage("SLOT_IN_TABLE_CHANGED");
        Account a = s.player;
        m.writeString(a == null ? "" : a.fullName);
        m.writeByte(s.id);
        m.writeLong(0);                                   // point
        m.writeLong(a == null ? 0 : a.chipBalance);
        m.writeByte((byte) 1);                            // level
        m.writeShort((short) 0);                          // avatar id (the avatar is a path)
        m.writeAscii(a == null ? "" : a.avatar);
        m.writeByte(Commands.bool(a != null && a.male));
        m.writeByte(Commands.bool(a != null && s.id == ownerSeat));
        m.writeLong(a == null ? 0 : a.id);                // 0 when vacated: the client clears its own seat
        m.writeLong(a == null ? 0 : a.starBalance);
        push(m);
        if (left != null && !people().contains(left)) {
            server.pushTo(left.id, m);
        }
    }

    private void pushSpectator(String code, Account a) throws IOException {
        OutboundMessage m = new OutboundMessage(code);
        m.writeByte(spectatorSlot());
        m.writeLong(a.id);
        if (code.equals("PLAYER_ENTERED")) {
            m.writeString(a.fullName);
            m.writeLong(a.chipBalance);
            m.writeLong(0);                               // score
            m.writeAscii(a.avatar);
            m.writeInt(0);                                // avatar id
            m.writeInt(1);                                // level
            m.writeByte((byte) 1);                        // online
            m.writeLong(a.starBalance);
        }
        for (Account other : people()) {
            if (other.id != a.id) {
                server.pushTo(other.id, m);
            }
        }
    }

    /** BALANCE_CHANGED by seat to everyone at the table. */
    public void pushSeatBalance(Seat s) throws IOException {
        OutboundMessage m = new OutboundMessage("BALANCE_CHANGED");
        m.writeByte(s.id);
        m.writeLong(s.player.chipBalance);
        m.writeLong(s.player.starBalance);
        m.writeLong(s.player.chipHoldBalance);
        m.writeLong(s.player.starHoldBalance);
        push(m);
    }

    private void pushCountdown(Account to, int seconds) throws IOException {
        OutboundMessage m = new OutboundMessage("SET_TURN");
        m.writeByte((byte) -2);
        m.writeShort((short) seconds);
        if (to == null) {
            push(m);
        } else {
            server.pushTo(to.id, m);
        }
    }

    /** TABLE_IN_ROOM_CHANGED to the players in the zone who list this room's tables. */
    void listChanged() throws IOException {
        OutboundMessage m = new OutboundMessage("TABLE_IN_ROOM_CHANGED");
        m.writeShort(index);
        m.writeString(name());
        m.writeByte(type);
        m.writeByte(betId);
        m.writeByte((byte) seatedCount());
        m.writeByte(Commands.bool(!playing));
        m.writeByte(Commands.bool(!password.isEmpty()));
        m.writeByte(Commands.bool(full()));
        for (Map.Entry<Long, CardZone.Where> e : state.whereByPlayer.entrySet()) {
            CardZone.Where w = e.getValue();
            if (w.table == null && w.viewing == room) {
                server.pushTo(e.getKey(), m);
            }
        }
    }

    // ------------------------------------------------------------------ coming and going

    /** The player enters to watch (or comes back to his seat). */
    void enter(Account a) throws IOException {
        Seat s = seatOf(a);
        if (s != null) {
            s.absent = false;
        } else if (!spectators.contains(a)) {
            spectators.add(a);
            pushSpectator("PLAYER_ENTERED", a);
        }
    }

    /** The player leaves the table; in a match his seat is played by the stand-in until it ends. */
    void leave(Account a) throws IOException {
        if (spectators.remove(a)) {
            pushSpectator("PLAYER_EXITED", a);
        }
        Seat s = seatOf(a);
        if (s != null) {
            if (playing && s.inMatch) {
                s.absent = true;
                if (s == turnSeat) {
                    setTurn(s, turnSeconds);
                }
            } else {
                vacate(s);
            }
        }
        afterChange();
    }

    /** SET_CLIENT_MODE 1: sits in the first free seat, or takes back a registered exit. */
    void sit(Account a) throws IOException, Refused {
        Seat s = seatOf(a);
        if (s != null) {
            s.leaving = false;
            return;
        }
        if (balance(a) < entrance()) {
            throw new Refused("You need at least " + entrance() + (currency() == 0 ? " chips" : " stars")
                    + " to sit at this table.");
        }
        for (Seat free : seats) {
            if (free.player == null) {
                if (spectators.remove(a)) {
                    pushSpectator("PLAYER_EXITED", a);
                }
                take(free, a, false);
                if (seatedCount() == 1) {
                    seatStandIn().companion = true;
                }
                if (countingDown) {
                    pushCountdown(a, (int) ((countdownEnds - System.currentTimeMillis()) / 1000));
                }
                afterChange();
                return;
            }
        }
        throw new Refused("The table is full.");
    }

    /** SET_CLIENT_MODE 0: stands up to watch; in a match the exit is registered for its end. */
    void stand(Account a) throws IOException {
        Seat s = seatOf(a);
        if (s == null) {
            return;
        }
        if (playing && s.inMatch) {
            s.leaving = true;
            return;
        }
        vacate(s);
        spectators.add(a);
        pushSpectator("PLAYER_ENTERED", a);
        afterChange();
    }

    /** A stand-in player takes the first free seat (returned; null when full). */
    Seat seatStandIn() throws IOException {
        for (Seat free : seats) {
            if (free.player == null) {
                long id = nextStandInId++;
                Account bot = new Account(id, "standin" + id);
                bot.fullName = STAND_IN_NAMES[(int) (id % STAND_IN_NAMES.length)];
                bot.avatar = "/com/tellelor/game/images/avatar/builtin" + (3 + id % 6) + ".png";
                bot.male = id % 2 == 0;
                bot.chipBalance = 50000000;
                bot.starBalance = 5000000;
                take(free, bot, true);
                return free;
            }
        }
        return null;
    }

    private void take(Seat s, Account a, boolean standIn) throws IOException {
        s.player = a;
        s.standIn = standIn;
        s.absent = false;
        s.leaving = false;
        s.inMatch = false;
        s.companion = false;
        s.ready = standIn;
        s.stateId = WAIT_START;
        if (ownerSeat < 0 || seats[ownerSeat].player == null) {
            ownerSeat = s.id;
        }
        pushSlot(s, null);
        game.seated(s);
    }

    private void vacate(Seat s) throws IOException {
        game.vacating(s);
        Account left = s.auto() ? null : s.player;
        s.player = null;
        s.standIn = false;
        s.absent = false;
        s.leaving = false;
        s.inMatch = false;
        pushSlot(s, left);
        if (s.id == ownerSeat) {
            ownerSeat = -1;
            for (Seat other : seats) {
                if (other.player != null && (ownerSeat < 0 || seats[ownerSeat].standIn && !other.standIn)) {
                    ownerSeat = other.id;
                }
            }
            OutboundMessage m = new OutboundMessage("OWNER_CHANGED");
            m.writeByte(ownerSeat);
            push(m);
        }
    }

    /** KICK_PLAYER from the owner: the player loses his seat or his place among the spectators. */
    void kick(Account owner, long playerId) throws IOException, Refused {
        Seat mine = seatOf(owner);
        if (mine == null || mine.id != ownerSeat) {
            throw new Refused("Only the table owner can do that.");
        }
        Account kicked = null;
        for (Account a : spectators) {
            if (a.id == playerId) {
                kicked = a;
            }
        }
        Seat s = null;
        for (Seat seat : seats) {
            if (seat.player != null && seat.player.id == playerId) {
                s = seat;
                kicked = seat.player;
            }
        }
        if (kicked == null || kicked == owner) {
            throw new Refused("The player is not at this table.");
        }
        if (s != null && playing && s.inMatch) {
            throw new Refused("Wait until the match is over.");
        }
        if (s != null) {
            vacate(s);
        } else {
            spectators.remove(kicked);
            pushSpectator("PLAYER_EXITED", kicked);
        }
        OutboundMessage m = new OutboundMessage("KICK_PLAYER");
        m.writeByte((byte) 0);
        m.writeString("The table owner asked you to leave the table.");
        server.pushTo(kicked.id, m);
        afterChange();
    }

    /**
     * After seats changed: with no person seated the companions leave, and a table a player made
     * closes when nobody is left; the room's list; a countdown when a match can start.
     */
    private void afterChange() throws IOException {
        if (!playing && personCount() == 0) {
            for (Seat s : seats) {
                if (s.companion) {
                    vacate(s);
                }
            }
            if (!seeded && seatedCount() == 0 && spectators.isEmpty()) {
                room.tables.remove(index);
            }
        }
        listChanged();
        if (!playing && !countingDown && seatedCount() >= 2 && personCount() >= 1) {
            countingDown = true;
            countdownEnds = System.currentTimeMillis() + countdownSeconds * 1000L;
            for (Seat s : seats) {
                s.ready = s.auto();
            }
            pushCountdown(null, countdownSeconds);
            later(countdownSeconds * 1000L, this::startMatch);
        }
    }

    // ------------------------------------------------------------------ the match

    /** SET_READY: the match starts when every seated person is ready. */
    void ready(Account a) throws IOException {
        Seat s = seatOf(a);
        if (s == null || !countingDown) {
            return;
        }
        s.ready = true;
        for (Seat other : seats) {
            if (other.player != null && !other.ready) {
                return;
            }
        }
        startMatch();
    }

    void startMatch() throws IOException {
        countingDown = false;
        if (seatedCount() < 2 || personCount() < 1) {
            timerToken++;
            pushCountdown(null, 0);
            return;
        }
        playing = true;
        for (Seat s : seats) {
            s.inMatch = s.player != null;
            s.stateId = s.inMatch ? game.beginState() : WAIT_START;
        }
        game.deal();
        pushEach("START_MATCH", (m, viewer) -> {
            m.writeByte((byte) 0);                        // match points
            game.writeBoard(m, viewer);
        });
        listChanged();
        timerToken++;
        game.started();
    }

    /** Gives the seat the turn: SET_TURN to all; the stand-in plays it, or the time runs out. */
    public void setTurn(Seat seat, int seconds) throws IOException {
        turnSeat = seat;
        turnEnds = System.currentTimeMillis() + seconds * 1000L;
        OutboundMessage m = new OutboundMessage("SET_TURN");
        m.writeByte(seat.id);
        m.writeShort((short) seconds);
        m.writeShort((short) 0);                          // match seconds
        push(m);
        if (seat.auto()) {
            later(standInDelayMs, () -> game.standInMove(seat));
        } else {
            later(seconds * 1000L, () -> game.timeout(seat));
        }
    }

    /** The seat's player enters a state of the game (ENTER_STATE to him). */
    public void enterState(Seat seat, byte stateId) throws IOException {
        seat.stateId = stateId;
        OutboundMessage m = new OutboundMessage("ENTER_STATE");
        m.writeByte(stateId);
        pushTo(seat, m);
    }

    /**
     * Ends the match: grades and earnings by seat id (for the seats of the match), a result message
     * ("" none). Balances change (a loss takes at most what the player has), BALANCE_CHANGED goes out
     * by seat, then GAMEOVER; leaving and absent players lose their seats; the next countdown follows.
     */
    public void endMatch(byte[] grades, long[] earnings, String message) throws IOException {
        timerToken++;
        playing = false;
        turnSeat = null;
        List<Seat> played = matchSeats();
        for (Seat s : played) {
            if (game.paysItself()) {
                pushSeatBalance(s);
                continue;
            }
            long earned = Math.max(earnings[s.id], -balance(s.player));
            earnings[s.id] = earned;
            if (s.standIn) {
                if (currency() == 0) {
                    s.player.chipBalance += earned;
                } else {
                    s.player.starBalance += earned;
                }
            } else {
                try {
                    state.changeBalance(s.player, currency(), earned, "GAME", "Table " + path());
                } catch (Refused cannot) {
                    // the loss was capped at the balance
                }
                server.pushBalance(s.player);
            }
            pushSeatBalance(s);
        }
        OutboundMessage m = new OutboundMessage("GAMEOVER");
        m.writeByte((byte) played.size());
        for (Seat s : played) {
            m.writeByte(s.id);
            m.writeByte(grades[s.id]);
            m.writeLong(earnings[s.id]);
        }
        m.writeString(message);
        m.writeLong(0);                                   // duration
        push(m);
        for (Seat s : played) {
            if (!s.standIn) {                             // level-up and first-win pop-ups
                Social.gameEnded(server, s.player, room.zone.code, currency(), Long.signum(earnings[s.id]), earnings[s.id] > 0 ? 300 : 100);
            }
        }
        for (Seat s : played) {
            s.inMatch = false;
            s.stateId = WAIT_START;
            if (s.absent) {
                vacate(s);
            } else if (s.leaving) {
                Account a = s.player;
                vacate(s);
                OutboundMessage out = new OutboundMessage("KICK_PLAYER");
                out.writeByte((byte) 0);
                out.writeString("");
                server.pushTo(a.id, out);
            }
        }
        listChanged();
        later(nextMatchDelayMs, this::afterChange);
    }

    /** Remaining seconds of the turn, for GET_TABLE_DATA_EX. */
    int turnSecondsLeft() {
        return turnSeat == null ? 0 : (int) Math.max(0, (turnEnds - System.currentTimeMillis() + 999) / 1000);
    }

    /**
     * The running countdown to a player who just loaded the table, a moment later: the client looks
     * up a push's handler when it arrives, before the table data that registers them is handled.
     */
    void countdownTo(Account a) {
        long ends = countdownEnds;
        TIMER.schedule(() -> {
            synchronized (state) {
                try {
                    if (countingDown && ends == countdownEnds && (seatOf(a) != null || spectators.contains(a))) {
                        pushCountdown(a, (int) ((countdownEnds - System.currentTimeMillis()) / 1000));
                    }
                    if (seatOf(a) != null) {
                        game.loaded(seatOf(a));
                    }
                } catch (IOException e) {
                    System.out.println("[stand-in] table " + path() + ": " + e);
                }
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    private interface Step {
        void run() throws IOException;
    }

    /** Runs the step after the delay under the state lock, unless another timer replaced it. */
    private void later(long delayMs, Step step) {
        final int token = ++timerToken;
        TIMER.schedule(() -> {
            synchronized (state) {
                if (token != timerToken) {
                    return;
                }
                try {
                    step.run();
                } catch (Exception e) {
                    System.out.println("[stand-in] table " + path() + ": " + e);
                    e.printStackTrace();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}

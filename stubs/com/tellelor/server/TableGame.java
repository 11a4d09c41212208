/*
 * Stand-in for the game server: the rules of one card game at one table, run by CardTable (the table
 * runner). This base class is the hook every game plugs into; it deals nothing and has no commands,
 * so a table of a game not written yet still seats players, counts down and starts a match.
 *
 * How a game plugs in: write one subclass per game in this package (e.g. TienLenGame) and add one
 * line to create(). The runner calls, always holding the ServerState lock:
 *   seatCount   - the table's number of seats;
 *   states      - the game's states and their command buttons (ids from 3 up; 1 is the client's
 *                 own "viewTable", 2 is the runner's "waitStart"), beginState the one seated
 *                 players enter on START_MATCH;
 *   deal        - at the match start, for table.matchSeats(); then writeBoard for each viewer
 *                 (START_MATCH and GET_TABLE_DATA_EX), then started (e.g. the first table.setTurn);
 *   command     - a state command a seated player sends (its request code, e.g. FIRE_CARD); throw
 *                 ServerState.Refused to refuse it, the runner answers the error byte;
 *   standInMove - the move of a stand-in player (or of an absent one) whose turn it is; timeout -
 *                 a person's turn ran out (by default the stand-in plays it);
 *   seated, loaded, vacating - a player took a seat, loaded the table seated, gives up his seat;
 *   request     - another request of a seated player (e.g. Poker's SET_BUY_IN_AMOUNT);
 *   paysItself  - true when the game pays the earnings itself (Poker: to the chips at the table);
 *   and the game ends the match with table.endMatch(grades, earnings, message), which changes the
 *   balances and pushes GAMEOVER.
 * The runner gives the game: table.seats / seat(id) / matchSeats(), push (all at the table),
 * pushEach (one message per viewer, e.g. own cards face up), pushTo (one seat), setTurn,
 * enterState, nextSeat, betAmount(), currency(), attrs.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableGame {

    /** A button of a state: GET_TABLE_DATA_EX sends position, code, name and the two flags. */
    public static class Command {
        public final byte position;
        public final String code;
        public final String name;
        public final boolean fillBoardState;
        public final boolean takeConfirmation;

        public Command(int position, String code, String name, boolean fillBoardState, boolean takeConfirmation) {
            this.position = (byte) position;
            this.code = code;
            this.name = name;
            this.fillBoardState = fillBoardState;
            this.takeConfirmation = takeConfirmation;
        }
    }

    /** A state of a seated player; mode 1 = one card selected at a time. */
    public static class State {
        public final byte id;
        public final String code;
        public final byte mode;
        public final List<Command> commands = new ArrayList<Command>();

        public State(int id, String code, int mode, Command... commands) {
            this.id = (byte) id;
            this.code = code;
            this.mode = (byte) mode;
            for (Command c : commands) {
                this.commands.add(c);
            }
        }
    }

    /** The game of a zone code. */
    static TableGame create(String zoneCode) {
        switch (zoneCode) {
            case "poker":
                return new PokerGame();
            case "maubinh":
                return new MauBinhGame();
            case "1":
                return new TienLenGame();
            case "0":
                return new PhomGame();
            default:
                return new TableGame();
        }
    }

    /** The table this game runs on; set by the runner before any call. */
    protected CardTable table;

    /** Seats: the attribute maxNumberOfSlot (Tien Len's form offers 2 to 4), else 4. */
    public int seatCount(Map<String, String> attrs) {
        String n = attrs.get("maxNumberOfSlot");
        return n == null || n.isEmpty() ? 4 : Integer.parseInt(n.trim());
    }

    /** The game's states, besides the runner's waitStart. */
    public List<State> states() {
        List<State> states = new ArrayList<State>();
        states.add(new State(3, "play", 0));
        return states;
    }

    /** The state seated players enter on START_MATCH. */
    public byte beginState() {
        return 3;
    }

    /** Deals a new match to table.matchSeats() (called before START_MATCH is pushed). */
    public void deal() throws IOException {
    }

    /**
     * The board data of START_MATCH and GET_TABLE_DATA_EX as the viewer sees it (viewer null: not
     * seated). The base writes the playing-card layout with no entries.
     */
    public void writeBoard(OutboundMessage m, CardTable.Seat viewer) throws IOException {
        m.writeByte((byte) 0);
    }

    /** After START_MATCH went out: e.g. the first turn. */
    public void started() throws IOException {
    }

    /**
     * A request of a seated player at this table; false when the code is not one of this game's
     * commands. The runner answers the error byte 0 when it returns true.
     */
    public boolean command(CardTable.Seat seat, String code, InboundMessage in) throws IOException, Refused {
        return false;
    }

    /** A player took the seat (SLOT_IN_TABLE_CHANGED went out). */
    public void seated(CardTable.Seat seat) throws IOException {
    }

    /** The seated player loaded the table (its push handlers are registered by now). */
    public void loaded(CardTable.Seat seat) throws IOException {
    }

    /** The player is about to give up the seat. */
    public void vacating(CardTable.Seat seat) throws IOException {
    }

    /** A request of a seated player that is no state command of the match (e.g. a buy-in); false when not the game's. */
    public boolean request(CardTable.Seat seat, String code, InboundMessage in) throws IOException, Refused {
        return false;
    }

    /** Whether the game pays the earnings of a match itself; else endMatch changes the balances. */
    public boolean paysItself() {
        return false;
    }

    /** Plays the turn of a stand-in player, or of a player who left during the match. */
    public void standInMove(CardTable.Seat seat) throws IOException {
    }

    /** A person's turn ran out. */
    public void timeout(CardTable.Seat seat) throws IOException {
        standInMove(seat);
    }
}

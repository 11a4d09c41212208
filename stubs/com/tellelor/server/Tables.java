/*
 * Stand-in for the game server: the requests of a player at a card table (the players watching, the
 * client mode that seats him or stands him up, the table data, READY, kicking, and the state commands
 * of the table's game), answered by the table's runner (CardTable) and its TableGame.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;

import static com.tellelor.server.Commands.bool;
import static com.tellelor.server.Commands.ok;

final class Tables implements Commands.Area {
    private final ServerState state;

    Tables(StandInServer server, ServerState state) {
        this.state = state;
    }

    @Override
    public OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused {
        Account a = session.account;
        synchronized (state) {
            CardZone.Where w = a == null ? null : state.whereByPlayer.get(a.id);
            CardTable t = w == null ? null : w.table;
            switch (code) {
                case "LIST_TABLE_PLAYER":
                    return listSpectators(table(t));
                case "SET_CLIENT_MODE":
                    if (in.readByte() == 1) {
                        table(t).sit(a);
                    } else {
                        table(t).stand(a);
                    }
                    return ok(code);
                case "GET_TABLE_DATA_EX":
                    tableData(session, a, table(t));
                    return null;
                case "SET_READY":
                    table(t).ready(a);
                    return ok(code);
                case "KICK_PLAYER":
                    table(t).kick(a, in.readLong());
                    return ok(code);
                default:
                    CardTable.Seat seat = t == null ? null : t.seatOf(a);
                    if (seat != null && t.playing && seat.inMatch && t.game.command(seat, code, in)) {
                        return ok(code);
                    }
                    if (seat != null && t.game.request(seat, code, in)) {
                        return ok(code);
                    }
                    return NOT_MINE;
            }
        }
    }

    private static CardTable table(CardTable t) throws Refused {
        if (t == null) {
            throw new Refused("You are not at a table.");
        }
        return t;
    }

    /** LIST_TABLE_PLAYER: the players watching (not seated). */
    private OutboundMessage listSpectators(CardTable t) throws IOException {
        OutboundMessage m = ok("LIST_TABLE_PLAYER");
        m.writeShort((short) t.spectators.size());
        for (Account p : t.spectators) {
            m.writeLong(p.id);
            m.writeString(p.fullName);
            m.writeByte(bool(p.male));
            m.writeLong(p.chipBalance);
            m.writeLong(p.starBalance);
            m.writeLong(0);                               // score
            m.writeShort((short) 1);                      // level
            m.writeAscii(p.avatar);
            m.writeShort((short) 0);                      // avatar id
            m.writeByte((byte) 1);                        // client mode: online
        }
        return m;
    }

    /**
     * GET_TABLE_DATA_EX as the player sees it: the states and their commands, the seats, the turn,
     * his state, the board and the table attributes; then the countdown if one runs.
     */
    private void tableData(StandInServer.Session session, Account a, CardTable t) throws IOException {
        CardTable.Seat mine = t.seatOf(a);
        OutboundMessage m = ok("GET_TABLE_DATA_EX");
        java.util.List<TableGame.State> states = new java.util.ArrayList<TableGame.State>();
        states.add(new TableGame.State(CardTable.WAIT_START, "waitStart", 0));
        states.addAll(t.game.states());
        m.writeByte((byte) states.size());
        for (TableGame.State s : states) {
            m.writeByte(s.id);
            m.writeAscii(s.code);
            m.writeByte(s.mode);
            m.writeByte((byte) s.commands.size());
            for (TableGame.Command c : s.commands) {
                m.writeByte(c.position);
                m.writeAscii(c.code);
                m.writeString(c.name);
                m.writeByte(bool(c.fillBoardState));
                m.writeByte(bool(c.takeConfirmation));
            }
        }
        m.writeByte(t.game.beginState());
        m.writeByte(mine == null ? -1 : mine.id);
        m.writeByte(bool(t.playing));
        m.writeByte((byte) t.seatedCount());
        for (CardTable.Seat s : t.seats) {
            if (s.player != null) {
                m.writeByte(s.id);
                m.writeLong(s.player.id);
                m.writeString(s.player.fullName);
                m.writeShort((short) 0);                  // avatar id
                m.writeAscii(s.player.avatar);
                m.writeByte(bool(s.player.male));
                m.writeLong(0);                           // point
                m.writeLong(s.player.starBalance);
                m.writeLong(s.player.chipBalance);
                m.writeByte((byte) 1);                    // level
                m.writeByte(bool(s.id == t.ownerSeat));
            }
        }
        m.writeByte(t.turnSeat == null ? -1 : t.turnSeat.id);
        m.writeShort((short) t.turnSecondsLeft());
        m.writeShort((short) 0);                          // match seconds
        m.writeByte(mine == null ? CardTable.VIEW_TABLE : mine.stateId);
        m.writeByte((byte) 0);                            // match points
        t.game.writeBoard(m, mine);
        m.writeByte((byte) 0);
        m.writeByte((byte) 0);
        CardZones.writeAttrs(m, t.attrs);
        session.send(m);
        t.countdownTo(a);
    }
}

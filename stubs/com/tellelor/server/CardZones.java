/*
 * Stand-in for the game server: the requests of the card-game zones (entering and leaving places,
 * rooms, bet amounts, the live table list, table preview, quick play, creating a table, inviting).
 * Answers come from the zones, rooms and tables in ServerState. Account.lastPath follows the player:
 * his table, else his zone (GET_LAST_PATH, and the scope of the zone and table chat channels).
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.tellelor.server.Commands.bool;
import static com.tellelor.server.Commands.loggedIn;
import static com.tellelor.server.Commands.ok;

final class CardZones implements Commands.Area {
    private final StandInServer server;
    private final ServerState state;

    CardZones(StandInServer server, ServerState state) {
        this.server = server;
        this.state = state;
        synchronized (state) {
            try {
                state.cardZones.putAll(CardZone.seed(server, state));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused {
        switch (code) {
            case "ENTER_CHILD_PLACE": {
                Account a = loggedIn(session);
                String child = in.readAscii();
                String data = in.readString();
                synchronized (state) {
                    CardZone.Where w = state.whereByPlayer.get(a.id);
                    return moveTo(a, code, (w == null ? "Lobby" : w.path()) + "." + child, data);
                }
            }
            case "ENTER_PATH_PLACE": {
                Account a = loggedIn(session);
                String path = in.readAscii();
                String data = in.readString();
                synchronized (state) {
                    return moveTo(a, code, path, data);
                }
            }
            case "ENTER_PARENT_PLACE":
                return enterParent(loggedIn(session));
            case "LIST_ZONE_ROOM":
                return listRooms(zone(in.readAscii()));
            case "LIST_BET_AMT": {
                CardZone zone = zone(in.readAscii());
                OutboundMessage m = ok(code);
                m.writeByte((byte) zone.betAmounts.size());
                for (int amount : zone.betAmounts) {
                    m.writeInt(amount);
                }
                return m;
            }
            case "LIST_ZONE_TABLE":
                return listTables(loggedIn(session), in.readByte(), in.readAscii());
            case "GET_TABLE_DATA":
                return tableData(in.readAscii());
            case "QUICK_PLAY":
                return quickPlay(loggedIn(session), in.readAscii());
            case "CREATE_RULE":
                return createTable(loggedIn(session), in);
            case "LIST_ZONE_PLAYER":
                return listZonePlayers(loggedIn(session));
            case "INVITE_REQ":
                return invite(loggedIn(session), in.readLong());
            default:
                return NOT_MINE;
        }
    }

    @Override
    public void disconnected(StandInServer.Session session) throws IOException {
        Account a = session.account;
        if (a == null) {
            return;
        }
        synchronized (state) {
            CardZone.Where w = state.whereByPlayer.remove(a.id);
            if (w != null) {
                a.lastPath = "";
            }
            if (w != null && w.table != null) {
                w.table.leave(a);
            }
        }
    }

    private CardZone zone(String code) throws Refused {
        CardZone zone = state.getCardZone(code);
        if (zone == null) {
            throw new Refused("No such game: " + code);
        }
        return zone;
    }

    // ------------------------------------------------------------------ places

    /** Enters "Lobby.<zone>[.<room>[.<table>]]" (data: the table password); replies the currency. */
    private OutboundMessage moveTo(Account a, String code, String path, String data) throws IOException, Refused {
        String[] parts = path.split("\\.");
        CardZone zone = parts.length > 1 && parts[0].equals("Lobby") ? state.cardZones.get(parts[1]) : null;
        CardZone.Room room = zone != null && parts.length > 2 ? zone.room(parts[2]) : null;
        CardTable table = null;
        if (zone == null || parts.length > 2 && room == null || parts.length > 4) {
            throw new Refused("No such place: " + path);
        }
        if (parts.length == 4) {
            table = room.tables.get(Short.valueOf(parts[3]));
            if (table == null) {
                throw new Refused("This table is no longer open.");
            }
            if (!table.password.isEmpty() && table.seatOf(a) == null && !table.password.equals(data)) {
                throw new Refused("Wrong table password.");
            }
        }
        CardZone.Where w = state.whereByPlayer.get(a.id);
        if (w != null && w.table != null && w.table != table) {
            w.table.leave(a);
        }
        CardZone.Where next = new CardZone.Where(zone);
        next.room = room;
        next.table = table;
        next.viewing = w != null && w.zone == zone ? w.viewing : null;
        state.whereByPlayer.put(a.id, next);
        a.lastPath = table != null ? table.path() : zone.path();
        a.lastPathData = table != null ? data : "";
        if (table != null) {
            table.enter(a);
            // Table chat reaches everyone at the table, also before he opens the chat box.
            state.subscribeChat(a, (byte) 4);
        }
        OutboundMessage m = ok(code);
        m.writeByte(room == null ? 0 : room.currency);
        return m;
    }

    private OutboundMessage enterParent(Account a) throws IOException {
        synchronized (state) {
            CardZone.Where w = state.whereByPlayer.get(a.id);
            if (w != null && w.table != null) {
                w.table.leave(a);
                w.table = null;
                a.lastPath = w.zone.path();
                state.unsubscribeChat(a, (byte) 4);
            } else if (w != null && w.room != null) {
                w.room = null;
            } else {
                state.whereByPlayer.remove(a.id);
                a.lastPath = "";
            }
            OutboundMessage m = ok("ENTER_PARENT_PLACE");
            m.writeByte(w != null && w.room != null ? w.room.currency : 0);
            return m;
        }
    }

    // ------------------------------------------------------------------ rooms and tables

    private OutboundMessage listRooms(CardZone zone) throws IOException {
        OutboundMessage m = ok("LIST_ZONE_ROOM");
        synchronized (state) {
            m.writeByte((byte) zone.rooms.size());
            for (CardZone.Room r : zone.rooms) {
                short clients = 0;
                for (CardZone.Where w : state.whereByPlayer.values()) {
                    if (w.viewing == r || w.table != null && w.table.room == r) {
                        clients++;
                    }
                }
                m.writeByte(r.id);
                m.writeString(r.name);
                m.writeShort(clients);
                m.writeShort((short) r.tables.size());
                m.writeShort(r.maxTableCount);
            }
            for (CardZone.Room r : zone.rooms) {
                m.writeByte(r.currency);
            }
            m.writeShort(zone.entranceRateX100);
        }
        return m;
    }

    /** Filter 1 free seats, 2 waiting, 3 playing; only tables with someone seated. */
    private OutboundMessage listTables(Account a, byte filter, String roomId) throws IOException, Refused {
        synchronized (state) {
            CardZone.Where w = state.whereByPlayer.get(a.id);
            CardZone.Room room = w == null ? null : w.zone.room(roomId);
            if (room == null) {
                throw new Refused("Enter a game first.");
            }
            w.viewing = room;
            List<CardTable> shown = new ArrayList<CardTable>();
            for (CardTable t : room.tables.values()) {
                if (t.seatedCount() > 0 && (filter != 1 || !t.full()) && (filter != 2 || !t.playing)
                        && (filter != 3 || t.playing)) {
                    shown.add(t);
                }
            }
            OutboundMessage m = ok("LIST_ZONE_TABLE");
            m.writeInt(shown.size());
            for (CardTable t : shown) {
                m.writeShort(t.index);
                m.writeString(t.name());
                m.writeByte(t.type);
                m.writeByte(t.betId);
                m.writeByte((byte) t.seatedCount());
                m.writeByte(bool(!t.playing));
                m.writeByte(bool(!t.password.isEmpty()));
            }
            return m;
        }
    }

    private CardTable table(String path) throws Refused {
        String[] parts = (path.startsWith("Lobby.") ? path : "Lobby." + path).split("\\.");
        CardZone zone = parts.length == 4 ? state.cardZones.get(parts[1]) : null;
        CardZone.Room room = zone == null ? null : zone.room(parts[2]);
        CardTable table = room == null ? null : room.tables.get(Short.valueOf(parts[3]));
        if (table == null) {
            throw new Refused("This table is no longer open.");
        }
        return table;
    }

    /** GET_TABLE_DATA: the owner's id, the seated players, the attributes, type and bet. */
    private OutboundMessage tableData(String path) throws IOException, Refused {
        synchronized (state) {
            CardTable t = table(path);
            OutboundMessage m = ok("GET_TABLE_DATA");
            CardTable.Seat owner = t.seat(t.ownerSeat);
            m.writeLong(owner == null || owner.player == null ? 0 : owner.player.id);
            m.writeByte((byte) t.seatedCount());
            for (CardTable.Seat s : t.seats) {
                if (s.player != null) {
                    m.writeLong(s.player.id);
                    m.writeString(s.player.fullName);
                    m.writeAscii(s.player.avatar);
                    m.writeShort((short) 0);
                    m.writeLong(s.player.chipBalance);
                    m.writeLong(s.player.starBalance);
                    m.writeLong(0);                       // score
                    m.writeByte((byte) 1);                // level
                }
            }
            writeAttrs(m, t.attrs);
            m.writeByte(t.type);
            m.writeByte(t.betId);
            return m;
        }
    }

    static void writeAttrs(OutboundMessage m, Map<String, String> attrs) throws IOException {
        m.writeByte((byte) attrs.size());
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            m.writeAscii(e.getKey());
            m.writeString(e.getValue());
        }
    }

    /** QUICK_PLAY: the fullest open table of the room with a free seat whose entrance the player has. */
    private OutboundMessage quickPlay(Account a, String roomId) throws IOException, Refused {
        synchronized (state) {
            CardZone.Where w = state.whereByPlayer.get(a.id);
            CardZone.Room room = w == null ? null : w.zone.room(roomId);
            CardTable best = null;
            for (CardTable t : room == null ? new ArrayList<CardTable>() : room.tables.values()) {
                if (t.password.isEmpty() && !t.full() && t.balance(a) >= t.entrance()
                        && (best == null || t.seatedCount() > best.seatedCount())) {
                    best = t;
                }
            }
            if (best == null) {
                throw new Refused("No table with a free seat fits your balance.");
            }
            OutboundMessage m = ok("QUICK_PLAY");
            m.writeAscii(best.path());
            m.writeString(best.name());
            writeAttrs(m, best.attrs);
            m.writeByte(best.type);
            m.writeByte(best.betId);
            return m;
        }
    }

    /** CREATE_RULE: a new table in the room; its creator sits down as its owner. */
    private OutboundMessage createTable(Account a, InboundMessage in) throws IOException, Refused {
        String roomId = in.readAscii();
        byte betId = in.readByte();
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        byte n = in.readByte();
        for (int i = 0; i < n; i++) {
            attrs.put(in.readAscii(), in.readString());
        }
        synchronized (state) {
            CardZone.Where w = state.whereByPlayer.get(a.id);
            CardZone.Room room = w == null ? null : w.zone.room(roomId);
            if (room == null || betId < 0 || betId >= room.zone.betAmounts.size()) {
                throw new Refused("Choose a room and a bet amount.");
            }
            if (room.tables.size() >= room.maxTableCount) {
                throw new Refused("This room has no free table left.");
            }
            CardTable table = new CardTable(server, state, room, room.nextTableIndex(), betId, attrs, "");
            if (table.balance(a) < table.entrance()) {
                throw new Refused("You need at least " + table.entrance()
                        + (room.currency == 0 ? " chips" : " stars") + " for this bet.");
            }
            room.tables.put(table.index, table);
            moveTo(a, "CREATE_RULE", table.path(), "");
            table.sit(a);
            OutboundMessage m = ok("CREATE_RULE");
            m.writeAscii(String.valueOf(table.index));
            return m;
        }
    }

    /** The other players in the zone who are not at the asking player's table. */
    private OutboundMessage listZonePlayers(Account a) throws IOException {
        synchronized (state) {
            CardZone.Where mine = state.whereByPlayer.get(a.id);
            List<Account> players = new ArrayList<Account>();
            for (Map.Entry<Long, CardZone.Where> e : state.whereByPlayer.entrySet()) {
                CardZone.Where w = e.getValue();
                if (mine != null && w.zone == mine.zone && e.getKey() != a.id
                        && (w.table == null || w.table != mine.table)) {
                    players.add(state.findAccount(e.getKey()));
                }
            }
            OutboundMessage m = ok("LIST_ZONE_PLAYER");
            m.writeShort((short) players.size());
            for (Account p : players) {
                m.writeLong(p.id);
                m.writeString(p.fullName);
                m.writeByte(bool(p.male));
                m.writeLong(p.chipBalance);
                m.writeLong(p.starBalance);
                m.writeLong(0);                           // score
                m.writeShort((short) 1);                  // level
                m.writeAscii(p.avatar);
                m.writeShort((short) 0);
            }
            return m;
        }
    }

    /** INVITE_REQ: pushes INVITE (inviter, room, table, password) to the invited player. */
    private OutboundMessage invite(Account a, long playerId) throws IOException, Refused {
        synchronized (state) {
            CardZone.Where w = state.whereByPlayer.get(a.id);
            if (w == null || w.table == null) {
                throw new Refused("Sit at a table first.");
            }
            if (!server.isOnline(playerId)) {
                throw new Refused("The player is not online.");
            }
            OutboundMessage m = new OutboundMessage("INVITE");
            m.writeString(a.fullName);
            m.writeByte(w.table.room.id);
            m.writeShort(w.table.index);
            m.writeString(w.table.password);
            server.pushTo(playerId, m);
            return ok("INVITE_REQ");
        }
    }
}

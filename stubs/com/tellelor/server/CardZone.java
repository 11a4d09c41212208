/*
 * Stand-in for the game server: one card-game zone of the stand-in server's in-memory state (Tien Len
 * "1", Phom "0", Poker "poker", Mau Binh "maubinh") with its bet amounts, rooms and tables, and where
 * each player is among them. Not the real server's model; it holds what the client's requests read.
 */
package com.tellelor.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardZone {

    /** A room of a zone: its tables share the room's currency. */
    public static class Room {
        public final CardZone zone;
        public final byte id;
        public final String name;
        /** 0 chip, 1 star. */
        public final byte currency;
        public final short maxTableCount = 40;
        public final Map<Short, CardTable> tables = new LinkedHashMap<Short, CardTable>();

        Room(CardZone zone, byte id, String name, byte currency) {
            this.zone = zone;
            this.id = id;
            this.name = name;
            this.currency = currency;
        }

        /** "Lobby.<zone>.<room>". */
        public String path() {
            return zone.path() + "." + id;
        }

        short nextTableIndex() {
            short index = 1;
            while (tables.containsKey(index)) {
                index++;
            }
            return index;
        }
    }

    /** Where a player is: in a zone, in one of its rooms, at a table; and the room whose tables he lists. */
    public static class Where {
        public final CardZone zone;
        public Room room;
        public CardTable table;
        public Room viewing;

        Where(CardZone zone) {
            this.zone = zone;
        }

        public String path() {
            return table != null ? table.path() : room != null ? room.path() : zone.path();
        }
    }

    public final String code;
    public final List<Integer> betAmounts;
    /** Entrance value = rate x bet amount (sent x100: 150 = 1.5). */
    public final short entranceRateX100 = 150;
    public final List<Room> rooms = new ArrayList<Room>();

    CardZone(String code, Integer... betAmounts) {
        this.code = code;
        this.betAmounts = Arrays.asList(betAmounts);
    }

    public String path() {
        return "Lobby." + code;
    }

    public Room room(String id) {
        for (Room r : rooms) {
            if (String.valueOf(r.id).equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** The four zones, each with a chip room and a star room and a few tables with stand-in players. */
    static Map<String, CardZone> seed(StandInServer server, ServerState state) throws IOException {
        Map<String, CardZone> zones = new LinkedHashMap<String, CardZone>();
        for (String code : new String[] {"1", "0", "poker", "maubinh"}) {
            CardZone zone = new CardZone(code, 100, 500, 1000, 2000, 5000, 10000, 50000);
            zone.rooms.add(new Room(zone, (byte) 1, "Chip", (byte) 0));
            zone.rooms.add(new Room(zone, (byte) 2, "Star", (byte) 1));
            for (Room room : zone.rooms) {
                for (int i = 0; i < 4; i++) {
                    Map<String, String> attrs = new LinkedHashMap<String, String>();
                    if (code.equals("1")) {
                        attrs.put("maxNumberOfSlot", String.valueOf(i == 3 ? 2 : 4));
                    } else if (code.equals("poker")) {
                        attrs.put("maxBet", "500");
                    }
                    CardTable table = new CardTable(server, state, room, room.nextTableIndex(),
                            (byte) (i % 3), attrs, i == 2 ? "1234" : "");
                    room.tables.put(table.index, table);
                    table.seeded = true;
                    table.seatStandIn();
                    if (i == 1) {
                        table.seatStandIn();
                    }
                }
            }
            zones.put(code, zone);
        }
        return zones;
    }
}

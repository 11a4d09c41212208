/*
 * Stand-in for the game server: the social commands (place chat, private messages, player search,
 * friends and followers, top rich players, event posts) and the pushes of the congratulation
 * pop-ups. Each answer is built from ServerState with the fields in the order the client reads
 * them; a chat line or a message reaches the other player at once (CHAT.MSG, PM.CREATE, PM.UNREAD).
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.tellelor.server.Commands.bool;
import static com.tellelor.server.Commands.loggedIn;
import static com.tellelor.server.Commands.ok;

public final class Social implements Commands.Area {

    /** LIST_FOLLOWER columns: the hidden id, the avatar (an image), the full name. */
    private static final PagedList FOLLOWERS = new PagedList(0, "")
            .column(PagedList.HIDDEN, "ID", "")
            .column(PagedList.ASCII, "AVATAR", "")
            .column(PagedList.STRING, "FULL_NAME", "Full name");

    private final StandInServer server;
    private final ServerState state;

    Social(StandInServer server, ServerState state) {
        this.server = server;
        this.state = state;
    }

    @Override
    public OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused {
        switch (code) {
            case "CHAT.SUBS":
                state.subscribeChat(loggedIn(session), in.readByte());
                return ok(code);
            case "CHAT.UNSUBS":
                state.unsubscribeChat(loggedIn(session), in.readByte());
                return ok(code);
            case "CHAT.LOAD":
                return chatLoad(loggedIn(session), in);
            case "CHAT.SEND":
                chatSend(loggedIn(session), in);
                return null;
            case "PM.SUBS":
            case "PM.UNSUBS":
                state.subscribeMessages(loggedIn(session), code.equals("PM.SUBS"));
                return null;
            case "PM.LIST":
                return messageList(loggedIn(session), in);
            case "PM.NEW":
                return newMessage(loggedIn(session), in);
            case "PM.DELETE": {
                Account a = loggedIn(session);
                in.readByte();
                state.deleteConversation(a, in.readLong());
                pushUnread(a);
                return ok(code);
            }
            case "PLAYER.LIST":
                return playerList(loggedIn(session), in);
            case "FRIEND.LIST":
                return friendList(loggedIn(session), in);
            case "FRIEND.CREATE":
                state.addFriend(loggedIn(session), in.readLong());
                return ok(code);
            case "FRIEND.DELETE":
                state.deleteFriend(loggedIn(session), in.readLong());
                return ok(code);
            case "LIST_FOLLOWER": {
                Account a = loggedIn(session);
                long maxId = in.readLong();
                int pageSize = in.readByte();
                List<Object[]> rows = new ArrayList<Object[]>();
                synchronized (state) {
                    for (Account f : state.followers(a)) {
                        rows.add(new Object[] {f.id, f.avatar, f.fullName});
                    }
                }
                return FOLLOWERS.page(code, maxId, pageSize, rows);
            }
            case "TOP_RICH_PLAYER":
                return topRich(loggedIn(session), in.readByte());
            case "SHOW_EVENT_NOTIFICATION":
                return eventPosts(loggedIn(session));
            default:
                return NOT_MINE;
        }
    }

    // ------------------------------------------------------------------ place chat

    // CHAT.LOAD: byte channel, byte skip, byte limit -> byte n, n x {long senderId, string name, string text}, newest first
    private OutboundMessage chatLoad(Account a, InboundMessage in) throws IOException {
        byte channel = in.readByte();
        int skip = in.readByte();
        int limit = in.readByte();
        List<Object[]> lines = state.chatLines(a, channel, skip, limit);
        OutboundMessage m = ok("CHAT.LOAD");
        m.writeByte((byte) lines.size());
        for (Object[] line : lines) {
            m.writeLong((Long) line[0]);
            m.writeString((String) line[1]);
            m.writeString((String) line[2]);
        }
        return m;
    }

    // CHAT.SEND: string text, byte channel -> no reply; CHAT.MSG to the room's players, the sender too:
    // byte channel, string senderName, string text, ascii, byte, long senderId
    private void chatSend(Account a, InboundMessage in) throws IOException {
        String text = in.readString().trim();
        byte channel = in.readByte();
        if (text.isEmpty()) {
            return;
        }
        String name;
        synchronized (state) {
            name = a.fullName;
        }
        OutboundMessage m = new OutboundMessage("CHAT.MSG");
        m.writeByte(channel);
        m.writeString(name);
        m.writeString(text);
        m.writeAscii("");
        m.writeByte((byte) 0);
        m.writeLong(a.id);
        for (long id : state.addChatLine(a, channel, text)) {
            server.pushTo(id, m);
        }
    }

    // ------------------------------------------------------------------ private messages

    // PM.LIST: byte 2, byte offset, byte limit -> byte n, n x {long time, long playerId, string fullName, string lastText, byte read}
    //          byte 4, long playerId, byte offset, byte limit -> byte n, n x {long senderId, string senderName, string text, long time}, newest first
    private OutboundMessage messageList(Account a, InboundMessage in) throws IOException, Refused {
        byte type = in.readByte();
        OutboundMessage m = ok("PM.LIST");
        if (type == 2) {
            int offset = in.readByte();
            int limit = in.readByte();
            synchronized (state) {
                List<ServerState.Conversation> list = state.conversationList(a, offset, limit);
                m.writeByte((byte) list.size());
                for (ServerState.Conversation c : list) {
                    ServerState.Message last = ServerState.last(c);
                    m.writeLong(last.time);
                    m.writeLong(c.partnerId);
                    m.writeString(state.findAccount(c.partnerId).fullName);
                    m.writeString(last.text);
                    m.writeByte(bool(c.unread == 0));
                }
            }
            return m;
        }
        if (type != 4) {
            throw new Refused("Unknown message list " + type + ".");
        }
        long partnerId = in.readLong();
        int offset = in.readByte();
        int limit = in.readByte();
        int unread = state.unreadMessages(a);
        List<ServerState.Message> page = state.messages(a, partnerId, offset, limit);
        m.writeByte((byte) page.size());
        for (ServerState.Message message : page) {
            m.writeLong(message.senderId);
            m.writeString(message.senderName);
            m.writeString(message.text);
            m.writeLong(message.time);
        }
        if (unread != state.unreadMessages(a)) {
            pushUnread(a);
        }
        return m;
    }

    // PM.NEW: long playerId, string text -> nothing; to the recipient PM.CREATE (long senderId,
    // string senderName, string text) while its message window is open, and PM.UNREAD
    private OutboundMessage newMessage(Account a, InboundMessage in) throws IOException, Refused {
        long toId = in.readLong();
        String text = in.readString();
        state.sendMessage(a, toId, text);
        if (state.isMessageSubscriber(toId)) {
            OutboundMessage m = new OutboundMessage("PM.CREATE");
            synchronized (state) {
                m.writeLong(a.id);
                m.writeString(a.fullName);
            }
            m.writeString(text.trim());
            server.pushTo(toId, m);
        }
        pushUnread(state.findAccount(toId));
        return ok("PM.NEW");
    }

    /** PM.UNREAD: int count of the player's unread messages. */
    void pushUnread(Account a) throws IOException {
        OutboundMessage m = new OutboundMessage("PM.UNREAD");
        m.writeInt(state.unreadMessages(a));
        server.pushTo(a.id, m);
    }

    // ------------------------------------------------------------------ players and friends

    // PLAYER.LIST: string keyword, short start (1-based), byte count, byte 1 -> byte n, n x {long id,
    // string fullName, byte male, short builtinId, ascii avatar, long chip, long star, byte owner},
    // short previous start, short next start (-1: no more)
    private OutboundMessage playerList(Account a, InboundMessage in) throws IOException {
        String keyword = in.readString();
        int start = Math.max(1, (int) in.readShort());
        int count = in.readByte();
        OutboundMessage m = ok("PLAYER.LIST");
        synchronized (state) {
            List<Account> found = state.searchAccounts(a, keyword);
            List<Account> page = found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + count, found.size()));
            m.writeByte((byte) page.size());
            for (Account p : page) {
                m.writeLong(p.id);
                m.writeString(p.fullName);
                m.writeByte(bool(p.male));
                m.writeShort((short) 0);
                m.writeAscii(p.avatar);
                m.writeLong(p.chipBalance);
                m.writeLong(p.starBalance);
                m.writeByte((byte) 0);
            }
            writeIndexes(m, start, count, found.size());
        }
        return m;
    }

    private static void writeIndexes(OutboundMessage m, int start, int count, int total) throws IOException {
        m.writeShort((short) Math.max(1, start - count));
        m.writeShort((short) (start - 1 + count < total ? start + count : -1));
    }

    // FRIEND.LIST: byte tab (0 search, 1 friends, 2 requests), string keyword, short start (1-based),
    // byte count -> byte n, n x {long id, string name, byte online, short builtinId, ascii avatar,
    // long chip, long star, byte male}, short previous start, short next start (-1: no more)
    private OutboundMessage friendList(Account a, InboundMessage in) throws IOException {
        byte tab = in.readByte();
        String keyword = in.readString();
        int start = Math.max(1, (int) in.readShort());
        int count = in.readByte();
        OutboundMessage m = ok("FRIEND.LIST");
        synchronized (state) {
            List<Account> list;
            if (tab == 0) {
                list = state.searchAccounts(a, keyword);
            } else {
                Set<Account> friends = new LinkedHashSet<Account>(state.friends(a));
                list = tab == 1 ? new ArrayList<Account>(friends) : new ArrayList<Account>();
                if (tab == 2) {
                    for (Account f : state.followers(a)) {
                        if (!friends.contains(f)) {
                            list.add(f);
                        }
                    }
                }
                list.retainAll(state.searchAccounts(a, keyword));
            }
            List<Account> page = list.subList(Math.min(start - 1, list.size()), Math.min(start - 1 + count, list.size()));
            m.writeByte((byte) page.size());
            for (Account p : page) {
                m.writeLong(p.id);
                m.writeString(p.fullName);
                m.writeByte(bool(server.isOnline(p.id)));
                m.writeShort((short) 0);
                m.writeAscii(p.avatar);
                m.writeLong(p.chipBalance);
                m.writeLong(p.starBalance);
                m.writeByte(bool(p.male));
            }
            writeIndexes(m, start, count, list.size());
        }
        return m;
    }

    // TOP_RICH_PLAYER: byte currency -> byte n, n x {long id, string name, byte, long balance, byte, byte, ascii avatar}
    private OutboundMessage topRich(Account a, byte currency) throws IOException {
        OutboundMessage m = ok("TOP_RICH_PLAYER");
        synchronized (state) {
            List<Account> list = state.richest(currency, 30);
            m.writeByte((byte) list.size());
            for (Account p : list) {
                m.writeLong(p.id);
                m.writeString(p.fullName);
                m.writeByte(bool(p.male));
                m.writeLong(currency == 0 ? p.chipBalance : p.starBalance);
                m.writeByte(currency);
                m.writeByte(bool(server.isOnline(p.id)));
                m.writeAscii(p.avatar);
            }
        }
        return m;
    }

    // SHOW_EVENT_NOTIFICATION: -> byte n, n x string category, byte k, k x {string category,
    // string title, ascii created, string content, string preview, string link}
    private OutboundMessage eventPosts(Account a) throws IOException {
        List<String[]> posts = state.eventPosts();
        Set<String> categories = new LinkedHashSet<String>();
        for (String[] post : posts) {
            categories.add(post[0]);
        }
        OutboundMessage m = ok("SHOW_EVENT_NOTIFICATION");
        m.writeByte((byte) categories.size());
        for (String category : categories) {
            m.writeString(category);
        }
        m.writeByte((byte) posts.size());
        for (String[] post : posts) {
            m.writeString(post[0]);
            m.writeString(post[1]);
            m.writeAscii(post[2]);
            m.writeString(post[3]);
            m.writeString(post[4]);
            m.writeString(post[5]);
        }
        return m;
    }

    // ------------------------------------------------------------------ pushes other areas call

    /**
     * A match or a bet of the game ended for the player (outcome 1 win, 0 draw, -1 lose; points
     * go to the game's score). Pushes UPDATE_LEVEL (int oldLevel, int newLevel, string levelName)
     * when the level rises, and on the player's first win of the game ACHM_ACHIEVED (ascii gameId,
     * ascii achievement code, string name, int prize) with the prize paid in chips.
     */
    public static void gameEnded(StandInServer server, Account a, String gameCode, byte currency, int outcome, long points) throws IOException {
        ServerState state = server.getState();
        int[] change = state.recordGame(a, gameCode, currency, outcome, points);
        if (change[1] > change[0]) {
            OutboundMessage m = new OutboundMessage("UPDATE_LEVEL");
            m.writeInt(change[0]);
            m.writeInt(change[1]);
            m.writeString("Level " + change[1]);
            server.pushTo(a.id, m);
        }
        if (change[2] == 1) {
            String name = "First win";
            try {
                state.addAchievement(a, gameCode, name, "Won a first " + gameCode + " match", ServerState.FIRST_WIN_PRIZE);
            } catch (Refused cannotHappen) {
                return;                            // a prize never takes from the balance
            }
            OutboundMessage m = new OutboundMessage("ACHM_ACHIEVED");
            m.writeAscii(gameCode);
            m.writeAscii("FIRST_WIN");
            m.writeString(name);
            m.writeInt(ServerState.FIRST_WIN_PRIZE);
            server.pushTo(a.id, m);
            server.pushBalance(a);
        }
    }

    /** A pot broke for the player: CONGRATULATED_BREAKJAR (string fullName, string gameCode, byte currency, long amount) to everyone. */
    public static void potBroken(StandInServer server, Account winner, String gameCode, byte currency, long amount) throws IOException {
        OutboundMessage m = new OutboundMessage("CONGRATULATED_BREAKJAR");
        synchronized (server.getState()) {
            m.writeString(winner.fullName);
        }
        m.writeString(gameCode);
        m.writeByte(currency);
        m.writeLong(amount);
        server.push(m);
    }
}

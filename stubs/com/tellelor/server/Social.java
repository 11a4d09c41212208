/*
 * Stand-in for the game server: the social commands (place chat). Each answer is built from
 * ServerState with the fields in the order the client reads them; a chat line reaches the other
 * players of its room at once as a CHAT.MSG push.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.List;

import static com.tellelor.server.Commands.loggedIn;
import static com.tellelor.server.Commands.ok;

final class Social implements Commands.Area {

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
            default:
                return NOT_MINE;
        }
    }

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
}

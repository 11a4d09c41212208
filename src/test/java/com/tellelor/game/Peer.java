package com.tellelor.game;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A second player for tests where a job needs two: a plain WebSocket connection to the stand-in
 * server, logged in by nickname, speaking the game's protocol with its own message classes.
 */
final class Peer implements AutoCloseable {

    private final List<InboundMessage> received = new ArrayList<>();
    private final WebSocket ws;
    final long id;

    /** Connects to the stand-in of the running game and logs in. */
    Peer(String nickName, String password) throws Exception {
        Game.start();
        ws = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://" + Game.server.getAddress() + "/ws/gameServer").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                byte[] data = bytes.toByteArray();
                int offset = data[0] < 0 ? 1 - data[0] : 2;
                String code = data[0] < 0 ? new String(data, 1, -data[0])
                        : App.instance.commandTranslator.getCommandCode(((data[0] & 0xff) << 8) | (data[1] & 0xff));
                synchronized (received) {
                    try {
                        received.add(new InboundMessage(code, data, offset));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    received.notifyAll();
                }
            }
        });
        OutboundMessage login = new OutboundMessage("LOGIN_EX");
        login.writeAscii("iga-4.6.0");
        login.writeAscii("vi");
        login.writeByte((byte) 0);
        login.writeAscii(nickName);
        login.writeString(password);
        login.writeByte((byte) 1);
        login.writeAscii("PC");
        login.writeAscii("");
        id = request(login).readLong();
    }

    /** Sends a request or a message without a reply. */
    void send(OutboundMessage message) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(-message.getCommandCode().length());
        frame.write(message.getCommandCode().getBytes());
        frame.write(message.getData());
        ws.send(ByteString.of(frame.toByteArray()));
    }

    /** Sends a request and returns its reply after a zero error byte; fails with the server's message. */
    InboundMessage request(OutboundMessage message) throws Exception {
        send(message);
        InboundMessage reply = await(message.getCommandCode());
        if (reply.readByte() != 0)
            throw new AssertionError(message.getCommandCode() + " refused: " + reply.readString());
        return reply;
    }

    /** Waits up to 10 s for the next message of that code (a reply or a push) and takes it. */
    InboundMessage await(String code) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (true) {
                for (InboundMessage m : received)
                    if (code.equals(m.getCommandCode())) {
                        received.remove(m);
                        return m;
                    }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("no " + code + " within 10 s");
                received.wait(left);
            }
        }
    }

    @Override
    public void close() {
        ws.close(1000, null);
    }
}

/*
 * Stand-in for the game server: a plain local server that lets the game client run. It serves, on
 * one loopback port, the HTTP pages the client fetches (app data, quick messages, headlines,
 * placeholder images) and the WebSocket /ws/gameServer with the client's binary protocol, built on
 * okhttp's MockWebServer. Replies come from the small in-memory ServerState.
 *
 * Start: java -cp <classpath> com.tellelor.server.StandInServer [port] [accountsFile]
 * (port 0 = a free port; the bound port is printed), then run the game with
 * -Dtellelor.server=127.0.0.1:<port>.
 */
package com.tellelor.server;

import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ServerSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public class StandInServer {
    public static final String WS_PATH = "/ws/gameServer";
    public static final String IMAGE_PATH = "/com/tellelor/game/images/";
    /** A connection that has sent nothing for this long gets a PING (the client drops after 15 s). */
    static final long PING_AFTER_MS = 5000;

    /** Kept strongly so the level set on it stays (MockWebServer logs every request at INFO). */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final ServerState state;
    private final Commands commands;
    private final MockWebServer web = new MockWebServer();
    private final Map<Integer, String> codeById = new HashMap<Integer, String>();
    private final Map<String, Integer> idByCode = new HashMap<String, Integer>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final LinkedList<String> receivedCodes = new LinkedList<String>();
    private ScheduledExecutorService pinger;

    /** Seeds the accounts from the default seed file (see {@link ServerState#openDefaultSeed()}). */
    public StandInServer() throws IOException {
        this(ServerState.openDefaultSeed());
    }

    /** Seeds the accounts from the given Dic text (null: no accounts). The stream is closed. */
    public StandInServer(InputStream accountsSeed) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        MOCK_LOG.setLevel(Level.WARNING);
        state = new ServerState();
        if (accountsSeed == null) {
            System.out.println("[stand-in] no accounts seed file found");
        } else {
            try (InputStream in = accountsSeed) {
                state.loadAccounts(in);
            }
        }
        commands = new Commands(this, state);
        loadCommandCodes();
    }

    /** Reads the project's CommandCode.dic (top-level lines "id==CODE") from the classpath, if any. */
    private void loadCommandCodes() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/CommandCode.dic");
        if (in == null) {
            System.out.println("[stand-in] CommandCode.dic not on the classpath: text headers only");
            return;
        }
        try (InputStream dicIn = in) {
            for (DicNode node : new Dic(dicIn).getChildList()) {
                int id = Integer.parseInt(node.getNodeName().trim());
                codeById.put(id, node.getValue());
                idByCode.put(node.getValue(), id);
            }
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts on 127.0.0.1:port (0 = a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        web.setServerSocketFactory(new TrackingServerSocketFactory());
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), port);
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-pinger");
            t.setDaemon(true);
            return t;
        });
        pinger.scheduleWithFixedDelay(this::pingIdleSessions, 1, 1, TimeUnit.SECONDS);
        System.out.println("[stand-in] listening on 127.0.0.1:" + web.getPort());
        return web.getPort();
    }

    public int getPort() {
        return web.getPort();
    }

    /** "127.0.0.1:port", the value for the client's system property tellelor.server. */
    public String getAddress() {
        return "127.0.0.1:" + web.getPort();
    }

    /** Stops serving; every open connection (WebSocket or HTTP) is dropped. */
    public void shutdown() {
        if (pinger != null) {
            pinger.shutdownNow();
        }
        try {
            web.shutdown();
        } catch (IOException e) {
            System.out.println("[stand-in] shutdown: " + e);
        }
        sessions.clear();
    }

    /** Drops every open connection at once (no close handshake), the server keeps listening. */
    public void dropConnections() {
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        sockets.clear();
    }

    public ServerState getState() {
        return state;
    }

    /** Open WebSocket connections that have logged in. */
    public int getLoggedInConnectionCount() {
        int n = 0;
        for (Session s : sessions) {
            if (s.account != null) {
                n++;
            }
        }
        return n;
    }

    /** Command codes received so far, oldest first (PING and PONG left out). */
    public List<String> getReceivedCodes() {
        synchronized (receivedCodes) {
            return new ArrayList<String>(receivedCodes);
        }
    }

    // ------------------------------------------------------------------ pushes

    /** Sends a push (no error byte; the body as written) to every logged-in connection. */
    public int push(OutboundMessage message) {
        int n = 0;
        for (Session s : sessions) {
            if (s.account != null && s.send(message)) {
                n++;
            }
        }
        return n;
    }

    /** Sends a push to the connections logged in as the player. */
    public int pushTo(long playerId, OutboundMessage message) {
        int n = 0;
        for (Session s : sessions) {
            if (s.account != null && s.account.id == playerId && s.send(message)) {
                n++;
            }
        }
        return n;
    }

    /** Whether a connection is logged in as the player. */
    public boolean isOnline(long playerId) {
        for (Session s : sessions) {
            if (s.account != null && s.account.id == playerId) {
                return true;
            }
        }
        return false;
    }

    /** Pushes BALANCE_CHANGED with the account's four balances (currency -1: the player's own). */
    public int pushBalance(Account a) throws IOException {
        OutboundMessage m = new OutboundMessage("BALANCE_CHANGED");
        synchronized (state) {
            m.writeByte((byte) -1);
            m.writeLong(a.chipBalance);
            m.writeLong(a.starBalance);
            m.writeLong(a.chipHoldBalance);
            m.writeLong(a.starHoldBalance);
        }
        return pushTo(a.id, m);
    }

    /** Adds a headline to /list_head_lines.jsp and pushes HEADLINE.CREATE (string content, ascii url). */
    public int pushHeadLine(String content, String url) throws IOException {
        state.addHeadLine(content, url);
        OutboundMessage m = new OutboundMessage("HEADLINE.CREATE");
        m.writeString(content);
        m.writeAscii(url == null ? "" : url);
        return push(m);
    }

    private void pingIdleSessions() {
        long now = System.currentTimeMillis();
        for (Session s : sessions) {
            if (now - s.lastSent >= PING_AFTER_MS) {
                s.send(new OutboundMessage("PING"));
            }
        }
    }

    // ------------------------------------------------------------------ framing

    /** Header (2-byte id from CommandCode.dic, or -length and the ASCII code) + body. */
    byte[] frame(OutboundMessage message) {
        String code = message.getCommandCode();
        byte[] body = message.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + code.length() + 1);
        Integer id = idByCode.get(code);
        if (id != null && id >= 0 && id < 32768) {
            out.write(id >> 8);
            out.write(id);
        } else {
            out.write(-code.length());
            byte[] ascii = code.getBytes(StandardCharsets.ISO_8859_1);
            out.write(ascii, 0, ascii.length);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Parses a frame as the client builds it. */
    InboundMessage parse(byte[] data) throws Exception {
        if (data[0] < 0) {
            String code = new String(data, 1, -data[0], StandardCharsets.ISO_8859_1);
            return new InboundMessage(code, data, 1 - data[0]);
        }
        int id = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        String code = codeById.get(id);
        return new InboundMessage(code == null ? String.valueOf(id) : code, data, 2);
    }

    // ------------------------------------------------------------------ HTTP

    private MockResponse serve(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        try {
            if (path.equals(WS_PATH) && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
            System.out.println("[stand-in] HTTP " + request.getMethod() + " " + path);
            switch (path) {
                case "/get_app_data.jsp":
                    return text(state.appDataDic());
                case "/list_quick_messages.jsp":
                    return text(state.quickMessagesText());
                case "/list_head_lines.jsp":
                    return text(state.headLinesDic());
                case "/token_login.jsp":
                    return Pushes.tokenLogin(this, url);
                case "/crash_report.jsp":
                    return Pushes.crashReport(state, url);
                case "/list_promotion.jsp":
                    return text(state.promotionsDic());
                default:
                    if (path.startsWith(IMAGE_PATH)) {
                        return new MockResponse()
                                .setHeader("Content-Type", "image/png")
                                .setBody(new Buffer().write(Images.placeholder()));
                    }
                    return new MockResponse().setResponseCode(404).setBody("Not found");
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private static MockResponse text(String body) {
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body);
    }

    // ------------------------------------------------------------------ WebSocket

    /** One WebSocket connection; it may log in as one account. */
    final class Session extends WebSocketListener {
        volatile WebSocket ws;
        volatile Account account;
        volatile String locale = "";
        volatile long lastSent = System.currentTimeMillis();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            lastSent = System.currentTimeMillis();
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            receive(bytes.toByteArray());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            receive(Base64.getDecoder().decode(text.trim()));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            gone();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            if (sessions.remove(this)) {
                commands.disconnected(this);
            }
        }

        boolean send(OutboundMessage message) {
            WebSocket w = ws;
            if (w == null || !w.send(ByteString.of(frame(message)))) {
                return false;
            }
            lastSent = System.currentTimeMillis();
            return true;
        }

        private void receive(byte[] data) {
            if (data.length == 0) {
                return;
            }
            String code = "?";
            try {
                InboundMessage in = parse(data);
                code = in.getCommandCode();
                if (!code.equals("PING") && !code.equals("PONG")) {
                    Account a = account;
                    System.out.println("[stand-in] " + code + (a == null ? "" : " from " + a));
                    synchronized (receivedCodes) {
                        receivedCodes.add(code);
                        if (receivedCodes.size() > 10000) {
                            receivedCodes.removeFirst();
                        }
                    }
                }
                OutboundMessage reply = commands.handle(this, code, in);
                if (reply != null) {
                    send(reply);
                }
            } catch (Exception e) {
                System.out.println("[stand-in] bad " + code + " request: " + e);
                try {
                    send(Commands.error(code, "Bad request " + code + ": " + e));
                } catch (IOException ignored) {
                    // cannot happen with a ByteArrayOutputStream
                }
            }
        }
    }

    /** Remembers accepted sockets so {@link #dropConnections()} can cut them. */
    private final class TrackingServerSocketFactory extends ServerSocketFactory {
        @Override
        public ServerSocket createServerSocket() throws IOException {
            return new ServerSocket() {
                @Override
                public Socket accept() throws IOException {
                    Socket s = super.accept();
                    sockets.removeIf(Socket::isClosed);
                    sockets.add(s);
                    return s;
                }
            };
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return createServerSocket(port, 50, null);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return createServerSocket(port, backlog, null);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            ServerSocket s = createServerSocket();
            s.bind(new InetSocketAddress(address, port), backlog);
            return s;
        }
    }

    // ------------------------------------------------------------------ main

    /** Arguments: [port (0 = free port)] [accounts seed file]. Runs until the process ends. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer server = args.length > 1
                ? new StandInServer(new FileInputStream(args[1]))
                : new StandInServer();
        int bound = server.start(port);
        System.out.println("PORT " + bound);
        System.out.println("Run the game with -Dtellelor.server=127.0.0.1:" + bound);
        Thread console = new Thread(() -> {
            java.util.Scanner in = new java.util.Scanner(System.in, "UTF-8");
            while (in.hasNextLine()) {
                try {
                    System.out.println("[stand-in] " + Pushes.line(server, in.nextLine()));
                } catch (Exception e) {
                    System.out.println("[stand-in] " + e);
                }
            }
        }, "stand-in-console");
        console.setDaemon(true);
        console.start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdown();
            stopped.countDown();
        }));
        stopped.await();
    }
}

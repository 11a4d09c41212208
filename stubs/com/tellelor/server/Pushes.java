/*
 * Stand-in for the game server: its server pushes raised by hand (one console line names the push,
 * the account and the fields), the game guides (GET_GUIDE_GAME), the one-time login tokens of game
 * web pages (CREATE_LOGIN_TOKEN and the page token_login.jsp) and the crash report page
 * (crash_report.jsp, printed).
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

public class Pushes implements Commands.Area {

    /**
     * The fields of each push the game handles, in the order it reads them: b byte, h short, i int,
     * l long, a ascii, s string.
     */
    static final Map<String, String> FIELDS = new HashMap<String, String>();

    static {
        FIELDS.put("ALERT", "sb");
        FIELDS.put("RIBBON_MESSAGE", "s");
        FIELDS.put("BROADCAST", "ssabl");
        FIELDS.put("HEADLINE.CREATE", "sa");
        FIELDS.put("NAVIGATE", "a");
        FIELDS.put("CONFIRM_NAVIGATE", "as");
        FIELDS.put("ENTER_PLACE", "aa");
        FIELDS.put("RELOAD", "");
        FIELDS.put("SHOW_LUCKY_WHEEL", "");
        FIELDS.put("SHOW_EVENT_NOTIFICATION", "");
        FIELDS.put("BALANCE_CHANGED", "bllll");
        FIELDS.put("PM.UNREAD", "i");
    }

    private final ServerState state;

    Pushes(ServerState state) {
        this.state = state;
    }

    @Override
    public OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused {
        switch (code) {
            case "GET_GUIDE_GAME": {
                // ascii gameName ("" outside a table) -> string guide
                OutboundMessage m = Commands.ok(code);
                m.writeString(state.getGuide(in.readAscii()));
                return m;
            }
            case "CREATE_LOGIN_TOKEN": {
                // -> ascii one-time token for token_login.jsp
                OutboundMessage m = Commands.ok(code);
                m.writeAscii(state.newLoginToken(Commands.loggedIn(session)));
                return m;
            }
            default:
                return NOT_MINE;
        }
    }

    /**
     * Sends the push a console line names: "PUSH account field|field|...", account a nickname or *
     * for every logged-in player. Missing fields are 0 or "". BALANCE_CHANGED without fields sends
     * the account's own balances; HEADLINE.CREATE goes to everyone and onto the headline page.
     * Returns what was done, for the console.
     */
    public static String line(StandInServer server, String line) throws IOException {
        String[] words = line.trim().split(" ", 3);
        String code = words[0];
        String types = FIELDS.get(code);
        if (types == null || words.length < 2) {
            return "usage: PUSH account|* field|field|...  with PUSH one of " + FIELDS.keySet();
        }
        Account a = words[1].equals("*") ? null : server.getState().findAccount(words[1]);
        if (a == null && !words[1].equals("*")) {
            return "no account " + words[1];
        }
        String[] values = words.length > 2 ? words[2].split("\\|", -1) : new String[0];
        if (code.equals("BALANCE_CHANGED") && values.length == 0 && a != null) {
            return code + " sent to " + server.pushBalance(a) + " connection(s)";
        }
        if (code.equals("HEADLINE.CREATE")) {
            String url = values.length > 1 ? values[1] : "";
            return code + " sent to " + server.pushHeadLine(values.length > 0 ? values[0] : "", url) + " connection(s)";
        }
        OutboundMessage m = new OutboundMessage(code);
        for (int i = 0; i < types.length(); i++) {
            String v = i < values.length ? values[i] : "";
            switch (types.charAt(i)) {
                case 'b': m.writeByte(Byte.parseByte(v.isEmpty() ? "0" : v.trim())); break;
                case 'i': m.writeInt(Integer.parseInt(v.isEmpty() ? "0" : v.trim())); break;
                case 'l': m.writeLong(Long.parseLong(v.isEmpty() ? "0" : v.trim())); break;
                case 'a': m.writeAscii(v); break;
                default: m.writeString(v);
            }
        }
        int sent = a == null ? server.push(m) : server.pushTo(a.id, m);
        return code + " sent to " + sent + " connection(s)";
    }

    /**
     * token_login.jsp?nick=&token=&rd=: signs the player in once per token, then sends to rd; the
     * game gets a RIBBON_MESSAGE saying so.
     */
    static MockResponse tokenLogin(StandInServer server, HttpUrl url) throws IOException {
        String nick = url.queryParameter("nick");
        if (!server.getState().useLoginToken(nick, url.queryParameter("token"))) {
            System.out.println("[stand-in] token_login.jsp refused for " + nick);
            return new MockResponse().setResponseCode(403).setBody("The login token is unknown or used.");
        }
        String rd = url.queryParameter("rd");
        System.out.println("[stand-in] token_login.jsp signed in " + nick + ", to " + rd);
        OutboundMessage ribbon = new OutboundMessage("RIBBON_MESSAGE");
        ribbon.writeString(nick + " signed in on the web page " + rd);
        server.pushTo(server.getState().findAccount(nick).id, ribbon);
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body>Signed in as " + nick + ". <a href=\"" + rd + "\">Continue</a></body></html>");
    }

    /** crash_report.jsp?result=: prints the report and keeps it. */
    static MockResponse crashReport(ServerState state, HttpUrl url) {
        String report = url.queryParameter("result");
        System.out.println("[stand-in] crash report:\n" + report);
        state.addCrashReport(report);
        return new MockResponse().setBody("OK");
    }
}

/*
 * Stand-in for the game server: the WebSocket commands the stand-in server answers (session,
 * registration, password reset, profile and the lobby's first requests). Each answer is built from
 * ServerState with the fields in the order the client reads them.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns one request into its reply. A reply starts with the error byte: 0 and the fields, or
 * non-zero and a string message.
 */
final class Commands {

    /** The commands of one area (lobby, tables, mini games, ...), each in a class beside this one. */
    interface Area {
        /** Marks a code the area does not serve. */
        OutboundMessage NOT_MINE = new OutboundMessage("");

        /** The reply to send, null for none, or {@link #NOT_MINE}. */
        OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused;

        /** The connection closed (its account, if any, may still have another one open). */
        default void disconnected(StandInServer.Session session) throws IOException {
        }
    }

    private final ServerState state;
    private final List<Area> areas = new ArrayList<Area>();
    private final Social social;
    private final OwnAccount ownAccount;

    Commands(StandInServer server, ServerState state) {
        this.state = state;
        areas.add(social = new Social(server, state));
        areas.add(ownAccount = new OwnAccount(server, state));
        areas.add(new Pushes(state));
        areas.add(new Market(server, state));
        areas.add(new MiniGames(server, state));
        areas.add(new CardZones(server, state));
        areas.add(new Tables(server, state));
    }

    void disconnected(StandInServer.Session session) {
        for (Area area : areas) {
            try {
                area.disconnected(session);
            } catch (IOException e) {
                System.out.println("[stand-in] after a closed connection: " + e);
            }
        }
    }

    /** The reply to send, or null for none. */
    OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException {
        try {
            switch (code) {
                case "PING":
                    return new OutboundMessage("PONG");
                case "PONG":
                    return null;
                case "GET_CLIENT_MODE":
                    return ok(code);
                case "LOGIN_EX":
                    return login(session, in);
                case "PLAYER_PROFILE":
                    return playerProfile(session, in);
                case "ACTIVATE":
                    return activate(session, in);
                case "GET_CAPTCHA_IMAGE":
                    return captcha(in);
                case "REGISTER":
                    return register(in);
                case "RESET_PASSWORD":
                    return resetPassword(in);
                case "REFINE_PROFILE":
                    return refineProfile(session, in);
                case "GET_LAST_PATH":
                    return lastPath(session);
                case "GET_AVAILABLE_POT":
                    return availablePot(in);
                case "SEND_OTP_AUTO":
                    state.sendOtp(loggedIn(session));
                    return ok(code);
                default:
                    for (Area area : areas) {
                        OutboundMessage reply = area.handle(session, code, in);
                        if (reply != Area.NOT_MINE) {
                            return reply;
                        }
                    }
                    return error(code, "Not supported by the stand-in server: " + code);
            }
        } catch (Refused r) {
            return error(code, r.getMessage());
        }
    }

    static OutboundMessage ok(String code) throws IOException {
        OutboundMessage m = new OutboundMessage(code);
        m.writeByte((byte) 0);
        return m;
    }

    static OutboundMessage error(String code, String message) throws IOException {
        OutboundMessage m = new OutboundMessage(code);
        m.writeByte((byte) 1);
        m.writeString(message);
        return m;
    }

    static Account loggedIn(StandInServer.Session session) throws Refused {
        Account a = session.account;
        if (a == null) {
            throw new Refused("Please log in first.");
        }
        return a;
    }

    // LOGIN_EX: ascii appCode, ascii locale, byte type, then by type:
    //   0: ascii nickName, string password
    //  11: ascii id, string nickname, string displayName, ascii gender, ascii birthday, ascii photo,
    //      string aboutMe, ascii email, ascii tokenType, longAscii idToken
    //  12: longAscii accessToken
    // then byte 1, ascii provider, ascii buildNumber.
    private OutboundMessage login(StandInServer.Session session, InboundMessage in) throws IOException, Refused {
        in.readAscii();
        session.locale = in.readAscii();
        byte type = in.readByte();
        Account a;
        switch (type) {
            case 0: {
                String nick = in.readAscii();
                String password = in.readString();
                a = state.loginByNickName(nick, password);
                break;
            }
            case 11: {
                String id = in.readAscii();
                in.readString();
                String displayName = in.readString();
                String gender = in.readAscii();
                in.readAscii();
                String photo = in.readAscii();
                in.readString();
                in.readAscii();
                in.readAscii();
                in.readLongAscii();
                a = state.loginByGoogle(id, displayName, gender, photo);
                break;
            }
            case 12:
                a = state.loginByFacebook(in.readLongAscii());
                break;
            default:
                throw new Refused("Login type " + type + " is not supported.");
        }
        session.account = a;
        social.pushUnread(a);                      // the message badge; it reaches the client before the reply
        System.out.println("[stand-in] logged in " + a);

        OutboundMessage m = ok("LOGIN_EX");
        synchronized (state) {
            m.writeLong(a.id);
            m.writeAscii("");                      // cdn: "" -> the client uses http://<server>
            m.writeString(a.lastPath);
            m.writeString(a.lastPathData);
            m.writeByte(bool(a.shouldRefineProfile));
            m.writeByte((byte) 0);                 // hideSensitiveFunction
            m.writeByte(bool(a.verified));
            for (int i = 0; i < 8; i++) {
                m.writeByte((byte) 0);             // hideCardGame .. hideRechargeSc
            }
        }
        return m;
    }

    // PLAYER_PROFILE: long playerId, byte flag, ... (flag 0: ascii ""; flag 15: ascii gameId, byte currency;
    // flag -1: nothing more; flags -2, -3, -5, -6: OwnAccount.profile)
    private OutboundMessage playerProfile(StandInServer.Session session, InboundMessage in) throws IOException, Refused {
        Account me = loggedIn(session);
        long id = in.readLong();
        byte flag = in.readByte();
        Account a = state.findAccount(id);
        if (a == null) {
            throw new Refused("Player not found.");
        }
        OutboundMessage m = ok("PLAYER_PROFILE");
        synchronized (state) {
            if (flag == -1) {
                m.writeString(a.fullName);
                m.writeAscii(a.avatar);
                m.writeByte(bool(a.male));
            } else if (flag == 0) {
                m.writeAscii(a.nickName);
                m.writeString(a.fullName);
                m.writeAscii(a.avatar);
                m.writeByte(bool(a.male));
                m.writeLong(a.chipBalance);
                m.writeLong(a.starBalance);
                m.writeLong(a.chipHoldBalance);
                m.writeLong(a.starHoldBalance);
                m.writeAscii("");                  // starLevelCode
                m.writeAscii("");
            } else if (flag == 15) {
                m.writeAscii(a.nickName);
                m.writeString(a.fullName);
                m.writeAscii(a.avatar);
                m.writeByte(bool(a.male));
                m.writeAscii(a.birthday);
                m.writeString(a.statusMessage);
                m.writeLong(a.chipBalance);
                m.writeLong(a.starBalance);
                m.writeAscii(a.phone);
                m.writeAscii(a.email);
                m.writeString("");                 // address
                m.writeByte(bool(a == me));        // localPlayer
                m.writeAscii("");                  // clubCode
                m.writeString("");                 // clubName
                m.writeAscii(a.lastPath);          // path
                m.writeString("");                 // pathName
                m.writeByte((byte) 0);             // attributes
                m.writeByte((byte) 0);             // items
                // A zone's profile shows its game's record only (UpdateProfileDialog sends no game id).
                String gameId = in.available() > 0 ? in.readAscii() : "";
                List<ServerState.GameRecord> records = state.gameRecords(a);
                records.removeIf(r -> !gameId.isEmpty() && !gameId.equals(r.gameCode));
                m.writeByte((byte) records.size());
                for (ServerState.GameRecord r : records) {
                    m.writeAscii(r.gameCode);
                    m.writeString(r.gameCode);     // zone name
                    m.writeString("Level " + r.level());
                    m.writeByte(r.currency);
                    m.writeInt(r.win);
                    m.writeInt(r.lose);
                    m.writeInt(r.draw);
                    m.writeShort((short) r.level());
                    m.writeLong(r.score);
                    m.writeLong((r.level() - 1) * (long) ServerState.LEVEL_POINTS);
                    m.writeLong(r.level() * (long) ServerState.LEVEL_POINTS);
                }
                m.writeByte(bool(state.isFriend(me, a.id)));
                List<Object[]> achievements = state.achievements(a);
                m.writeByte((byte) achievements.size());
                for (Object[] achievement : achievements) {
                    m.writeAscii((String) achievement[0]);
                    m.writeString((String) achievement[1]);
                    m.writeString((String) achievement[2]);
                    m.writeLong((Long) achievement[3]);
                    m.writeLong((Long) achievement[4]);
                    m.writeAscii((String) achievement[5]);
                }
            } else if (flag < 0) {
                return ownAccount.profile(session, a, flag, in);
            } else {
                throw new Refused("Not supported by the stand-in server: PLAYER_PROFILE " + flag);
            }
        }
        return m;
    }

    // ACTIVATE: byte 1, long deviceId | byte 0, ascii provider, ascii imei, ascii encrypted
    private OutboundMessage activate(StandInServer.Session session, InboundMessage in) throws IOException, Refused {
        Account a = loggedIn(session);
        byte type = in.readByte();
        if (type == 1) {
            long deviceId = in.readLong();
            if (!state.isDeviceOf(a, deviceId)) {
                // Empty message: the client forgets the id and activates as a new device, no alert.
                return error("ACTIVATE", "");
            }
            return ok("ACTIVATE");
        }
        in.readAscii();
        in.readAscii();
        in.readAscii();
        OutboundMessage m = ok("ACTIVATE");
        m.writeLong(state.activateNewDevice(a));
        return m;
    }

    // GET_CAPTCHA_IMAGE: int width, int height -> bytes image, long clientId
    private OutboundMessage captcha(InboundMessage in) throws IOException {
        int width = in.readInt();
        int height = in.readInt();
        Object[] captcha = state.newCaptcha();
        System.out.println("[stand-in] captcha " + captcha[0] + " = " + captcha[1]);
        OutboundMessage m = ok("GET_CAPTCHA_IMAGE");
        m.write(Images.captcha((String) captcha[1], width, height));
        m.writeLong((Long) captcha[0]);
        return m;
    }

    // REGISTER: ascii provider, ascii nickName, string password, ascii captchaText,
    //           long captchaClientId, ascii imei, ascii provider, ascii referrer -> nothing
    private OutboundMessage register(InboundMessage in) throws IOException, Refused {
        in.readAscii();
        String nick = in.readAscii();
        String password = in.readString();
        String captchaText = in.readAscii();
        long captchaId = in.readLong();
        Account a = state.register(nick, password, captchaText, captchaId);
        System.out.println("[stand-in] registered " + a);
        return ok("REGISTER");
    }

    // RESET_PASSWORD: byte 1, ascii nickName, ascii "" -> ascii phone text
    //                 byte 2, ascii nickName, ascii otp -> ascii new password
    private OutboundMessage resetPassword(InboundMessage in) throws IOException, Refused {
        byte step = in.readByte();
        String nick = in.readAscii();
        String otp = in.readAscii();
        OutboundMessage m = ok("RESET_PASSWORD");
        if (step == 1) {
            String text = state.startPasswordReset(nick);
            System.out.println("[stand-in] reset password of " + nick + ": " + text);
            m.writeAscii(text);
        } else if (step == 2) {
            m.writeAscii(state.finishPasswordReset(nick, otp));
        } else {
            throw new Refused("Unknown reset step " + step + ".");
        }
        return m;
    }

    // REFINE_PROFILE: ascii fullName, long 0 -> nothing
    private OutboundMessage refineProfile(StandInServer.Session session, InboundMessage in) throws IOException, Refused {
        Account a = loggedIn(session);
        String fullName = in.readAscii();
        in.readLong();
        state.refineProfile(a, fullName);
        return ok("REFINE_PROFILE");
    }

    // GET_LAST_PATH: -> ascii lastPath, string lastPlaceData
    private OutboundMessage lastPath(StandInServer.Session session) throws IOException, Refused {
        Account a = loggedIn(session);
        OutboundMessage m = ok("GET_LAST_PATH");
        synchronized (state) {
            m.writeAscii(a.lastPath);
            m.writeString(a.lastPathData);
        }
        return m;
    }

    // GET_AVAILABLE_POT: byte currency -> byte n, n x {ascii code, byte k, k x {int stake, long pot}}
    private OutboundMessage availablePot(InboundMessage in) throws IOException {
        byte currency = in.readByte();
        Map<String, Map<Integer, Long>> pots = state.getPots(currency);
        OutboundMessage m = ok("GET_AVAILABLE_POT");
        m.writeByte((byte) pots.size());
        for (Map.Entry<String, Map<Integer, Long>> e : pots.entrySet()) {
            m.writeAscii(e.getKey());
            m.writeByte((byte) e.getValue().size());
            for (Map.Entry<Integer, Long> pot : e.getValue().entrySet()) {
                m.writeInt(pot.getKey());
                m.writeLong(pot.getValue());
            }
        }
        return m;
    }

    static byte bool(boolean b) {
        return (byte) (b ? 1 : 0);
    }
}

/*
 * Stand-in for the game server: the player's own account (profile view and update, password,
 * avatars, phone, authenticator, e-mail, safe box and the transaction history), answered from
 * ServerState. The authenticator's QR code is drawn by Images.qr.
 */
package com.tellelor.server;

import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class OwnAccount implements Commands.Area {

    private final StandInServer server;
    private final ServerState state;
    /** Locale dictionaries of the client (labels of transaction types and games), by locale. */
    private final Map<String, DicNode> dictionaries = new HashMap<String, DicNode>();

    OwnAccount(StandInServer server, ServerState state) {
        this.server = server;
        this.state = state;
    }

    @Override
    public OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused {
        switch (code) {
            case "UPDATE_PROFILE":
                return updateProfile(Commands.loggedIn(session), in);
            case "CHANGE_PASSWORD":
                state.changePassword(Commands.loggedIn(session), in.readString(), in.readString());
                return Commands.ok(code);
            case "LIST_AVATAR":
                return listAvatar(in);
            case "BUY_AVATAR":
                state.buyAvatar(Commands.loggedIn(session), in.readShort());
                return Commands.ok(code);
            case "ACTIVATE_PHONE":
                state.activatePhone(Commands.loggedIn(session), in.readAscii());
                return Commands.ok(code);
            case "CHANGE_PHONE":
                state.changePhone(Commands.loggedIn(session), in.readAscii(), in.readAscii());
                return Commands.ok(code);
            case "GET_G2FA_IMAGE":
                return g2faImage(Commands.loggedIn(session), in);
            case "ACTIVATE_G2FA":
                state.activateG2fa(Commands.loggedIn(session), in.readAscii(), in.readAscii());
                return Commands.ok(code);
            case "CHANGE_G2FA":
                state.changeG2fa(Commands.loggedIn(session), in.readString(), in.readAscii());
                return Commands.ok(code);
            case "CHANGE_EMAIL":
                state.changeEmail(Commands.loggedIn(session), in.readAscii(), in.readString(), in.readAscii());
                return Commands.ok(code);
            case "LOCK_STAR_BAL": {
                Account a = Commands.loggedIn(session);
                state.lockStars(a, in.readLong());
                server.pushBalance(a);
                return Commands.ok(code);
            }
            case "UNLOCK_STAR_BAL": {
                Account a = Commands.loggedIn(session);
                state.unlockStars(a, in.readLong(), in.readAscii());
                server.pushBalance(a);
                return Commands.ok(code);
            }
            case "LIST_TRANS":
                return listTransactions(session, in);
            default:
                return NOT_MINE;
        }
    }

    // PLAYER_PROFILE (own id): long id, byte flag, ascii "", ascii "" (read by Commands up to the flag)
    //  -2 -> long updateTime, byte male, ascii message, string status, string birthday, byte n,
    //        n x {ascii gameId, string gameName, string levelName, byte currency, int win, int lost,
    //        int draw, short level, long score, long previousScore, long nextScore}
    //  -3 -> long updateTime, byte authenticator on, ascii email, ascii masked phone, ascii phone,
    //        byte phone verified
    //  -5 -> long available stars, long stars in the safe box
    //  -6 -> ascii email, ascii masked phone, ascii phone
    OutboundMessage profile(StandInServer.Session session, Account a, byte flag, InboundMessage in) throws IOException, Refused {
        if (a != session.account) {
            throw new Refused("Only your own account.");
        }
        in.readAscii();
        in.readAscii();
        OutboundMessage m = Commands.ok("PLAYER_PROFILE");
        synchronized (state) {
            switch (flag) {
                case -2: {
                    m.writeLong(a.updateTime);
                    m.writeByte(Commands.bool(a.male));
                    m.writeAscii("");
                    m.writeString(a.statusMessage);
                    m.writeString(a.birthday);
                    List<ServerState.GameRecord> records = state.gameRecords(a);
                    m.writeByte((byte) records.size());
                    for (ServerState.GameRecord r : records) {
                        m.writeAscii(r.gameCode);
                        m.writeString(label(session, "ZONENAME." + r.gameCode, r.gameCode));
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
                    break;
                }
                case -3:
                    m.writeLong(a.updateTime);
                    m.writeByte(Commands.bool(a.g2faSecret != null));
                    m.writeAscii(a.email);
                    m.writeAscii(masked(a.phone));
                    m.writeAscii(a.phone);
                    m.writeByte(Commands.bool(a.phoneVerified));
                    break;
                case -5:
                    m.writeLong(a.starBalance - a.starHoldBalance);
                    m.writeLong(a.lockedStars);
                    break;
                case -6:
                    m.writeAscii(a.email);
                    m.writeAscii(masked(a.phone));
                    m.writeAscii(a.phone);
                    break;
                default:
                    throw new Refused("Not supported by the stand-in server: PLAYER_PROFILE " + flag);
            }
        }
        return m;
    }

    private static String masked(String phone) {
        return phone.length() > 6 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 3) : phone;
    }

    // UPDATE_PROFILE: byte 1, byte male, ascii birthday, string status, string password, ascii ""
    //                 byte 2, byte 1, ascii "", string "", string "", ascii phone
    private OutboundMessage updateProfile(Account a, InboundMessage in) throws IOException, Refused {
        byte type = in.readByte();
        byte male = in.readByte();
        String birthday = in.readAscii();
        String status = in.readString();
        String password = in.readString();
        String phone = in.readAscii();
        if (type == 1) {
            state.updateProfile(a, male == 1, birthday, status, password);
        } else if (type == 2) {
            state.updatePhone(a, phone);
        } else {
            throw new Refused("Unknown profile update " + type + ".");
        }
        return Commands.ok("UPDATE_PROFILE");
    }

    // LIST_AVATAR: ascii "1", short start, byte amount -> byte n, n x {short id, ascii name,
    //              short cost}, short previous start (-1: none), short next start (-1: none)
    private OutboundMessage listAvatar(InboundMessage in) throws IOException {
        in.readAscii();
        int start = Math.max(1, in.readShort());
        int amount = Math.max(1, Math.min(in.readByte(), 127));
        int end = Math.min(ServerState.AVATAR_COUNT, start + amount - 1);
        OutboundMessage m = Commands.ok("LIST_AVATAR");
        m.writeByte((byte) Math.max(0, end - start + 1));
        for (int id = start; id <= end; id++) {
            m.writeShort((short) id);
            m.writeAscii("builtin" + id);
            m.writeShort((short) 0);
        }
        m.writeShort((short) (start > 1 ? Math.max(1, start - amount) : -1));
        m.writeShort((short) (end < ServerState.AVATAR_COUNT ? end + 1 : -1));
        return m;
    }

    // GET_G2FA_IMAGE: int width, int height -> bytes QR PNG (an otpauth:// link), ascii secret
    private OutboundMessage g2faImage(Account a, InboundMessage in) throws IOException, Refused {
        int width = in.readInt();
        int height = in.readInt();
        String secret = state.newG2faSecret(a);
        OutboundMessage m = Commands.ok("GET_G2FA_IMAGE");
        m.write(Images.qr("otpauth://totp/Tellelor:" + a.nickName + "?secret=" + secret + "&issuer=Tellelor", Math.max(64, Math.min(Math.min(width, height), 480))));
        m.writeAscii(secret);
        return m;
    }

    // LIST_TRANS: long -1, ascii type ("" all), byte currency, long maxId, byte pageSize -> paged list
    private OutboundMessage listTransactions(StandInServer.Session session, InboundMessage in) throws IOException, Refused {
        Account a = Commands.loggedIn(session);
        in.readLong();
        String type = in.readAscii();
        byte currency = in.readByte();
        long maxId = in.readLong();
        byte pageSize = in.readByte();
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Account.Transaction t : state.transactions(a, type, currency)) {
            rows.add(new Object[] {t.id, t.time, label(session, "ACCOUNT_HISTORY.TRANS_TYPE." + t.type, t.type),
                    t.amount, t.balance, t.note == null ? "" : t.note});
        }
        return new PagedList(0, "#")
                .column(PagedList.HIDDEN, "ID", "Id")
                .column(PagedList.DATE, "TIME", "Time")
                .column(PagedList.STRING, "TYPE", "Type")
                .column(PagedList.MONEY, "AMOUNT", "Amount")
                .column(PagedList.MONEY, "BALANCE", "Balance")
                .column(PagedList.STRING_WRAP, "NOTE", "Note")
                .page("LIST_TRANS", maxId, pageSize, rows);
    }

    /** The text of a key in the client's dictionary of the session's locale, or the fallback. */
    private String label(StandInServer.Session session, String key, String fallback) throws IOException {
        DicNode dic;
        synchronized (dictionaries) {
            dic = dictionaries.get(session.locale);
            if (dic == null) {
                InputStream in = OwnAccount.class.getResourceAsStream("/locales/" + session.locale + ".dic");
                dic = in == null ? new Dic(new java.io.StringReader("")) : new Dic(in);
                dictionaries.put(session.locale, dic);
            }
        }
        DicNode node = dic.getChild(key);
        String text = node == null ? null : node.getValue();
        return text == null || text.isEmpty() ? fallback : text;
    }
}

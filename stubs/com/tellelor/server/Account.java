/*
 * Stand-in for the game server: one player account of the stand-in server's in-memory state.
 * Not the real server's account model; it holds only what the client's requests read or change.
 */
package com.tellelor.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A player account. Fields are plain and public so tests can read them; the server changes them
 * only while holding the lock of its {@link ServerState}.
 */
public class Account {

    /** One balance change (LIST_TRANS); type is a child of the dictionary node ACCOUNT_HISTORY.TRANS_TYPE. */
    public static class Transaction {
        public final long id;
        public final long time = System.currentTimeMillis();
        public final String type;
        /** 0 chip, 1 star. */
        public final byte currency;
        public final long amount;
        /** The balance after the change. */
        public final long balance;
        public final String note;

        Transaction(long id, String type, byte currency, long amount, long balance, String note) {
            this.id = id;
            this.type = type;
            this.currency = currency;
            this.amount = amount;
            this.balance = balance;
            this.note = note;
        }
    }

    public final long id;
    /** Lower case; the login name. */
    public final String nickName;
    /** Null for an account made by a Facebook/Google login (it cannot log in by nickname). */
    public String password;
    public String fullName;
    /** A full URL, or a path relative to the server ("/com/tellelor/game/images/..."). */
    public String avatar = "";
    public boolean male = true;
    public long chipBalance;
    public long starBalance;
    public long chipHoldBalance;
    public long starHoldBalance;
    public boolean verified;
    /** Sent as LOGIN_EX's shouldRefineProfile flag; cleared by REFINE_PROFILE. */
    public boolean shouldRefineProfile;
    public String phone = "";
    public String email = "";
    public String facebookToken;
    public String googleId;
    /** Device ids handed out by ACTIVATE for this account. */
    public final Set<Long> deviceIds = new LinkedHashSet<Long>();
    /** Place path to rejoin (LOGIN_EX currentPath, GET_LAST_PATH); "" when none. */
    public String lastPath = "";
    public String lastPathData = "";
    /** Every balance change, oldest first (ServerState.changeBalance). */
    public final List<Transaction> transactions = new ArrayList<Transaction>();
    /** The pending one-time code of SEND_OTP_AUTO, or null. */
    public String otp;

    // ---- account: profile, security, safe box
    /** dd/MM/yyyy, or "" when not set. */
    public String birthday = "";
    public String statusMessage = "";
    /** When gender, birthday, status or phone last changed (PLAYER_PROFILE -2/-3 updateTime). */
    public long updateTime = System.currentTimeMillis();
    public boolean phoneVerified;
    /** The authenticator's Base32 secret while two-factor authentication is on, else null. */
    public String g2faSecret;
    /** The secret GET_G2FA_IMAGE handed out last, waiting for ACTIVATE_G2FA. */
    public String pendingG2faSecret;
    /** Stars locked in the safe box (LOCK_STAR_BAL); they are not part of starBalance. */
    public long lockedStars;

    public Account(long id, String nickName) {
        this.id = id;
        this.nickName = nickName;
        this.fullName = nickName;
    }

    @Override
    public String toString() {
        return nickName + "#" + id;
    }
}

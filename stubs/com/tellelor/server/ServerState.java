/*
 * Stand-in for the game server: the small in-memory state of the stand-in server (accounts,
 * captchas, password-reset codes, device ids, pots, headlines, app data). Requests change it;
 * nothing is stored on disk. The first accounts come from a seed file in the Dic format.
 */
package com.tellelor.server;

import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * All methods lock this object, so the per-connection threads see one consistent state.
 */
public class ServerState {

    /** Refusal of a request; its message goes to the client after a non-zero error byte. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    /** The seed file, under the working directory (the repository root). */
    public static final String SEED_FILE = "stubs/com/tellelor/server/accounts.dic";

    /** Slot game codes and stakes of GET_AVAILABLE_POT (upper case: RewardJarContainer matches them). */
    static final String[] POT_CODES = {"MINI_POKER", "HOLY_SWORD", "EXPLORING_EGYPT", "ALADDIN"};
    static final int[] POT_STAKES = {100, 1000, 10000};

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accountsById = new LinkedHashMap<Long, Account>();
    private final Map<String, Account> accountsByNick = new HashMap<String, Account>();
    private final Map<Long, String> captchaTextById = new LinkedHashMap<Long, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
            return size() > 200;
        }
    };
    private final Map<String, String> resetCodeByNick = new HashMap<String, String>();
    /** currency (0 chip, 1 star) -> game code -> stake -> pot. */
    private final Map<Byte, Map<String, Map<Integer, Long>>> pots = new HashMap<Byte, Map<String, Map<Integer, Long>>>();
    private final List<String[]> headLines = new ArrayList<String[]>();
    private final List<String> quickMessages = new ArrayList<String>();
    private final Map<String, String> appData = new LinkedHashMap<String, String>();
    private long lastCaptchaId;
    private String lastCaptchaText;
    private long nextDeviceId = 5001;
    private long nextTransactionId = 1;

    public ServerState() {
        for (byte currency = 0; currency <= 1; currency++) {
            Map<String, Map<Integer, Long>> byCode = new LinkedHashMap<String, Map<Integer, Long>>();
            for (int c = 0; c < POT_CODES.length; c++) {
                Map<Integer, Long> byStake = new LinkedHashMap<Integer, Long>();
                for (int stake : POT_STAKES) {
                    byStake.put(stake, potSeed(currency, c, stake));
                }
                byCode.put(POT_CODES[c], byStake);
            }
            pots.put(currency, byCode);
        }

        appData.put("TermOfUse", "Terms of use (stand-in server): play fair, keep your password secret.");
        appData.put("FanPage", "https://www.example.com/");
        appData.put("HotLine", "1900 0000");
        appData.put("ResetPasswordCondition", "Your account must have a phone number.");
        appData.put("ResetPasswordStep", "1. Enter your nickname.\n2. Enter the OTP code.\n3. Read your new password.");

        quickMessages.add("Chào cả nhà!");
        quickMessages.add("Nhanh lên nào!");
        quickMessages.add("Hay quá!");
        quickMessages.add("Chúc may mắn!");
        quickMessages.add("Hẹn gặp lại!");

        headLines.add(new String[] {"Spin the lucky wheel every day", "vh://luckyWheel"});
        headLines.add(new String[] {"See this week's richest players", "vh://topRich"});
        headLines.add(new String[] {"Welcome to the stand-in server", ""});
    }

    // ------------------------------------------------------------------ seed

    /** Opens the seed file {@value #SEED_FILE}; null when it does not exist. */
    public static InputStream openDefaultSeed() throws IOException {
        File file = new File(SEED_FILE);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * Adds the accounts of a seed file (Dic format): one top-level node per account, named by its
     * nickname, with children id, password, fullName, avatar, male, chip, star, chipHold, starHold,
     * verified, refine, phone, phoneVerified (default: verified and a phone), email, facebookToken,
     * googleId (all but id optional).
     */
    public synchronized void loadAccounts(InputStream in) throws IOException {
        Dic dic = new Dic(in);
        for (DicNode node : dic.getChildList()) {
            String nick = node.getNodeName().trim().toLowerCase();
            Account a = new Account(Long.parseLong(value(node, "id", "0").trim()), nick);
            a.password = value(node, "password", null);
            a.fullName = value(node, "fullName", nick);
            a.avatar = value(node, "avatar", "");
            a.male = flag(node, "male", true);
            a.chipBalance = Long.parseLong(value(node, "chip", "0").trim());
            a.starBalance = Long.parseLong(value(node, "star", "0").trim());
            a.chipHoldBalance = Long.parseLong(value(node, "chipHold", "0").trim());
            a.starHoldBalance = Long.parseLong(value(node, "starHold", "0").trim());
            a.verified = flag(node, "verified", false);
            a.shouldRefineProfile = flag(node, "refine", false);
            a.phone = value(node, "phone", "");
            a.phoneVerified = flag(node, "phoneVerified", a.verified && !a.phone.isEmpty());
            a.email = value(node, "email", "");
            a.facebookToken = value(node, "facebookToken", null);
            a.googleId = value(node, "googleId", null);
            add(a);
        }
    }

    private static String value(DicNode node, String key, String fallback) {
        DicNode child = node.getChild(key);
        String v = child == null ? null : child.getValue();
        return v == null || v.isEmpty() ? fallback : v;
    }

    private static boolean flag(DicNode node, String key, boolean fallback) {
        String v = value(node, key, null);
        return v == null ? fallback : v.trim().equals("1") || v.trim().equalsIgnoreCase("true");
    }

    private void add(Account a) {
        accountsById.put(a.id, a);
        accountsByNick.put(a.nickName, a);
    }

    private long nextAccountId() {
        long max = 1000;
        for (long id : accountsById.keySet()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    // ------------------------------------------------------------------ accounts

    public synchronized Account findAccount(String nickName) {
        return nickName == null ? null : accountsByNick.get(nickName.trim().toLowerCase());
    }

    public synchronized Account findAccount(long id) {
        return accountsById.get(id);
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<Account>(accountsById.values());
    }

    synchronized Account loginByNickName(String nickName, String password) throws Refused {
        Account a = findAccount(nickName);
        if (a == null || a.password == null || !a.password.equals(password)) {
            throw new Refused("Wrong nickname or password.");
        }
        return a;
    }

    /** The account linked to the token; an unknown token gets a new linked account. */
    synchronized Account loginByFacebook(String token) throws Refused {
        if (token == null || token.isEmpty()) {
            throw new Refused("Facebook sign-in failed.");
        }
        for (Account a : accountsById.values()) {
            if (token.equals(a.facebookToken)) {
                return a;
            }
        }
        long id = nextAccountId();
        Account a = new Account(id, "fb" + id);
        a.facebookToken = token;
        a.shouldRefineProfile = true;
        add(a);
        return a;
    }

    /** The account linked to the Google id; an unknown id gets a new linked account. */
    synchronized Account loginByGoogle(String googleId, String displayName, String gender, String photo) throws Refused {
        if (googleId == null || googleId.isEmpty()) {
            throw new Refused("Google sign-in failed.");
        }
        for (Account a : accountsById.values()) {
            if (googleId.equals(a.googleId)) {
                return a;
            }
        }
        long id = nextAccountId();
        Account a = new Account(id, "gg" + id);
        a.googleId = googleId;
        if (displayName != null && !displayName.isEmpty()) {
            a.fullName = displayName;
        }
        a.male = !"female".equalsIgnoreCase(gender);
        a.avatar = photo == null ? "" : photo;
        a.shouldRefineProfile = true;
        add(a);
        return a;
    }

    synchronized Account register(String nickName, String password, String captchaText, long captchaId) throws Refused {
        checkCaptcha(captchaId, captchaText);
        String nick = nickName == null ? "" : nickName.trim().toLowerCase();
        if (!nick.matches("[a-z0-9_]{4,30}")) {
            throw new Refused("The nickname must have 4 to 30 letters, digits or _.");
        }
        if (password == null || password.length() < 6 || password.length() > 30) {
            throw new Refused("The password must have 6 to 30 characters.");
        }
        if (accountsByNick.containsKey(nick)) {
            throw new Refused("The nickname " + nick + " is already taken.");
        }
        Account a = new Account(nextAccountId(), nick);
        a.password = password;
        a.avatar = "/com/tellelor/game/images/avatar/builtin1.png";
        a.chipBalance = 100000;
        a.shouldRefineProfile = true;
        add(a);
        return a;
    }

    synchronized void refineProfile(Account a, String fullName) throws Refused {
        String name = fullName == null ? "" : fullName.trim();
        if (!name.matches("[a-zA-Z0-9_]{6,12}")) {
            throw new Refused("The full name must have 6 to 12 letters, digits or _.");
        }
        a.fullName = name;
        a.shouldRefineProfile = false;
    }

    // ------------------------------------------------------------------ balances and OTP

    /**
     * Adds delta (negative: takes) to the chip (currency 0) or star (1) balance and records the
     * transaction; refuses a change that would leave the balance below zero. Returns the new balance.
     * The caller pushes it with StandInServer.pushBalance.
     */
    public synchronized long changeBalance(Account a, byte currency, long delta, String type, String note) throws Refused {
        long balance = (currency == 0 ? a.chipBalance : a.starBalance) + delta;
        if (balance < 0) {
            throw new Refused("Not enough " + (currency == 0 ? "chips." : "stars."));
        }
        if (currency == 0) {
            a.chipBalance = balance;
        } else {
            a.starBalance = balance;
        }
        a.transactions.add(new Account.Transaction(nextTransactionId++, type, currency, delta, balance, note));
        return balance;
    }

    /** SEND_OTP_AUTO: a new one-time code for the account, printed as a text message would carry it. */
    synchronized String sendOtp(Account a) {
        a.otp = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("[stand-in] OTP of " + a.nickName + ": " + a.otp);
        return a.otp;
    }

    /** Checks the pending one-time code, which is then used up. */
    public synchronized void checkOtp(Account a, String code) throws Refused {
        String expected = a.otp;
        if (expected == null || code == null || !expected.equals(code.trim())) {
            throw new Refused("Wrong OTP code.");
        }
        a.otp = null;
    }

    // ------------------------------------------------------------------ devices

    synchronized long activateNewDevice(Account a) {
        long id = nextDeviceId++;
        a.deviceIds.add(id);
        return id;
    }

    synchronized boolean isDeviceOf(Account a, long deviceId) {
        return a.deviceIds.contains(deviceId);
    }

    // ------------------------------------------------------------------ captcha

    /** Returns {id, text} of a new captcha. */
    synchronized Object[] newCaptcha() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            text.append((char) ('0' + random.nextInt(10)));
        }
        long id = ++lastCaptchaId;
        lastCaptchaText = text.toString();
        captchaTextById.put(id, lastCaptchaText);
        return new Object[] {id, lastCaptchaText};
    }

    /** Checks the text of a captcha, which is then used up (REGISTER, gift codes, scratch cards). */
    synchronized void checkCaptcha(long captchaId, String captchaText) throws Refused {
        String expected = captchaTextById.remove(captchaId);
        if (expected == null || captchaText == null || !expected.equalsIgnoreCase(captchaText.trim())) {
            throw new Refused("Wrong captcha code.");
        }
    }

    /** Text of a captcha not yet used, or null. */
    public synchronized String getCaptchaText(long clientId) {
        return captchaTextById.get(clientId);
    }

    public synchronized String getLastCaptchaText() {
        return lastCaptchaText;
    }

    // ------------------------------------------------------------------ password reset

    /** Step 1: a one-time code for the account, returned to the client in the phone text. */
    synchronized String startPasswordReset(String nickName) throws Refused {
        Account a = findAccount(nickName);
        if (a == null) {
            throw new Refused("Nickname not found.");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        resetCodeByNick.put(a.nickName, code);
        String phone = a.phone == null ? "" : a.phone;
        String masked = phone.length() > 5
                ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 3) : phone;
        return masked + " (stand-in OTP: " + code + ")";
    }

    /** Step 2: checks the code and sets a new random password, which is returned. */
    synchronized String finishPasswordReset(String nickName, String code) throws Refused {
        Account a = findAccount(nickName);
        String expected = a == null ? null : resetCodeByNick.get(a.nickName);
        if (expected == null || code == null || !expected.equals(code.trim())) {
            throw new Refused("Wrong OTP code.");
        }
        resetCodeByNick.remove(a.nickName);
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        a.password = password.toString();
        return a.password;
    }

    /** The pending one-time code of a password reset, or null. */
    public synchronized String getResetCode(String nickName) {
        return nickName == null ? null : resetCodeByNick.get(nickName.trim().toLowerCase());
    }

    // ------------------------------------------------------------------ lobby data

    /** Pots of one currency: game code -> stake -> amount (a copy). */
    synchronized Map<String, Map<Integer, Long>> getPots(byte currency) {
        Map<String, Map<Integer, Long>> copy = new LinkedHashMap<String, Map<Integer, Long>>();
        Map<String, Map<Integer, Long>> byCode = pots.get(currency);
        if (byCode != null) {
            for (Map.Entry<String, Map<Integer, Long>> e : byCode.entrySet()) {
                copy.put(e.getKey(), new LinkedHashMap<Integer, Long>(e.getValue()));
            }
        }
        return copy;
    }

    public synchronized void setPot(byte currency, String code, int stake, long amount) {
        Map<String, Map<Integer, Long>> byCode = pots.get(currency);
        if (byCode != null && byCode.containsKey(code)) {
            byCode.get(code).put(stake, amount);
        }
    }

    // ---- mini games (high-low rounds, slot and mini-poker spins, pots, lucky wheel turns)

    /** High-low phase lengths, seconds: betting, evening out the sides, dice, result. */
    static final int HL_BET_SECONDS = 20, HL_COMMIT_SECONDS = 1, HL_DICE_SECONDS = 6, HL_RESULT_SECONDS = 4;
    /** Lucky wheel turns an account starts with. */
    static final int LUCKY_WHEEL_TURNS = 3;
    /** The high-low round running in each currency (0 chip, 1 star). */
    final HighLowRound[] highLowRounds = new HighLowRound[2];
    /** Finished high-low rounds, oldest first. */
    final List<HighLowRound> highLowHistory = new ArrayList<HighLowRound>();
    /** Slot and mini-poker spins, oldest first. */
    final List<Spin> spins = new ArrayList<Spin>();
    private final Map<Long, Integer> luckyWheelTurns = new HashMap<Long, Integer>();
    long nextHighLowRoundId = 10001;
    long nextSpinId = 1;

    /** What a pot of the game (index in POT_CODES) starts with, and holds again after it breaks. */
    static long potSeed(byte currency, int game, int stake) {
        return (long) stake * (currency == 0 ? 5000 : 500) * (game + 1);
    }

    public synchronized HighLowRound getHighLowRound(byte currency) {
        return highLowRounds[currency];
    }

    public synchronized List<HighLowRound> getHighLowHistory() {
        return new ArrayList<HighLowRound>(highLowHistory);
    }

    public synchronized List<Spin> getSpins() {
        return new ArrayList<Spin>(spins);
    }

    public synchronized long getPot(byte currency, String code, int stake) {
        Long pot = pots.get(currency).get(code).get(stake);
        return pot == null ? 0 : pot;
    }

    /** Adds to the pot; returns the new amount. */
    synchronized long feedPot(byte currency, String code, int stake, long amount) {
        long pot = getPot(currency, code, stake) + amount;
        setPot(currency, code, stake, pot);
        return pot;
    }

    /** Empties the pot back to its seed; returns what it held. */
    synchronized long breakPot(byte currency, String code, int stake) {
        long pot = getPot(currency, code, stake);
        setPot(currency, code, stake, potSeed(currency, Arrays.asList(POT_CODES).indexOf(code), stake));
        return pot;
    }

    public synchronized int getLuckyWheelTurns(Account a) {
        return luckyWheelTurns.getOrDefault(a.id, LUCKY_WHEEL_TURNS);
    }

    public synchronized void setLuckyWheelTurns(Account a, int turns) {
        luckyWheelTurns.put(a.id, turns);
    }

    // ---- market

    /** Gift codes (RECHARGE_BY_GIFT_CODE) and the stars each gives; a redeemed code is removed. */
    private final Map<String, Long> giftCodeStars = new LinkedHashMap<String, Long>();
    /** Chips per star, x100 (BUY_CHIP.GET_DATA). */
    public int buyChipRatePct = 230;
    /** Crypto codes of RECHARGE_CRYPTO with the received percent and the USD value of one unit, each x1000. */
    static final String[] CRYPTO_CODES = {"IGA", "ETH"};
    static final long[] CRYPTO_RECEIVED_PCT = {98500, 97000};
    static final long[] CRYPTO_USD = {12, 3200000};
    /** The sending wallet of each account (CHANGE_WALLET; RECHARGE_CRYPTO and WITHDRAW_STAR show it). */
    private final Map<Long, String> senderWallets = new HashMap<Long, String>();
    /** The game's deposit address per account and crypto code ("id:code"). */
    private final Map<String, String> depositAddresses = new HashMap<String, String>();
    /** Scratch-card types: code, name, min/max PIN length, min/max serial length. */
    static final Object[][] SC_TYPES = {
            {"VIETTEL", "Viettel", 12, 15, 11, 15}, {"MOBIFONE", "Mobifone", 12, 12, 15, 15},
            {"VINAPHONE", "Vinaphone", 12, 14, 14, 14}};
    static final int[] SC_VALUES = {10000, 20000, 50000, 100000, 200000, 500000};
    /** Stars for a recharged card, percent of its face value (before a promotion's bonus). */
    static final int SC_STAR_PCT = 85;
    /** The valid test cards (type, PIN, serial, face value); a recharged card is removed. */
    private final List<Object[]> testCards = new ArrayList<Object[]>();
    /** Promotions of /list_promotion.jsp: {start ms, end ms, method, rate %, min, max}. */
    private final List<Object[]> promotions = new ArrayList<Object[]>();
    /** WITHDRAW_STAR: percent received; WITHDRAW_ETH: ETH per star x1e8. */
    public short withdrawStarPct = 95, withdrawEthRate = 3;
    /** TRANSFER: percent the recipient receives. */
    public short transferPct = 98;
    /** Scratch cards on sale (BUY_SCRATCH_CARD): type code -> face value -> cards in stock. */
    private final Map<String, Map<Integer, Integer>> cardStock = new LinkedHashMap<String, Map<Integer, Integer>>();
    /** Price in stars of a bought card, percent of its face value. */
    static final int SC_PRICE_PCT = 105;
    /** Cards each account bought, newest last: {type name, face value, PIN, serial, time}. */
    private final Map<Long, List<Object[]>> boughtCards = new HashMap<Long, List<Object[]>>();
    /** Merchants (LIST_MERCHANT): nickname and Facebook page. */
    static final String[][] MERCHANTS = {{"mai_shop", "mai.shop.stars"}, {"minh_store", "minhstore"}};
    /** Step 1 of a two-step request waiting for its OTP, by "accountId:command". */
    private final Map<String, Object[]> pendingOrders = new HashMap<String, Object[]>();

    {
        giftCodeStars.put("WELCOME2026", 50000L);
        giftCodeStars.put("STARGIFT", 20000L);
        giftCodeStars.put("LUCKY777", 77000L);
        testCards.add(new Object[] {"VIETTEL", "123456789012", "10000000001", 100000L});
        testCards.add(new Object[] {"VIETTEL", "123456789013", "10000000002", 50000L});
        testCards.add(new Object[] {"MOBIFONE", "223456789012", "200000000000001", 20000L});
        testCards.add(new Object[] {"VINAPHONE", "3234567890123", "30000000000001", 200000L});
        long now = System.currentTimeMillis();
        promotions.add(new Object[] {now - 86400000L, now + 30 * 86400000L, "sc", (short) 10, 50000L, 10000000L});
        for (Object[] type : SC_TYPES) {
            Map<Integer, Integer> stock = new TreeMap<Integer, Integer>();
            for (int value : new int[] {10000, 20000, 50000, 100000}) {
                stock.put(value, value == 100000 ? 3 : 20);
            }
            cardStock.put((String) type[0], stock);
        }
    }

    /** Redeems a gift code once, after the captcha; returns the stars. */
    synchronized long redeemGiftCode(Account a, String code, String captchaText, long captchaId) throws Refused {
        checkCaptcha(captchaId, captchaText);
        Long stars = giftCodeStars.remove(code == null ? "" : code.trim().toUpperCase());
        if (stars == null) {
            throw new Refused("This gift code is not valid or has already been used.");
        }
        changeBalance(a, (byte) 1, stars, "GIFT_CODE", code.trim().toUpperCase());
        return stars;
    }

    /** Buys chips with stars at buyChipRatePct, after the OTP; returns the chips. */
    synchronized long buyChips(Account a, long stars, String otp) throws Refused {
        if (stars < 1) {
            throw new Refused("The amount must be at least 1.");
        }
        checkOtp(a, otp);
        changeBalance(a, (byte) 1, -stars, "BUY_CHIP", "stars to chips");
        long chips = stars * buyChipRatePct / 100;
        changeBalance(a, (byte) 0, chips, "BUY_CHIP", "stars to chips");
        return chips;
    }

    static int cryptoIndex(String code) throws Refused {
        for (int i = 0; i < CRYPTO_CODES.length; i++) {
            if (CRYPTO_CODES[i].equals(code)) {
                return i;
            }
        }
        throw new Refused("Unknown crypto currency " + code + ".");
    }

    public synchronized String getSenderWallet(Account a) {
        String wallet = senderWallets.get(a.id);
        return wallet == null ? "" : wallet;
    }

    /** The game's deposit address for the account and crypto code (made once). */
    synchronized String depositAddress(Account a, String code) throws Refused {
        cryptoIndex(code);
        String key = a.id + ":" + code;
        if (!depositAddresses.containsKey(key)) {
            StringBuilder hex = new StringBuilder("0x");
            for (int i = 0; i < 40; i++) {
                hex.append(Character.forDigit(random.nextInt(16), 16));
            }
            depositAddresses.put(key, hex.toString());
        }
        return depositAddresses.get(key);
    }

    /** CHANGE_WALLET: the password and the OTP, then the new sending wallet. */
    synchronized void changeWallet(Account a, String wallet, String password, String otp) throws Refused {
        if (a.password == null || !a.password.equals(password)) {
            throw new Refused("Wrong password.");
        }
        if (wallet == null || !wallet.trim().matches("[0-9A-Za-z]{26,42}")) {
            throw new Refused("A wallet address has 26 to 42 letters and digits.");
        }
        checkOtp(a, otp);
        senderWallets.put(a.id, wallet.trim());
    }

    /** Stars for a card of the face value: the rate table's amount. */
    static int scStars(int faceValue) {
        return faceValue * SC_STAR_PCT / 100;
    }

    /** The best promotion rate (percent) active now for the method and amount, as the client picks it. */
    synchronized short promotionRate(String method, long amount) {
        long now = System.currentTimeMillis();
        short best = 0;
        for (Object[] p : promotions) {
            boolean methodOk = "".equals(p[2]) || "ALL".equalsIgnoreCase((String) p[2]) || p[2].equals(method);
            if (now >= (Long) p[0] && now <= (Long) p[1] && methodOk && amount >= (Long) p[4] && amount <= (Long) p[5]) {
                best = (short) Math.max(best, (Short) p[3]);
            }
        }
        return best;
    }

    synchronized String promotionsDic() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < promotions.size(); i++) {
            Object[] p = promotions.get(i);
            sb.append("promotion").append(i + 1).append('\n');
            String[] keys = {"start", "end", "method", "rate", "min", "max"};
            for (int k = 0; k < keys.length; k++) {
                sb.append('\t').append(keys[k]).append("==").append(p[k]).append('\n');
            }
        }
        return sb.toString();
    }

    /** RECHARGE_BY_SC: the captcha, then the card must be one of the valid test cards; returns the stars. */
    synchronized long rechargeByCard(Account a, String type, String pin, String serial, long faceValue,
                                     String captchaText, long captchaId) throws Refused {
        checkCaptcha(captchaId, captchaText);
        Object[] card = null;
        for (Object[] c : testCards) {
            if (c[0].equals(type) && c[1].equals(pin) && c[2].equals(serial) && (Long) c[3] == faceValue) {
                card = c;
            }
        }
        if (card == null) {
            throw new Refused("The card is not valid, has been used, or its face value is wrong.");
        }
        testCards.remove(card);
        long stars = scStars((int) faceValue);
        stars += stars * promotionRate("sc", stars) / 100;
        changeBalance(a, (byte) 1, stars, "RECHARGE", type + " " + serial);
        return stars;
    }

    /** Step 1 of a withdrawal (WITHDRAW_STAR or WITHDRAW_ETH): checks it and keeps it for the OTP. */
    synchronized void startWithdraw(Account a, String command, String wallet, long stars) throws Refused {
        if (wallet == null || wallet.length() < 40 || wallet.length() > 42) {
            throw new Refused("The receiving wallet must have 40 to 42 characters.");
        }
        if (stars < 10000) {
            throw new Refused("The minimum amount is 10,000.");
        }
        if (stars > a.starBalance) {
            throw new Refused("Not enough stars.");
        }
        pendingOrders.put(a.id + ":" + command, new Object[] {wallet, stars});
    }

    /** Step 2 of a two-step request: checks the OTP; the order stays for another try after a wrong one. */
    private Object[] takeOrder(Account a, String command, String otp) throws Refused {
        Object[] order = pendingOrders.get(a.id + ":" + command);
        if (order == null) {
            throw new Refused("No request is waiting for an OTP; please start again.");
        }
        checkOtp(a, otp);
        pendingOrders.remove(a.id + ":" + command);
        return order;
    }

    /** Whether step 1 of the command waits for its OTP. */
    synchronized boolean hasOrder(Account a, String command) {
        return pendingOrders.containsKey(a.id + ":" + command);
    }

    /** Step 2 of a withdrawal: takes the stars (the payout itself is outside the stand-in). */
    synchronized void finishWithdraw(Account a, String command, String otp) throws Refused {
        Object[] order = takeOrder(a, command, otp);
        changeBalance(a, (byte) 1, -(Long) order[1], "WITHDRAW", command + " to " + order[0]);
    }

    /** Cards on sale: type code -> face value -> stock (a copy). */
    synchronized Map<String, Map<Integer, Integer>> getCardStock() {
        Map<String, Map<Integer, Integer>> copy = new LinkedHashMap<String, Map<Integer, Integer>>();
        for (Map.Entry<String, Map<Integer, Integer>> e : cardStock.entrySet()) {
            copy.put(e.getKey(), new TreeMap<Integer, Integer>(e.getValue()));
        }
        return copy;
    }

    static String scTypeName(String code) {
        for (Object[] type : SC_TYPES) {
            if (type[0].equals(code)) {
                return (String) type[1];
            }
        }
        return code;
    }

    /** Step 1 of buying scratch cards: 1 to 5 cards in stock, the stars to pay for them. */
    synchronized void startBuyCards(Account a, String type, int faceValue, short quantity) throws Refused {
        Integer stock = cardStock.containsKey(type) ? cardStock.get(type).get(faceValue) : null;
        if (stock == null) {
            throw new Refused("This card is not on sale.");
        }
        if (quantity < 1 || quantity > 5 || quantity > stock) {
            throw new Refused("You can buy 1 to " + Math.min(5, stock) + " of these cards.");
        }
        if ((long) faceValue * SC_PRICE_PCT / 100 * quantity > a.starBalance) {
            throw new Refused("Not enough stars.");
        }
        pendingOrders.put(a.id + ":BUY_SCRATCH_CARD", new Object[] {type, faceValue, quantity});
    }

    /** Step 2: takes the stars and hands out new cards (PIN and serial). */
    synchronized void finishBuyCards(Account a, String otp) throws Refused {
        Object[] order = takeOrder(a, "BUY_SCRATCH_CARD", otp);
        String type = (String) order[0];
        int faceValue = (Integer) order[1];
        short quantity = (Short) order[2];
        Map<Integer, Integer> stock = cardStock.get(type);
        if (stock.get(faceValue) < quantity) {
            throw new Refused("Not enough of these cards are left.");
        }
        changeBalance(a, (byte) 1, -(long) faceValue * SC_PRICE_PCT / 100 * quantity, "WITHDRAW",
                quantity + " x " + type + " " + faceValue);
        stock.put(faceValue, stock.get(faceValue) - quantity);
        List<Object[]> cards = boughtCards.computeIfAbsent(a.id, k -> new ArrayList<Object[]>());
        for (int i = 0; i < quantity; i++) {
            String pin = String.valueOf(100000000000L + (long) (random.nextDouble() * 899999999999L));
            String serial = String.valueOf(10000000000L + (long) (random.nextDouble() * 89999999999L));
            cards.add(new Object[] {scTypeName(type), faceValue, pin, serial, System.currentTimeMillis()});
        }
    }

    /** The account's last bought cards, newest first, at most quantity. */
    public synchronized List<Object[]> getBoughtCards(Account a, int quantity) {
        List<Object[]> all = boughtCards.containsKey(a.id) ? boughtCards.get(a.id) : new ArrayList<Object[]>();
        List<Object[]> last = new ArrayList<Object[]>();
        for (int i = all.size() - 1; i >= 0 && last.size() < quantity; i--) {
            last.add(all.get(i));
        }
        return last;
    }

    /** Step 1 of a transfer: the recipient by nickname, at least 10,000 stars, no more than the balance. */
    synchronized void startTransfer(Account a, String recipient, long stars) throws Refused {
        Account to = findAccount(recipient);
        if (to == null) {
            throw new Refused("No player has the nickname " + recipient + ".");
        }
        if (to == a) {
            throw new Refused("You cannot transfer to yourself.");
        }
        if (stars < 10000) {
            throw new Refused("The minimum amount is 10,000.");
        }
        if (stars > a.starBalance) {
            throw new Refused("Not enough stars.");
        }
        pendingOrders.put(a.id + ":TRANSFER", new Object[] {to, stars});
    }

    /** Step 2: moves the stars; the recipient gets transferPct of them. Returns the recipient. */
    synchronized Account finishTransfer(Account a, String otp) throws Refused {
        Object[] order = takeOrder(a, "TRANSFER", otp);
        Account to = (Account) order[0];
        long stars = (Long) order[1];
        changeBalance(a, (byte) 1, -stars, "TRANSFER", "to " + to.nickName);
        changeBalance(to, (byte) 1, stars * transferPct / 100, "TRANSFER", "from " + a.nickName);
        return to;
    }

    // ---- card zones and tables

    /** The card-game zones by code, filled by the CardZones area (it has the server the tables push with). */
    final Map<String, CardZone> cardZones = new LinkedHashMap<String, CardZone>();
    /** Where each player is among the card zones; absent: in the lobby or elsewhere. */
    final Map<Long, CardZone.Where> whereByPlayer = new HashMap<Long, CardZone.Where>();

    public synchronized CardZone getCardZone(String code) {
        return cardZones.get(code);
    }

    public synchronized CardZone.Where getWhere(Account a) {
        return whereByPlayer.get(a.id);
    }

    // ------------------------------------------------------------------ HTTP content

    public synchronized void addHeadLine(String content, String url) {
        headLines.add(new String[] {content, url == null ? "" : url});
    }

    synchronized String headLinesDic() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < headLines.size(); i++) {
            sb.append("line").append(i + 1).append('\n');
            sb.append("\tcontent==").append(escape(headLines.get(i)[0])).append('\n');
            sb.append("\turl==").append(escape(headLines.get(i)[1])).append('\n');
        }
        return sb.toString();
    }

    synchronized String appDataDic() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : appData.entrySet()) {
            sb.append(e.getKey()).append("==").append(escape(e.getValue())).append('\n');
        }
        return sb.toString();
    }

    public synchronized void setAppData(String key, String value) {
        appData.put(key, value);
    }

    synchronized String quickMessagesText() {
        return String.join("\n", quickMessages);
    }

    // ---- pushes, guides, login tokens, crash reports

    private final Map<String, String> guides = new HashMap<String, String>();
    /** One-time token -> nickname (CREATE_LOGIN_TOKEN); token_login.jsp uses it up. */
    private final Map<String, String> loginTokens = new HashMap<String, String>();
    private final List<String> crashReports = new ArrayList<String>();

    {
        guides.put("", "Pick a game in the lobby, enter a zone and a room, then sit at a table.");
        guides.put("TienLen", "Tien Len: play higher single cards, pairs, triples or straights; the first to empty the hand wins.");
        guides.put("Phom", "Phom: take and draw cards to build sets and runs; the lowest points of unmatched cards win.");
        guides.put("Poker", "Poker: two cards in hand and five on the table; bet, call, raise or fold; the best five-card hand wins.");
        guides.put("MauBinh", "Mau Binh: arrange 13 cards into three hands, each stronger than the one above it.");
    }

    /** The guide of a game ("" for the place outside tables). */
    public synchronized String getGuide(String gameName) {
        String guide = guides.get(gameName == null ? "" : gameName);
        return guide == null ? "No guide for " + gameName + "." : guide;
    }

    synchronized String newLoginToken(Account a) {
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        loginTokens.put(token, a.nickName);
        return token;
    }

    /** True once for a token given to that nickname. */
    synchronized boolean useLoginToken(String nickName, String token) {
        String nick = token == null ? null : loginTokens.get(token);
        if (nick == null || !nick.equalsIgnoreCase(nickName)) {
            return false;
        }
        loginTokens.remove(token);
        return true;
    }

    synchronized void addCrashReport(String report) {
        crashReports.add(report);
    }

    public synchronized List<String> getCrashReports() {
        return new ArrayList<String>(crashReports);
    }

    /** Java escapes as the Dic format's plain values expect. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\t': sb.append("\\t"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- social: place chat, private messages, friends, game records and achievements, event posts

    /** Chat lines kept per room, newest last (ChatBox keeps at most 128 lines). */
    static final int CHAT_LINES_KEPT = 128;

    /** room key -> lines {senderId, senderName, text}, oldest first. */
    private final Map<String, List<Object[]>> chatLinesByRoom = new HashMap<String, List<Object[]>>();
    /** account id -> channel -> room key, set by CHAT.SUBS. */
    private final Map<Long, Map<Byte, String>> chatRoomByAccount = new HashMap<Long, Map<Byte, String>>();

    /**
     * The room of a channel for the account: the zone channel (2) is shared by the players of one
     * zone, the table channel (4) by the players of one table, as Account.lastPath names them
     * ("Lobby.zone.room.table"); any other channel by everyone.
     */
    synchronized String chatRoom(Account a, byte channel) {
        Map<Byte, String> rooms = chatRoomByAccount.get(a.id);
        if (rooms != null && rooms.containsKey(channel)) {
            return rooms.get(channel);
        }
        String path = a.lastPath == null ? "" : a.lastPath.replaceFirst("^\\.?(Lobby\\.)?", "");
        String scope = channel == 4 ? path : channel == 2 ? path.split("\\.")[0] : "";
        return channel + ":" + scope;
    }

    synchronized void subscribeChat(Account a, byte channel) {
        unsubscribeChat(a, channel);
        String room = chatRoom(a, channel);
        chatRoomByAccount.computeIfAbsent(a.id, id -> new HashMap<Byte, String>()).put(channel, room);
    }

    synchronized void unsubscribeChat(Account a, byte channel) {
        Map<Byte, String> rooms = chatRoomByAccount.get(a.id);
        if (rooms != null) {
            rooms.remove(channel);
        }
    }

    /** Adds a line to the sender's room of the channel; returns the ids of the room's subscribers. */
    synchronized List<Long> addChatLine(Account sender, byte channel, String text) {
        String room = chatRoom(sender, channel);
        List<Object[]> lines = chatLinesByRoom.get(room);
        if (lines == null) {
            chatLinesByRoom.put(room, lines = new ArrayList<Object[]>());
        }
        lines.add(new Object[] {sender.id, sender.fullName, text});
        if (lines.size() > CHAT_LINES_KEPT) {
            lines.remove(0);
        }
        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Long, Map<Byte, String>> e : chatRoomByAccount.entrySet()) {
            if (room.equals(e.getValue().get(channel))) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** CHAT.LOAD: up to limit lines of the account's room, newest first, after skipping the newest skip. */
    synchronized List<Object[]> chatLines(Account a, byte channel, int skip, int limit) {
        List<Object[]> lines = chatLinesByRoom.get(chatRoom(a, channel));
        List<Object[]> page = new ArrayList<Object[]>();
        for (int i = lines == null ? -1 : lines.size() - 1 - skip; i >= 0 && page.size() < limit; i--) {
            page.add(lines.get(i));
        }
        return page;
    }

    /** One private message as both players keep it. */
    static final class Message {
        final long senderId;
        final String senderName;
        final String text;
        final long time = System.currentTimeMillis();

        Message(long senderId, String senderName, String text) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.text = text;
        }
    }

    /** One player's side of a conversation: the messages oldest first, those not yet read. */
    static final class Conversation {
        final long partnerId;
        final List<Message> messages = new ArrayList<Message>();
        int unread;

        Conversation(long partnerId) {
            this.partnerId = partnerId;
        }
    }

    /** A player's record of one game (the profile's game records). */
    static final class GameRecord {
        final String gameCode;
        final byte currency;
        int win, lose, draw;
        long score;

        GameRecord(String gameCode, byte currency) {
            this.gameCode = gameCode;
            this.currency = currency;
        }

        /** 1 + one level per 1000 points. */
        int level() {
            return 1 + (int) (score / 1000);
        }
    }

    /** Points of one level (GameRecord.level) and the prize in chips of the first-win achievement. */
    public static final int LEVEL_POINTS = 1000, FIRST_WIN_PRIZE = 1000;

    /** account id -> partner id -> conversation, as the account sees it. */
    private final Map<Long, Map<Long, Conversation>> conversationsByAccount = new HashMap<Long, Map<Long, Conversation>>();
    /** Accounts whose message window is open (PM.SUBS): they get PM.CREATE. */
    private final Set<Long> messageSubscribers = new HashSet<Long>();
    /** account id -> the players it added as friends, in the order added. */
    private final Map<Long, Set<Long>> friendsByAccount = new HashMap<Long, Set<Long>>();
    private final Map<Long, Map<String, GameRecord>> recordsByAccount = new HashMap<Long, Map<String, GameRecord>>();
    /** account id -> achievements {image, name, description, transId, time, gameId}. */
    private final Map<Long, List<Object[]>> achievementsByAccount = new HashMap<Long, List<Object[]>>();
    /** Event posts {category, title, created, content, preview, link}; the categories in order. */
    private final List<String[]> eventPosts = new ArrayList<String[]>(Arrays.asList(
            new String[] {"Events", "Lucky wheel every day", "17/12/2026", "Spin the lucky wheel once a day for chips and stars.", "", "vh://luckyWheel"},
            new String[] {"Events", "The richest players", "16/12/2026", "See who holds the most chips and stars this week.", "", "vh://topRich"},
            new String[] {"News", "Who follows you", "15/12/2026", "Players who added you as a friend are your followers.", "", "vh://listFollower"},
            new String[] {"News", "Welcome", "14/12/2026", "Welcome to the stand-in server.", "", ""}));

    synchronized void subscribeMessages(Account a, boolean on) {
        if (on) {
            messageSubscribers.add(a.id);
        } else {
            messageSubscribers.remove(a.id);
        }
    }

    synchronized boolean isMessageSubscriber(long accountId) {
        return messageSubscribers.contains(accountId);
    }

    private Map<Long, Conversation> conversations(long accountId) {
        return conversationsByAccount.computeIfAbsent(accountId, id -> new HashMap<Long, Conversation>());
    }

    /** PM.NEW: keeps the message on both sides, unread for the recipient. */
    synchronized void sendMessage(Account from, long toId, String text) throws Refused {
        Account to = findAccount(toId);
        if (to == null || to == from) {
            throw new Refused("Player not found.");
        }
        if (text == null || text.trim().isEmpty()) {
            throw new Refused("The message is empty.");
        }
        Message m = new Message(from.id, from.fullName, text.trim());
        conversations(from.id).computeIfAbsent(to.id, Conversation::new).messages.add(m);
        Conversation theirs = conversations(to.id).computeIfAbsent(from.id, Conversation::new);
        theirs.messages.add(m);
        theirs.unread++;
    }

    /** Unread messages of all the account's conversations (PM.UNREAD). */
    synchronized int unreadMessages(Account a) {
        int n = 0;
        for (Conversation c : conversations(a.id).values()) {
            n += c.unread;
        }
        return n;
    }

    /** PM.LIST type 2: the account's conversations, the latest message first. */
    synchronized List<Conversation> conversationList(Account a, int offset, int limit) {
        List<Conversation> list = new ArrayList<Conversation>(conversations(a.id).values());
        list.sort((x, y) -> Long.compare(last(y).time, last(x).time));
        return new ArrayList<Conversation>(list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size())));
    }

    static Message last(Conversation c) {
        return c.messages.get(c.messages.size() - 1);
    }

    /** PM.LIST type 4: a page of one conversation, newest first after skipping the newest offset; marks it read. */
    synchronized List<Message> messages(Account a, long partnerId, int offset, int limit) {
        Conversation c = conversations(a.id).get(partnerId);
        List<Message> page = new ArrayList<Message>();
        if (c != null) {
            c.unread = 0;
            for (int i = c.messages.size() - 1 - offset; i >= 0 && page.size() < limit; i--) {
                page.add(c.messages.get(i));
            }
        }
        return page;
    }

    /** PM.DELETE: drops the account's side of the conversation. */
    synchronized void deleteConversation(Account a, long partnerId) {
        conversations(a.id).remove(partnerId);
    }

    /** The accounts whose nickname or full name contains the keyword (any case), but the given one. */
    synchronized List<Account> searchAccounts(Account except, String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase();
        List<Account> found = new ArrayList<Account>();
        for (Account a : accountsById.values()) {
            if (a != except && (a.nickName.contains(k) || a.fullName.toLowerCase().contains(k))) {
                found.add(a);
            }
        }
        return found;
    }

    synchronized boolean isFriend(Account a, long otherId) {
        return friendsByAccount.getOrDefault(a.id, Collections.<Long>emptySet()).contains(otherId);
    }

    /** FRIEND.LIST tab 1: the players the account added. */
    synchronized List<Account> friends(Account a) {
        List<Account> list = new ArrayList<Account>();
        for (long id : friendsByAccount.getOrDefault(a.id, Collections.<Long>emptySet())) {
            list.add(findAccount(id));
        }
        return list;
    }

    /** LIST_FOLLOWER: the players who added the account, in the order they did. */
    synchronized List<Account> followers(Account a) {
        List<Account> list = new ArrayList<Account>();
        for (Map.Entry<Long, Set<Long>> e : friendsByAccount.entrySet()) {
            if (e.getValue().contains(a.id)) {
                list.add(findAccount(e.getKey()));
            }
        }
        return list;
    }

    /** FRIEND.CREATE: the account adds the player (answering a request makes them friends both ways). */
    synchronized void addFriend(Account a, long otherId) throws Refused {
        if (findAccount(otherId) == null || otherId == a.id) {
            throw new Refused("Player not found.");
        }
        if (!friendsByAccount.computeIfAbsent(a.id, id -> new LinkedHashSet<Long>()).add(otherId)) {
            throw new Refused("Already your friend.");
        }
    }

    /** FRIEND.DELETE: removes the friend, or else turns down the player's request. */
    synchronized void deleteFriend(Account a, long otherId) throws Refused {
        if (!friendsByAccount.getOrDefault(a.id, new HashSet<Long>()).remove(otherId)
                && !friendsByAccount.getOrDefault(otherId, new HashSet<Long>()).remove(a.id)) {
            throw new Refused("Not your friend.");
        }
    }

    /**
     * A match or bet of the game ended for the player: outcome 1 win, 0 draw, -1 lose; points are
     * added to the game's score (never below 0). Returns {old level, new level, 1 if it was the
     * first win}.
     */
    synchronized int[] recordGame(Account a, String gameCode, byte currency, int outcome, long points) {
        GameRecord r = recordsByAccount.computeIfAbsent(a.id, id -> new LinkedHashMap<String, GameRecord>())
                .computeIfAbsent(gameCode, code -> new GameRecord(code, currency));
        int oldLevel = r.level();
        if (outcome > 0) {
            r.win++;
        } else if (outcome < 0) {
            r.lose++;
        } else {
            r.draw++;
        }
        r.score = Math.max(0, r.score + points);
        return new int[] {oldLevel, r.level(), outcome > 0 && r.win == 1 ? 1 : 0};
    }

    synchronized List<GameRecord> gameRecords(Account a) {
        return new ArrayList<GameRecord>(recordsByAccount.getOrDefault(a.id, Collections.<String, GameRecord>emptyMap()).values());
    }

    /** Keeps an achievement and pays its prize in chips (a transaction of type EVENT). */
    synchronized void addAchievement(Account a, String gameId, String name, String description, int prize) throws Refused {
        changeBalance(a, (byte) 0, prize, "EVENT", name);
        long transId = a.transactions.get(a.transactions.size() - 1).id;
        achievementsByAccount.computeIfAbsent(a.id, id -> new ArrayList<Object[]>())
                .add(new Object[] {"", name, description, transId, System.currentTimeMillis(), gameId});
    }

    synchronized List<Object[]> achievements(Account a) {
        return new ArrayList<Object[]>(achievementsByAccount.getOrDefault(a.id, Collections.<Object[]>emptyList()));
    }

    /** TOP_RICH_PLAYER: the accounts by the balance of the currency (0 chip, 1 star), richest first. */
    synchronized List<Account> richest(byte currency, int limit) {
        List<Account> list = new ArrayList<Account>(accountsById.values());
        list.sort((x, y) -> Long.compare(currency == 0 ? y.chipBalance : y.starBalance, currency == 0 ? x.chipBalance : x.starBalance));
        return new ArrayList<Account>(list.subList(0, Math.min(limit, list.size())));
    }

    synchronized List<String[]> eventPosts() {
        return new ArrayList<String[]>(eventPosts);
    }

    // ---- account: profile, security, safe box, history

    /** Built-in avatars 1..AVATAR_COUNT (LIST_AVATAR, BUY_AVATAR), served as placeholder images. */
    public static final int AVATAR_COUNT = 30;
    /** Authenticator codes: RFC 6238 time steps of this many seconds, 6 digits, HMAC-SHA1. */
    static final int TOTP_STEP_SECONDS = 30;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static void checkPassword(Account a, String password) throws Refused {
        if (a.password == null || !a.password.equals(password)) {
            throw new Refused("Wrong password.");
        }
    }

    /** UPDATE_PROFILE 1: gender, birthday (dd/MM/yyyy or ""), status; needs the current password. */
    synchronized void updateProfile(Account a, boolean male, String birthday, String status, String password) throws Refused {
        checkPassword(a, password);
        String day = birthday == null ? "" : birthday.trim();
        if (!day.isEmpty()) {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy");
            format.setLenient(false);
            try {
                format.parse(day);
            } catch (java.text.ParseException e) {
                throw new Refused("The birthday must be a date dd/MM/yyyy.");
            }
        }
        a.male = male;
        a.birthday = day;
        a.statusMessage = status == null ? "" : status;
        a.updateTime = System.currentTimeMillis();
    }

    /** UPDATE_PROFILE 2: a new phone number is saved unverified; a verified one cannot be changed here. */
    synchronized void updatePhone(Account a, String phone) throws Refused {
        if (phone == null || !phone.matches("[0-9]{9,12}")) {
            throw new Refused("The phone number must have 9 to 12 digits.");
        }
        if (!phone.equals(a.phone)) {
            if (a.phoneVerified) {
                throw new Refused("Your phone number is verified; change it with an OTP code.");
            }
            a.phone = phone;
            a.updateTime = System.currentTimeMillis();
        }
    }

    synchronized void changePassword(Account a, String oldPassword, String newPassword) throws Refused {
        checkPassword(a, oldPassword);
        if (newPassword == null || newPassword.length() < 6 || newPassword.length() > 30) {
            throw new Refused("The password must have 6 to 30 characters.");
        }
        a.password = newPassword;
    }

    synchronized void buyAvatar(Account a, int avatarId) throws Refused {
        if (avatarId < 1 || avatarId > AVATAR_COUNT) {
            throw new Refused("No such avatar.");
        }
        a.avatar = StandInServer.IMAGE_PATH + "avatar/builtin" + avatarId + ".png";
    }

    synchronized void activatePhone(Account a, String otp) throws Refused {
        if (a.phone == null || a.phone.isEmpty()) {
            throw new Refused("Add a phone number first.");
        }
        checkOtp(a, otp);
        a.phoneVerified = true;
        a.verified = true;
    }

    synchronized void changePhone(Account a, String phone, String otp) throws Refused {
        if (phone == null || !phone.matches("[0-9]{9,12}")) {
            throw new Refused("The phone number must have 9 to 12 digits.");
        }
        checkOtp(a, otp);
        a.phone = phone;
        a.phoneVerified = false;
        a.verified = a.g2faSecret != null;
        a.updateTime = System.currentTimeMillis();
    }

    /** GET_G2FA_IMAGE: a new random secret (16 Base32 letters), kept until ACTIVATE_G2FA. */
    synchronized String newG2faSecret(Account a) throws Refused {
        if (a.g2faSecret != null) {
            throw new Refused("Two-factor authentication is already on.");
        }
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            secret.append(BASE32.charAt(random.nextInt(32)));
        }
        a.pendingG2faSecret = secret.toString();
        return a.pendingG2faSecret;
    }

    synchronized void activateG2fa(Account a, String secret, String code) throws Refused {
        if (a.pendingG2faSecret == null || !a.pendingG2faSecret.equals(secret)) {
            throw new Refused("This secret key was not handed out; open the QR code again.");
        }
        checkTotp(a.pendingG2faSecret, code);
        a.g2faSecret = a.pendingG2faSecret;
        a.pendingG2faSecret = null;
        a.verified = true;
    }

    /** CHANGE_G2FA: with the password and a code of the current secret, turns the authenticator off. */
    synchronized void changeG2fa(Account a, String password, String code) throws Refused {
        if (a.g2faSecret == null) {
            throw new Refused("Two-factor authentication is off.");
        }
        checkPassword(a, password);
        checkTotp(a.g2faSecret, code);
        a.g2faSecret = null;
        a.verified = a.phoneVerified;
    }

    /** CHANGE_EMAIL: the one-time code is the authenticator's while it is on, else SEND_OTP_AUTO's. */
    synchronized void changeEmail(Account a, String email, String password, String code) throws Refused {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refused("That is not an e-mail address.");
        }
        checkPassword(a, password);
        if (a.g2faSecret != null) {
            checkTotp(a.g2faSecret, code);
        } else {
            checkOtp(a, code);
        }
        a.email = email;
    }

    private static void checkTotp(String secret, String code) throws Refused {
        long now = System.currentTimeMillis();
        for (int step = -1; step <= 1; step++) {
            if (totp(secret, now + step * TOTP_STEP_SECONDS * 1000L).equals(code == null ? "" : code.trim())) {
                return;
            }
        }
        throw new Refused("Wrong authentication code.");
    }

    /** The authenticator's 6-digit code of the Base32 secret at that time (RFC 6238 with HMAC-SHA1). */
    public static String totp(String secret, long timeMillis) {
        byte[] key = new byte[secret.length() * 5 / 8];
        int bits = 0, buffer = 0, n = 0;
        for (char c : secret.toUpperCase().toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key[n++] = (byte) (buffer >> (bits -= 8));
            }
        }
        long counter = timeMillis / 1000 / TOTP_STEP_SECONDS;
        byte[] hash;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"));
            hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    /** LOCK_STAR_BAL: moves available stars into the safe box. */
    synchronized void lockStars(Account a, long amount) throws Refused {
        if (amount < 1 || amount > a.starBalance - a.starHoldBalance) {
            throw new Refused("Not enough available stars.");
        }
        changeBalance(a, (byte) 1, -amount, "SAFE_BOX", "Locked in the safe box");
        a.lockedStars += amount;
    }

    /** UNLOCK_STAR_BAL: moves stars out of the safe box with the SEND_OTP_AUTO code. */
    synchronized void unlockStars(Account a, long amount, String otp) throws Refused {
        if (amount < 1 || amount > a.lockedStars) {
            throw new Refused("Not so many stars in the safe box.");
        }
        checkOtp(a, otp);
        a.lockedStars -= amount;
        changeBalance(a, (byte) 1, amount, "SAFE_BOX", "Taken out of the safe box");
    }

    /** LIST_TRANS: the transactions of one currency, of one type ("" any), newest first. */
    synchronized List<Account.Transaction> transactions(Account a, String type, byte currency) {
        List<Account.Transaction> list = new ArrayList<Account.Transaction>();
        for (int i = a.transactions.size() - 1; i >= 0; i--) {
            Account.Transaction t = a.transactions.get(i);
            if (t.currency == currency && (type == null || type.isEmpty() || type.equals(t.type))) {
                list.add(t);
            }
        }
        return list;
    }
}

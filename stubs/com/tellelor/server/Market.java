/*
 * Stand-in for the game server: the market commands (gift codes, buying chips, crypto and
 * scratch-card recharge, withdrawals, buying scratch cards, transfers and the merchant list).
 * Real money, wallets and card carriers are outside services: the stand-in only moves the balances
 * of its own ServerState and records each change as a transaction.
 */
package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.ServerState.Refused;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Market implements Commands.Area {
    private static final PagedList MERCHANT_LIST = new PagedList(0, "#")
            .column(PagedList.HIDDEN, "ID", "")
            .column(PagedList.STRING, "NAME", "Merchant")
            .column(PagedList.ASCII, "NICK_NAME", "Nickname")
            .column(PagedList.ASCII, "PHONE", "Phone")
            .column(PagedList.ASCII, "FACEBOOK", "FACEBOOK")
            .column(PagedList.ASCII, "ACTION", "");
    private static final PagedList CARD_LIST = new PagedList(-1, "")
            .column(PagedList.STRING, "CARD_TYPE", "Card")
            .column(PagedList.MONEY, "VALUE", "Face value")
            .column(PagedList.ASCII, "PIN", "PIN")
            .column(PagedList.ASCII, "SERIAL", "Serial")
            .column(PagedList.DATE, "CREATED", "Bought");

    private final StandInServer server;
    private final ServerState state;

    Market(StandInServer server, ServerState state) {
        this.server = server;
        this.state = state;
    }

    @Override
    public OutboundMessage handle(StandInServer.Session session, String code, InboundMessage in) throws IOException, Refused {
        switch (code) {
            case "RECHARGE_BY_GIFT_CODE":
            case "BUY_CHIP.GET_DATA":
            case "BUY_CHIP.EXECUTE":
            case "RECHARGE_CRYPTO":
            case "CHANGE_WALLET":
            case "GET_SC_RECHARGE_DATA":
            case "GET_SC_CARD_TYPE_GUIDE":
            case "RECHARGE_BY_SC":
            case "WITHDRAW_STAR":
            case "WITHDRAW_ETH":
            case "BUY_SCRATCH_CARD":
            case "LIST_SCRATCH_CARD":
            case "TRANSFER":
            case "LIST_MERCHANT":
                break;
            default:
                return NOT_MINE;
        }
        Account a = Commands.loggedIn(session);
        OutboundMessage m = Commands.ok(code);
        switch (code) {
            // ascii code, ascii captchaText, long captchaId -> long stars
            case "RECHARGE_BY_GIFT_CODE": {
                String giftCode = in.readAscii();
                String captchaText = in.readAscii();
                m.writeLong(state.redeemGiftCode(a, giftCode, captchaText, in.readLong()));
                server.pushBalance(a);
                return m;
            }
            // ascii provider -> int chips per star x100, string guide, string guide
            case "BUY_CHIP.GET_DATA":
                m.writeInt(state.buyChipRatePct);
                m.writeString("1 star = " + state.buyChipRatePct / 100.0 + " chips");
                m.writeString("Ask for an OTP, enter it with the number of stars, then buy. The chips are added at once.");
                return m;
            // long stars, ascii otp -> long chips
            case "BUY_CHIP.EXECUTE": {
                long stars = in.readLong();
                m.writeLong(state.buyChips(a, stars, in.readAscii()));
                server.pushBalance(a);
                return m;
            }
            case "RECHARGE_CRYPTO":
                return rechargeCrypto(a, m, in);
            // ascii wallet, string password, ascii otp -> nothing
            case "CHANGE_WALLET": {
                String wallet = in.readAscii();
                String password = in.readString();
                state.changeWallet(a, wallet, password, in.readAscii());
                return m;
            }
            case "GET_SC_RECHARGE_DATA":
                return scRechargeData(m);
            // ascii type -> ascii imageUrl, ascii denomination, PIN and serial boxes "x,y,w,h"
            case "GET_SC_CARD_TYPE_GUIDE":
                m.writeAscii(StandInServer.IMAGE_PATH + "scratch_card/" + in.readAscii().toLowerCase() + ".png");
                m.writeAscii("10,10,60,30");
                m.writeAscii("20,60,90,20");
                m.writeAscii("10,100,100,14");
                return m;
            // ascii type, ascii pin, ascii serial, ascii captchaText, long captchaId, long faceValue -> long stars
            case "RECHARGE_BY_SC": {
                String type = in.readAscii();
                String pin = in.readAscii();
                String serial = in.readAscii();
                String captchaText = in.readAscii();
                long captchaId = in.readLong();
                m.writeLong(state.rechargeByCard(a, type, pin, serial, in.readLong(), captchaText, captchaId));
                server.pushBalance(a);
                return m;
            }
            case "WITHDRAW_STAR":
            case "WITHDRAW_ETH":
                return withdraw(a, code, m, in);
            case "BUY_SCRATCH_CARD":
                return buyScratchCard(a, m, in);
            // short quantity -> paged list of the last bought cards
            case "LIST_SCRATCH_CARD":
                return CARD_LIST.reply(code, true, state.getBoughtCards(a, in.readShort()), false);
            case "TRANSFER":
                return transfer(a, m, in);
            // long maxId, byte pageSize -> paged list
            default: {
                long maxId = in.readLong();
                List<Object[]> rows = new ArrayList<Object[]>();
                for (String[] merchant : ServerState.MERCHANTS) {
                    Account shop = state.findAccount(merchant[0]);
                    if (shop != null) {
                        rows.add(new Object[] {shop.id, shop.fullName, shop.nickName, shop.phone, merchant[1], ""});
                    }
                }
                return MERCHANT_LIST.page(code, maxId, in.readByte(), rows);
            }
        }
    }

    // byte 3, ascii code -> long receivedPct x1000, long usd x1000, string instruction, ascii senderWallet
    // byte 1, byte currency, ascii code -> bytes QR image, ascii deposit address
    private OutboundMessage rechargeCrypto(Account a, OutboundMessage m, InboundMessage in) throws IOException, Refused {
        byte step = in.readByte();
        if (step == 3) {
            String crypto = in.readAscii();
            int i = ServerState.cryptoIndex(crypto);
            m.writeLong(ServerState.CRYPTO_RECEIVED_PCT[i]);
            m.writeLong(ServerState.CRYPTO_USD[i]);
            m.writeString("Send " + crypto + " only from your registered wallet. Stars are added after the network confirms the transfer.");
            m.writeAscii(state.getSenderWallet(a));
            return m;
        }
        in.readByte();
        String crypto = in.readAscii();
        if (state.getSenderWallet(a).isEmpty()) {
            throw new Refused("Add your sending wallet first.");
        }
        String address = state.depositAddress(a, crypto);
        m.write(Images.qr(address, 360));
        m.writeAscii(address);
        return m;
    }

    // ascii provider -> byte n, n x {int faceValue, int stars}; byte m, m x {ascii code, string name,
    // byte minPin, byte maxPin, byte minSerial, byte maxSerial, byte serialRequired, byte k, k x long value}
    private OutboundMessage scRechargeData(OutboundMessage m) throws IOException {
        m.writeByte((byte) ServerState.SC_VALUES.length);
        for (int value : ServerState.SC_VALUES) {
            m.writeInt(value);
            m.writeInt(ServerState.scStars(value));
        }
        m.writeByte((byte) ServerState.SC_TYPES.length);
        for (Object[] type : ServerState.SC_TYPES) {
            m.writeAscii((String) type[0]);
            m.writeString((String) type[1]);
            for (int i = 2; i < 6; i++) {
                m.writeByte(((Integer) type[i]).byteValue());
            }
            m.writeByte((byte) 1);
            m.writeByte((byte) ServerState.SC_VALUES.length);
            for (int value : ServerState.SC_VALUES) {
                m.writeLong(value);
            }
        }
        return m;
    }

    // byte 3 -> short rate, string info, ascii saved wallet
    // byte 1, ascii wallet, long stars, byte currency, string purpose -> nothing
    // byte 2, ascii otp -> nothing; refused: the message, then byte 1 = back to the first form
    private OutboundMessage withdraw(Account a, String code, OutboundMessage m, InboundMessage in) throws IOException, Refused {
        byte step = in.readByte();
        if (step == 3) {
            boolean eth = code.equals("WITHDRAW_ETH");
            m.writeShort(eth ? state.withdrawEthRate : state.withdrawStarPct);
            m.writeString(eth ? "ETH is sent to the receiving wallet within 24 hours; network fees are on the game."
                    : "IGA is sent to the receiving wallet within 24 hours. Check the address: a transfer cannot be undone.");
            m.writeAscii(state.getSenderWallet(a));
        } else if (step == 1) {
            String wallet = in.readAscii();
            long stars = in.readLong();
            state.startWithdraw(a, code, wallet, stars);
        } else {
            String otp = in.readAscii();
            return secondStep(a, code, () -> state.finishWithdraw(a, code, otp), m);
        }
        return m;
    }

    // byte 3 -> byte n, n x {ascii code, string name, byte d, d x {int faceValue, int stock}};
    //           byte p, p x {int faceValue, int price}
    // byte 1, ascii type, int faceValue, short quantity -> nothing
    // byte 2, ascii otp -> nothing; refused: the message, then byte 1 = back to the first form
    private OutboundMessage buyScratchCard(Account a, OutboundMessage m, InboundMessage in) throws IOException, Refused {
        byte step = in.readByte();
        if (step == 3) {
            Map<String, Map<Integer, Integer>> stock = state.getCardStock();
            m.writeByte((byte) stock.size());
            for (Map.Entry<String, Map<Integer, Integer>> type : stock.entrySet()) {
                m.writeAscii(type.getKey());
                m.writeString(ServerState.scTypeName(type.getKey()));
                m.writeByte((byte) type.getValue().size());
                for (Map.Entry<Integer, Integer> value : type.getValue().entrySet()) {
                    m.writeInt(value.getKey());
                    m.writeInt(value.getValue());
                }
            }
            m.writeByte((byte) ServerState.SC_VALUES.length);
            for (int value : ServerState.SC_VALUES) {
                m.writeInt(value);
                m.writeInt(value * ServerState.SC_PRICE_PCT / 100);
            }
        } else if (step == 1) {
            String type = in.readAscii();
            int faceValue = in.readInt();
            state.startBuyCards(a, type, faceValue, in.readShort());
        } else {
            String otp = in.readAscii();
            return secondStep(a, "BUY_SCRATCH_CARD", () -> state.finishBuyCards(a, otp), m);
        }
        return m;
    }

    // byte 3 -> short receivedPct, string notice
    // byte 1, string recipient nickname, long stars, byte currency, string purpose -> nothing
    // byte 2, ascii otp -> nothing; refused: the message, then byte 1 = back to the first form
    private OutboundMessage transfer(Account a, OutboundMessage m, InboundMessage in) throws IOException, Refused {
        byte step = in.readByte();
        if (step == 3) {
            m.writeShort(state.transferPct);
            m.writeString("The recipient receives " + state.transferPct + "% of the stars sent. Enter the recipient's nickname; a transfer cannot be undone.");
        } else if (step == 1) {
            String recipient = in.readString();
            long stars = in.readLong();
            state.startTransfer(a, recipient, stars);
        } else {
            String otp = in.readAscii();
            Account[] to = new Account[1];
            OutboundMessage reply = secondStep(a, "TRANSFER", () -> to[0] = state.finishTransfer(a, otp), m);
            if (to[0] != null) {
                server.pushBalance(to[0]);
            }
            return reply;
        }
        return m;
    }

    private interface Step {
        void run() throws Refused;
    }

    /** Runs step 2; a refusal carries one more byte: 1 when the order is gone (back to step 1), else 0. */
    private OutboundMessage secondStep(Account a, String command, Step step, OutboundMessage ok) throws IOException {
        try {
            step.run();
        } catch (Refused r) {
            OutboundMessage m = Commands.error(ok.getCommandCode(), r.getMessage());
            m.writeByte(Commands.bool(!state.hasOrder(a, command)));
            return m;
        }
        server.pushBalance(a);
        return ok;
    }
}

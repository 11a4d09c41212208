package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.GameTable;
import com.tellelor.server.Account;
import com.tellelor.server.CardTable;
import com.tellelor.server.PhomGame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static com.tellelor.game.Game.*;
import static com.tellelor.game.TienLenTest.cardTable;
import static com.tellelor.game.TienLenTest.command;
import static com.tellelor.game.TienLenTest.leaveTable;
import static com.tellelor.game.ZoneTest.press;
import static com.tellelor.game.TienLenTest.toNewTable;
import static org.junit.jupiter.api.Assertions.*;

/** Phom against the stand-in: matches played to their end, drawing, eating, laying down and discarding. */
class PhomTest {
    private final long delay = CardTable.standInDelayMs;

    @AfterEach
    void leave() throws Exception {
        CardTable.standInDelayMs = delay;
        PhomGame.random = new Random();
        toGate();
    }

    /** The client ids of a line (1-based as on the wire) of a seat. */
    static List<Byte> line(int seat, int line) {
        List<Byte> ids = new ArrayList<>();
        PCTableSlot slot = cardTable().getSlot((byte) seat);
        for (PCCard c : ((PCCardLine) slot.getCardSlot().getLines().get(line - 1)).getCards())
            ids.add(c.getId());
        return ids;
    }

    static int me() {
        return cardTable().getCPlayerSlotId();
    }

    /** Three cards of the ids that make a band (one rank, or one suit in a row) holding the card (-1: any). */
    static List<Byte> band(List<Byte> ids, int card) {
        for (byte a : ids)
            for (byte b : ids)
                for (byte c : ids)
                    if (a < b && b < c && (card < 0 || a == card || b == card || c == card)
                            && (a % 13 == b % 13 && b % 13 == c % 13 || a / 13 == c / 13 && b == a + 1 && c == b + 1))
                        return List.of(a, b, c);
        return null;
    }

    static int near(List<Byte> hand, byte card) {
        int n = 0;
        for (byte c : hand)
            if (c != card && (c % 13 == card % 13 || c / 13 == card / 13 && Math.abs(c - card) <= 2))
                n++;
        return n;
    }

    static void raise(List<Byte> ids) throws Exception {
        render(() -> {
            for (PCCard c : cardTable().getSlot(cardTable().getCPlayerSlotId()).getCardSlot().getLines().getFirst().getCards())
                if (ids.contains(c.getId()))
                    cardTable().clickCard(c);
            return null;
        });
    }

    /** The state of the player's turn, "" when it is not his turn. */
    static String state() {
        return cardTable().isCPlayerTurn() ? cardTable().getState().code : "";
    }

    @Test
    void matchesArePlayedByDrawingEatingLayingDownAndDiscardingToTheResultAndTheNewBalance() throws Exception {
        CardTable.standInDelayMs = 600;
        // Known deals: in the first the player can eat (more matches are dealt if a step is missing).
        PhomGame.random = new Random(2);
        toNewTable("0");
        Account alice = server.getState().findAccount("alice");
        CardTable t = server.getState().getWhere(alice).table;
        boolean drew = false, ate = false, laid = false;
        for (int match = 0; match < 6 && !(drew && ate && laid); match++) {
            List<PCCard> dealt = new ArrayList<>(render(TienLenTest::hand));
            press("READY");
            until(() -> TienLenTest.hand().size() >= 8 && Collections.disjoint(TienLenTest.hand(), dealt), 20);
            int other = render(() -> cardTable().getSlot((byte) 0).getPlayer().getPlayerId() == alice.id ? 1 : 0);
            long before = alice.chipBalance;
            int transactions = alice.transactions.size();
            while (!render(() -> "waitStart".equals(cardTable().getState().code))) {
                // Read once the last command's reply (after its pushes) has lifted the progress blocker.
                String state = render(() -> shown(GameTable.class) ? state() : "");
                List<Byte> hand = render(() -> line(me(), 1));
                List<Byte> eaten = render(() -> line(me(), 2));
                if (state.equals("take")) {
                    List<Byte> discards = render(() -> line(other, 4));
                    byte last = discards.get(discards.size() - 1);
                    List<Byte> with = new ArrayList<>(hand);
                    with.add(last);
                    if (band(with, last) != null) {
                        command("EAT");
                        until(() -> line(me(), 2).contains(last));
                        ate = true;
                    } else {
                        command("TAKE");
                        until(() -> line(me(), 1).size() == hand.size() + 1);
                        drew = true;
                    }
                } else if (state.equals("drop")) {
                    List<Byte> all = new ArrayList<>(hand);
                    all.addAll(eaten);
                    List<Byte> band = band(all, -1);
                    if (band != null) {
                        // The hand's cards of the band; the server adds the eaten card it needs.
                        raise(band);
                        command("DROP_BAND");
                        until(() -> line(me(), 3).containsAll(band));
                        laid = true;
                    } else {
                        command("IGNORE");
                        until(() -> !"drop".equals(state()));
                    }
                } else if (state.equals("remove") || state.equals("send")) {
                    // The card with the fewest others of its rank or near it in its suit, the highest of those.
                    byte discard = hand.get(0);
                    for (byte c : hand)
                        if (near(hand, c) < near(hand, discard) || near(hand, c) == near(hand, discard) && c % 13 > discard % 13)
                            discard = c;
                    raise(List.of(discard));
                    command("REMOVE");
                    byte removed = discard;
                    until(() -> line(me(), 4).contains(removed)
                            || "waitStart".equals(cardTable().getState().code));
                } else {
                    Thread.sleep(50);
                }
            }
            // The result: each seat's grade, and the bet amount won or lost in the balances (the seat's
            // without a first win's prize, which comes after).
            final long earned;
            synchronized (server.getState()) {
                earned = alice.chipBalance - prizes(alice, transactions);
            }
            assertEquals(t.betAmount(), Math.abs(earned - before));
            until(() -> App.getCPlayer().getChipBalance() == alice.chipBalance
                    && cardTable().getSlot(cardTable().getCPlayerSlotId()).getPlayer().getChipBalance() == earned);
            byte grade = (byte) (earned > before ? 1 : 2);
            assertNotNull(render(() -> find(Image.class, i -> i.getDrawable() == App.getDrawable("grade" + grade))));
        }
        assertTrue(drew && ate && laid, "drew " + drew + " ate " + ate + " laid " + laid);
        leaveTable();
    }
}

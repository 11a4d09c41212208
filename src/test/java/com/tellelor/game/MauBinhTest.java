package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.Zone;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.playingcard.maubinh.GameTable;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.Account;
import com.tellelor.server.CardTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Mau Binh ("maubinh") against the stand-in: arranging the thirteen cards, the hint, the result. */
class MauBinhTest {

    @BeforeEach
    void matchesStartWhenAliceIsReady() {
        CardTable.countdownSeconds = 60;
    }

    @AfterEach
    void leave() throws Exception {
        toGate();
        CardTable.countdownSeconds = 10;
    }

    /** Logs alice in, enters the zone and creates a table of the first bet amount there (she sits down). */
    static Account toTable(String zone, Map<String, String> attrs) throws Exception {
        ZoneTest.toLobby("alice", "alice123");
        ZoneTest.toZone(zone);
        render(() -> {
            ((Zone) place()).createTable("1", (byte) 0, new LinkedHashMap<>(attrs), null);
            return null;
        });
        until(() -> place() instanceof AbstractGameTable && ((AbstractGameTable<?>) place()).getCPlayerSlotId() >= 0, 20);
        return server.getState().findAccount("alice");
    }

    /** Closes the last result, then presses READY in the countdown before the next match (again until it is sent). */
    static void ready() throws Exception {
        int sentBefore = sent().size();
        until(() -> {
            App.instance.ui.closeAllWindow();
            Actor ready = button("READY") != null ? button("READY") : label(App.getString("READY"));
            if (find(Window.class, w -> true) == null && ready != null)
                click(ready);
            return sent().subList(sentBefore, sent().size()).contains("SET_READY");
        }, 30);
    }

    private static GameTable mauBinhTable() {
        return (GameTable) place();
    }

    private static List<PCCardLine> myLines() {
        GameTable table = mauBinhTable();
        return table.getSlot(table.getCPlayerSlotId()).getCardSlot().getLines();
    }

    /** Client card ids of the player's lines as shown, back line first (on the render thread). */
    private static List<List<Byte>> shownIds() {
        List<List<Byte>> ids = new ArrayList<>();
        for (PCCardLine line : myLines()) {
            List<Byte> lineIds = new ArrayList<>();
            for (PCCard card : line.getCards())
                lineIds.add(card.getId());
            ids.add(lineIds);
        }
        return ids;
    }

    private static void press(String code) throws Exception {
        render(() -> {
            click(mauBinhTable().getStateButtonByCommandCode().get(code));
            return null;
        });
    }

    /** Swaps two cards of the player's lines by tapping one, then the other. */
    private static void swap(int lineA, int indexA, int lineB, int indexB) throws Exception {
        render(() -> {
            PCCard a = myLines().get(lineA).getCards().get(indexA);
            PCCard b = myLines().get(lineB).getCards().get(indexB);
            mauBinhTable().clickCard(a);
            mauBinhTable().clickCard(b);
            return null;
        });
    }

    /** Until the dealt cards and SUBMIT are shown, and SET_READY's reply (after the deal) has lifted the progress blocker. */
    private static void untilArranging() throws Exception {
        until(() -> {
            Map<String, Actor> buttons = mauBinhTable().getStateButtonByCommandCode();
            return shown(GameTable.class) && buttons != null && buttons.get("SUBMIT") != null && buttons.get("SUBMIT").getStage() != null
                    && myLines().get(2).getCards().size() == 3 && myLines().get(2).getCards().get(0).getId() != 52;
        }, 40);
    }

    @Test
    void arrangesByHintAndSwappingAndAMisSetHandLosesToTheStandIn() throws Exception {
        Account alice = toTable("maubinh", Collections.emptyMap());
        long balance = alice.chipBalance;
        ready();
        untilArranging();

        // HINT's answer is a SET_CARDS a line, the front line last, then its reply, which lifts the progress blocker.
        PCCard front = render(() -> myLines().get(2).getCards().get(0));
        press("HINT");
        until(() -> myLines().get(2).getCards().get(0) != front && shown(GameTable.class));

        // The hint's back line beats its middle line: swapped, the hand is mis-set.
        for (int i = 0; i < 5; i++)
            swap(0, i, 1, i);
        press("SUBMIT");

        until(() -> label(alice.fullName + ": -3 (mis-set hand)") != null, 20);
        until(() -> alice.chipBalance == balance - 300 && App.getCPlayer().getChipBalance() == balance - 300);
        assertEquals(balance - 300, render(() -> mauBinhTable().getSlot(mauBinhTable().getCPlayerSlotId()).getPlayer().getChipBalance()));
    }

    @Test
    void theSubmitBodyHoldsTheLinesAsShownAfterSwaps() throws Exception {
        Account alice = toTable("maubinh", Collections.emptyMap());
        ready();
        untilArranging();

        List<List<Byte>> before = render(MauBinhTest::shownIds);
        swap(0, 0, 2, 2);                              // across lines: back and front trade cards
        swap(1, 3, 1, 1);                              // within the middle line
        swap(2, 0, 2, 0);                              // the same card twice: nothing moves

        List<List<Byte>> expected = new ArrayList<>();
        for (List<Byte> line : before)
            expected.add(new ArrayList<>(line));
        expected.get(0).set(0, before.get(2).get(2));
        expected.get(2).set(2, before.get(0).get(0));
        Collections.swap(expected.get(1), 1, 3);
        assertEquals(expected, render(MauBinhTest::shownIds));

        OutboundMessage body = new OutboundMessage("SUBMIT");
        render(() -> {
            mauBinhTable().fillBoardState(body, null);
            return null;
        });
        InboundMessage in = new InboundMessage(body);
        assertEquals(3, in.readByte());
        for (List<Byte> line : expected) {
            byte[] ids = new byte[line.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = line.get(i);
            assertArrayEquals(CardUtil.idsToSvrIds(ids), in.readBytes());
        }
        assertEquals(0, in.available());

        press("SUBMIT");
        until(() -> label(alice.fullName + ": ") != null, 20);
    }
}

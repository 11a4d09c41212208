package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.tellelor.game.callback.ExitCallback;
import com.tellelor.game.core.BetSlot;
import com.tellelor.game.core.BuyInDialog;
import com.tellelor.game.core.playingcard.poker.GameTable;
import com.tellelor.game.core.playingcard.poker.PokerBetDialog;
import com.tellelor.server.Account;
import com.tellelor.server.CardTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Map;

import static com.tellelor.game.Game.*;
import static com.tellelor.game.MauBinhTest.ready;
import static com.tellelor.game.MauBinhTest.toTable;
import static org.junit.jupiter.api.Assertions.*;

/** Poker ("poker") against the stand-in: buying in, the betting commands, the pot and the chips at the table. */
class PokerTest {

    @BeforeEach
    void matchesStartWhenAliceIsReady() {
        CardTable.countdownSeconds = 60;
    }

    @AfterEach
    void leave() throws Exception {
        toGate();
        CardTable.countdownSeconds = 10;
    }

    private static GameTable pokerTable() {
        return (GameTable) place();
    }

    /** Buys in on the dialog the table opened (REQUEST_BUY_IN): the slider set to the amount (clamped to its range). */
    private static void buyIn(long amount) throws Exception {
        until(() -> find(BuyInDialog.class, d -> true) != null, 20);
        render(() -> {
            BuyInDialog dialog = find(BuyInDialog.class, d -> true);
            Slider slider = find(Slider.class, s -> s.isDescendantOf(dialog));
            slider.setValue(amount);
            click(button("OK"));
            return null;
        });
    }

    /** Whether the betting buttons are shown: the player's turn. */
    private static boolean myTurn() {
        Map<String, Actor> buttons = pokerTable().getStateButtonByCommandCode();
        return buttons != null && buttons.get("FOLD") != null && buttons.get("FOLD").getStage() != null;
    }

    /**
     * Waits for the player's turn, with no progress blocker (the last request's reply may come after the
     * turn) over the buttons, then presses the command's button (and for all but RAISE, waits for the turn to pass).
     */
    private static void onMyTurn(String code) throws Exception {
        until(() -> myTurn() && shown(GameTable.class), 40);
        render(() -> {
            click(pokerTable().getStateButtonByCommandCode().get(code));
            return null;
        });
        if (!code.equals("RAISE"))
            until(() -> !myTurn());
    }

    /** Raises by the amount (null: the most the dialog offers) with the bet dialog RAISE opened. */
    private static void raise(Long amount) throws Exception {
        onMyTurn("RAISE");
        until(() -> find(PokerBetDialog.class, d -> true) != null);
        render(() -> {
            PokerBetDialog dialog = find(PokerBetDialog.class, d -> true);
            Slider slider = (Slider) dialog.getChildren().get(1);
            slider.setValue(amount == null ? slider.getMaxValue() : amount);
            click(dialog.getChildren().get(0));
            return null;
        });
        until(() -> !myTurn());
    }

    private static long hold(Account a) {
        synchronized (server.getState()) {
            return a.chipHoldBalance;
        }
    }

    /** The chips a seat shows (on the render thread). */
    private static long seatChips(int seat) {
        return pokerTable().getSlot((byte) seat).getPlayer().getChipBalance();
    }

    @Test
    void buysInCallsRaisesChecksAndFoldsInOneMatchThenWinsTheNext() throws Exception {
        Account alice = toTable("poker", Collections.singletonMap("maxBet", "500"));
        long balance = alice.chipBalance;
        int transactions = alice.transactions.size();
        CardTable table = server.getState().getWhere(alice).table;

        buyIn(50000);
        until(() -> hold(alice) == 50000 && seatChips(0) == 50000);
        until(() -> App.getCPlayer().getChipBalance() == balance - 50000);
        ready();

        // Match 1, the stand-in deals: alice posts the small blind (50) and acts first.
        onMyTurn("CALL");
        raise(300L);                                  // on the flop; the stand-in calls
        until(() -> potAmount() == 800);
        onMyTurn("CHECK");                            // on the turn
        onMyTurn("FOLD");                             // on the river: the stand-in takes the pot
        until(() -> pokerTable().getSlot((byte) 1).betSlot.betAmount == 800, 20);
        until(() -> hold(alice) == 49600 && seatChips(0) == 49600 && seatChips(1) == 50400);
        assertEquals(49600, render(() -> App.getCPlayer().getChipHoldBalance()));

        // Match 2, alice deals and is the big blind; her raise of all her chips makes the stand-in fold.
        ready();
        raise(null);
        until(() -> hold(alice) == 49700 && seatChips(0) == 49700, 20);
        until(() -> label(alice.fullName + " wins 49700.") != null);
        synchronized (server.getState()) {
            assertEquals(49700, table.seats[0].player.chipHoldBalance);
            assertEquals(50300, table.seats[1].player.chipHoldBalance);
        }

        // Standing up takes the chips back to the balance: 300 lost over the two matches (and a first
        // win's prize, when this was alice's first).
        render(() -> {
            new ExitCallback().call();
            return null;
        });
        until(() -> hold(alice) == 0 && App.getCPlayer().getChipBalance() == balance - 300 + prizes(alice, transactions));
    }

    private static long potAmount() {
        BetSlot pot = find(BetSlot.class, b -> b.getParent() == place().getUI());
        return pot == null ? -1 : pot.betAmount;
    }

    @Test
    void raisingPastTheChipsAtTheTableShowsMaxBetReachedAndSendsNothing() throws Exception {
        Account alice = toTable("poker", Collections.singletonMap("maxBet", "500"));
        buyIn(0);                                     // the least: 1.5 times the bet
        until(() -> hold(alice) == 150);
        ready();

        // 50 of the 150 went to the small blind; the big blind is 100: no room for a raise of 100.
        int sentBefore = sent().size();
        onMyTurn("RAISE");
        until(() -> label(App.getString("MAX_BET_AMT_REACHED")) != null);
        Thread.sleep(500);
        assertNull(render(() -> find(PokerBetDialog.class, d -> true)));
        assertFalse(sent().subList(sentBefore, sent().size()).contains("RAISE_REQ"));
        render(() -> {
            App.instance.ui.closeAllWindow();
            return null;
        });
        onMyTurn("FOLD");
        until(() -> hold(alice) == 100 && seatChips(0) == 100, 20);
    }
}

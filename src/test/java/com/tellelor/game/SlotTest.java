/*
 * Logs alice in before each test, opens slot games from the launcher or from the lobby's tiles,
 * spins them and checks the client against the spins the server records. showing reads the symbol
 * images off the reels, winByThePayTable works out line wins from the panel's own payouts, and
 * checkSpin compares both with a recorded spin and waits for the client's win and balance to catch
 * up. The shared alice is the server's account object, read live, so its chip balance follows each
 * spin.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.core.slot.BetLine;
import com.tellelor.game.core.slot.Payout;
import com.tellelor.game.core.slot.Reel;
import com.tellelor.game.core.slot.SlotMachine;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.server.Account;
import com.tellelor.server.Spin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

class SlotTest {

    /**
     * Static so the static helpers can read it; each test sets it again after logging in.
     */
    static Account alice;

    @BeforeEach
    void inTheLobby() throws Exception {
        logIn("alice", "alice123");
        alice = server.getState().findAccount("alice");
    }

    /** The symbol each reel shows in its visible rows, top row first: [reel][row]. */
    static byte[][] showing(SlotMachine machine, Drawable[] symbols, int rows) {
        Reel[] reels = machine.getReels();
        byte[][] shown = new byte[reels.length][rows];
        for (int i = 0; i < reels.length; i++) {
            Array<Actor> images = new Array<>(reels[i].getChildren());
            // Sorting by y from high to low puts the top image first.
            images.sort((a, b) -> Float.compare(b.getY(), a.getY()));
            // One spare image above and one below the visible rows.
            for (int row = 0; row < rows; row++) {
                // The row + 1 index skips the spare image at the top; with 3 rows, images 1 to 3
                // are read. The drawables are matched by identity against the panel's symbols, and
                // an image that matches none stays symbol 0.
                Drawable d = ((Image) images.get(row + 1)).getDrawable();
                for (byte s = 0; s < symbols.length; s++)
                    if (symbols[s] == d)
                        shown[i][row] = s;
            }
        }
        return shown;
    }

    static SlotPanel panel() {
        // Matches only a panel that is on the stage, in a parent and holding a slot machine.
        return find(SlotPanel.class, p -> p.getStage() != null && p.slotMachine != null && p.getParent() != null);
    }

    static Spin lastSpin() {
        List<Spin> spins = server.getState().getSpins();
        // Null when the server has no spins yet, which spin still compares correctly by identity.
        return spins.isEmpty() ? null : spins.get(spins.size() - 1);
    }

    /** Taps the panel's spin button and waits for the reels to stop on the stand-in's spin. */
    static Spin spin() throws Exception {
        Spin before = lastSpin();
        render(() -> {
            click(panel().spinButton);
            return null;
        });
        // A new spin object on the server shows that the request went through, and the second wait
        // lets the reels finish before the caller reads them.
        until(() -> lastSpin() != before);
        Spin spin = lastSpin();
        until(() -> !panel().spinning && !panel().slotMachine.isSpinning(), 20);
        return spin;
    }

    /** What the lines the panel has checked win by its own pay table (no pot, no promotion). */
    static long winByThePayTable(SlotPanel panel, byte[] symbols, int stake) {
        int reels = panel.slotMachine.getReels().length;
        long win = 0;
        for (Map.Entry<Byte, BetLine> e : panel.getBetLineById().entrySet()) {
            if (!e.getValue().button.isChecked())
                continue;
            byte[] rows = e.getValue().lineIds;
            // symbols is flat and row-major, so reel r on row rows[r] sits at rows[r] * reels + r.
            // Matching runs from the first reel until a symbol differs; for example, with 5 reels
            // and a line on row 1, equal symbols at 5, 6 and 7 and a different one at 8 give count
            // 3.
            byte first = symbols[rows[0] * reels];
            int count = 1;
            while (count < reels && symbols[rows[count] * reels + count] == first)
                count++;
            float best = 0;
            int bestCount = 0;
            // Picks the payout that needs the most of that symbol without needing more than count.
            // With payouts for 2 and 3 and count 3, the rate for 3 wins. When none fits, best
            // stays 0 and the line adds nothing.
            for (Payout p : panel.getPayouts()) {
                Byte need = p.countByType.get(first);
                if (need != null && need <= count && need > bestCount) {
                    bestCount = need;
                    best = p.rate;
                }
            }
            // The float product is rounded to the nearest chip for each line.
            win += Math.round(stake * best);
        }
        return win;
    }

    /** Checks that the reels show the spin's symbols and that it paid what the pay table says. */
    static void checkSpin(SlotPanel panel, Spin spin, int rows) throws Exception {
        // Reel images are read in a render call; the result is indexed [reel][row], while
        // spin.symbols is row-major.
        byte[][] shown = render(() -> showing(panel.slotMachine, panel.symbols, rows));
        int reels = shown.length;
        for (int i = 0; i < reels; i++)
            for (int row = 0; row < rows; row++)
                assertEquals(spin.symbols[row * reels + i], shown[i][row], "reel " + i + " row " + row);
        // A jackpot spin's win isn't checked against the pay table alone.
        if (!spin.jackpot)
            assertEquals(winByThePayTable(panel, spin.symbols, spin.stake), spin.win);
        // The label animates toward the win, so its value is awaited rather than asserted.
        until(() -> panel.winAmountLabel.getValue() == spin.win);
        // Waits for the client's balance to catch up with the server's account after the spin.
        until(() -> App.getCPlayer().getChipBalance() == alice.chipBalance);
    }

    @Test
    void holySwordSpinsFromTheLauncherAndShowsTheSymbolsAndWinOfTheStandIn() throws Exception {
        HighLowTest.launch("ic_holy_sword");
        until(() -> panel() != null);
        SlotPanel panel = render(SlotTest::panel);
        assertEquals("HOLY_SWORD", panel.getUpperCaseCode());
        long before = alice.chipBalance;
        Spin spin = spin();
        assertEquals("HOLY_SWORD", spin.game);
        int lines = (int) panel.getBetLineById().values().stream().filter(l -> l.button.isChecked()).count();
        assertEquals(lines, spin.lines);
        // The stake is paid on each checked line. For example, a stake of 100 on 20 lines takes
        // 2000, and the win is added back.
        assertEquals(before - (long) spin.stake * lines + spin.win, alice.chipBalance);
        checkSpin(panel, spin, 3);
        // The pot label follows the stand-in's pot of that stake.
        until(() -> panel.potAmountLabel.getValue() == server.getState().getPot((byte) 0, "HOLY_SWORD", spin.stake));
    }

    /** Taps the actor of that name on the stage. */
    static void tap(String name) throws Exception {
        // Waits for the actor to exist, since clicking a missing actor would fail.
        until(() -> App.instance.stage.getRoot().findActor(name) != null);
        render(() -> {
            click(App.instance.stage.getRoot().findActor(name));
            return null;
        });
    }

    /** Waits until the full-screen dialog has slid in. */
    static void slidIn(Class<? extends Actor> type) throws Exception {
        until(() -> {
            // An x of 0 means the dialog has finished sliding, and no Window may be open over it.
            Actor dialog = find(type, d -> d.getX() == 0);
            if (dialog == null || find(com.badlogic.gdx.scenes.scene2d.ui.Window.class, w -> true) != null)
                return false;
            // Once in place it hides what it covers.
            for (Actor actor : App.instance.stage.getRoot().getChildren())
                if (actor != dialog && actor.isVisible() && !(actor instanceof com.tellelor.game.place.FloatAccordion)
                        && !(actor instanceof com.tellelor.game.ui.NakedDialog) && !(actor instanceof com.tellelor.game.ui.ExclusiveDialog && actor.getParent() == null))
                    return false;
            return true;
        });
    }

    /** Taps the lobby's tile of a slot game (the slot category shows it whatever was chosen before). */
    static void zone(String code) throws Exception {
        // The lobby names a game's pot table after its code, so "exploring_egypt" gives
        // "EXPLORING_EGYPTPotTable"; its parent is the tile that is clicked.
        String pots = code.toUpperCase() + "PotTable";
        render(() -> {
            if (App.instance.stage.getRoot().findActor(pots) == null)
                click(button("SLOT_GAME"));
            return null;
        });
        until(() -> App.instance.stage.getRoot().findActor(pots) != null);
        render(() -> {
            click(App.instance.stage.getRoot().findActor(pots).getParent());
            return null;
        });
    }

    @Test
    void exploringEgyptOpensAtTheStakeChosenInItsLobbyAndSpinsTheLinesOfTheLineDialog() throws Exception {
        zone("exploring_egypt");
        // The stake lobby shows each stake's star pot; a stake opens the game at that stake.
        long pot = server.getState().getPot((byte) 1, "EXPLORING_EGYPT", 1000);
        slidIn(com.tellelor.game.place.SlotGameSelectionDialog.class);
        until(() -> ((com.tellelor.game.ui.AnimatedNumberLabel) App.instance.stage.getRoot().findActor("exploring_egypt_1000")).getValue() == pot);
        render(() -> {
            click(App.instance.stage.getRoot().findActor("exploring_egypt_1000").getParent());
            return null;
        });
        until(() -> panel() != null && panel().getUpperCaseCode().equals("EXPLORING_EGYPT"));
        slidIn(com.tellelor.game.place.ExploringEgyptDialog.class);
        SlotPanel panel = render(SlotTest::panel);

        // The line dialog: odd lines only.
        render(() -> {
            click(panel.selectBetLineButton);
            return null;
        });
        until(() -> button("SLOT.ODD_LINE") != null);
        render(() -> {
            click(button("SLOT.ODD_LINE"));
            return null;
        });
        HighLowTest.closeWindow();
        // The panel counts the lines the dialog chose and bets the stake on each.
        assertEquals("10", render(() -> panel.selectBetLineButton.getText().toString()));
        assertEquals(com.tellelor.util.StringUtil.formatMoney(10 * 1000), render(() -> panel.totalBetLabel.getText().toString()));
        Spin spin = spin();
        assertEquals(1000, spin.stake);
        assertEquals(10, spin.lines);
        for (BetLine line : panel.getBetLineById().values())
            assertEquals(line.id % 2 == 1, line.button.isChecked());
        checkSpin(panel, spin, 3);

        // With no line chosen the game does not spin and says so.
        render(() -> {
            click(panel.selectBetLineButton);
            return null;
        });
        until(() -> button("SLOT.RESELECT") != null);
        render(() -> {
            click(button("SLOT.RESELECT"));
            return null;
        });
        HighLowTest.closeWindow();
        render(() -> {
            click(panel.spinButton);
            return null;
        });
        until(() -> label(App.getString("SLOT.BET_LINE_EMPTY")) != null);
        // No request reached the server, so the last spin is still the one from above.
        assertSame(spin, lastSpin());
        render(() -> {
            click(panel.selectBetLineButton);
            return null;
        });
        until(() -> button("SLOT.SELECT_ALL") != null);
        render(() -> {
            // All lines are chosen again, so the game doesn't keep an empty line choice.
            click(button("SLOT.SELECT_ALL"));
            return null;
        });
        HighLowTest.closeWindow();
    }

    @Test
    void aladdinAutoSpinsQuickly() throws Exception {
        zone("aladdin");
        until(() -> panel() != null && panel().getUpperCaseCode().equals("ALADDIN"));
        slidIn(com.tellelor.game.place.AladdinDialog.class);
        SlotPanel panel = render(SlotTest::panel);
        // The promotion of the stand-in is still to come: its banner shows the rate.
        until(() -> label("X2") != null);

        // Counts only alice's spins, as a baseline for the auto-spin wait.
        long before = server.getState().getSpins().stream().filter(s -> s.playerId == alice.id).count();

        render(() -> {
            // A click toggles the box, so quick spin is clicked only when it is off.
            if (!panel.quickSpinCheckBox.isChecked())
                click(panel.quickSpinCheckBox);
            click(panel.autoSpinCheckBox);
            return null;
        });
        // Auto spin must send at least three more spins, within a longer limit.
        until(() -> server.getState().getSpins().stream().filter(s -> s.playerId == alice.id).count() >= before + 3, 30);
        render(() -> {
            click(panel.autoSpinCheckBox);
            return null;
        });
        // Turning auto spin off lets the current spin finish, and that finished spin is the one
        // checked.
        until(() -> !panel.spinning && !panel.slotMachine.isSpinning(), 20);
        Spin spin = lastSpin();
        assertEquals("ALADDIN", spin.game);
        checkSpin(panel, spin, 3);
        // The quick-spin choice is saved in the panel's preferences.
        assertTrue(render(() -> panel.getPreferences().getBoolean("quickSpin")));

        // Help, history and the jackpot log.
        tap("function_ic_help");
        until(() -> label("5 = " + App.getString("SLOT.BREAK_JAR")) != null);
        HighLowTest.closeWindow();
        tap("function_ic_history");
        // A history row shows the total bet, the stake times the lines.
        until(() -> label(com.tellelor.util.StringUtil.formatMoney((long) spin.stake * spin.lines)) != null
                && label(App.getString("SLOT.LIST_HISTORY.CHIP")) != null);
        HighLowTest.closeWindow();
        tap("function_ic_chat");
        // The panel slides aside to show the chat box.
        until(() -> panel.getX() == -520);
        HighLowTest.chat("Lucky lamp!");
        // A second tap closes the chat box.
        tap("function_ic_chat");
        until(() -> find(com.tellelor.game.ui.ChatBox.class, c -> true) == null);
        tap("function_ic_trophy");
        // The trophy opens the pot-break log.
        until(() -> label(App.getString("SLOT.LIST_JAR_BREAK_LOG.CHIP")) != null && label("Pot") != null);
        HighLowTest.closeWindow();
    }
}

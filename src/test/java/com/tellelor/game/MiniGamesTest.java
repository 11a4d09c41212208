/*
 * Exercises the client's mini poker, lucky wheel and reward-jar panel through UI taps, checking
 * each result against the in-process server's state. Before every test, alice is logged in and her
 * server-side account is fetched into the shared static field. Taps and UI lookups run through
 * render, and each step polls with until until the client display and the server's numbers agree.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.slot.SlotMachine;
import com.tellelor.game.place.FloatAccordion;
import com.tellelor.game.place.LuckyWheelDialog;
import com.tellelor.game.place.MiniPokerDialog;
import com.tellelor.game.place.RewardJarContainer;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.server.Account;
import com.tellelor.server.Spin;
import com.tellelor.util.StringUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Mini poker, the lucky wheel and the reward-jar panel. */
class MiniGamesTest {

    /**
     * Server-side account, fetched again before every test; tests read its balances directly to
     * compare with what the client shows.
     */
    static Account alice;

    @BeforeEach
    void inTheLobby() throws Exception {
        logIn("alice", "alice123");
        alice = server.getState().findAccount("alice");
    }

    /**
     * Yields the dialog only while it is on a stage, so waiting on this waits for it to be shown,
     * not merely registered.
     */
    static MiniPokerDialog poker() {
        MiniPokerDialog d = (MiniPokerDialog) NakedDialog.instanceByClass.get(MiniPokerDialog.class);
        return d != null && d.getStage() != null ? d : null;
    }

    /** The image button under the parent that shows that drawable. */
    static VisImageButton imageButton(Group parent, String drawable) {
        // The drawable is matched by identity (==) against what App.getDrawable returns for the
        // name; the first matching descendant is returned.
        return find(VisImageButton.class, b -> b.isDescendantOf(parent) && b.getStyle().imageUp == App.getDrawable(drawable));
    }

    /**
     * Routes the click through render, the same way every UI access in these tests goes.
     */
    static void tap(Actor actor) throws Exception {
        render(() -> {
            click(actor);
            return null;
        });
    }

    static com.badlogic.gdx.scenes.scene2d.ui.TextButton textButton(String text) {
        // Matches the exact button text and returns the first match.
        return find(com.badlogic.gdx.scenes.scene2d.ui.TextButton.class, b -> b.getText().toString().equals(text));
    }

    @Test
    void miniPokerDealsTheStandInsCardsAndPaysTheirHandAtTheChosenStake() throws Exception {
        HighLowTest.launch("ic_mini_poker");
        until(() -> poker() != null);
        MiniPokerDialog dialog = render(MiniGamesTest::poker);
        tap(render(() -> find(VisCheckBox.class, b -> b.isDescendantOf(dialog) && b.getText().toString().equals("1,000"))));
        // Waits until the chosen stake is stored in the dialog's preferences, so the spin below is
        // made at 1,000.
        until(() -> dialog.getPreferences().getInteger("betAmount") == 1000);
        // Currency 0 means chips, any other value stars; the balance checks below pick the
        // matching field from it.
        int currency = render(dialog::getCurrency);

        // The expected balance after the spin is before - 1000 + win; for example, 50,000 with no
        // win leaves 49,000.
        long before = currency == 0 ? alice.chipBalance : alice.starBalance;
        // The previous spin is kept so the wait below ends only when a new Spin object appears.
        Spin last = SlotTest.lastSpin();
        tap(render(() -> imageButton(dialog, "spin_button")));
        until(() -> SlotTest.lastSpin() != last);
        Spin spin = SlotTest.lastSpin();
        assertEquals("MINI_POKER", spin.game);
        assertEquals(1000, spin.stake);
        assertEquals(before - 1000 + spin.win, currency == 0 ? alice.chipBalance : alice.starBalance);
        SlotMachine machine = render(() -> find(SlotMachine.class, m -> m.isDescendantOf(dialog)));
        // The server's card ids are converted to client ids so they can be compared with the
        // symbols on the reels.
        byte[] dealt = CardUtil.svrIdsToIds(spin.symbols);
        // The reels turn once the game has the stand-in's reply, and stop on its cards.
        until(() -> {
            // Each of the five reels must show its dealt card as the first symbol, and the machine
            // must have stopped.
            byte[][] shown = SlotTest.showing(machine, dialog.cardSymbols, 1);
            for (int i = 0; i < 5; i++)
                if (dealt[i] != shown[i][0])
                    return false;
            return !machine.isSpinning();
        }, 20);
        // The client's balance for the chosen currency must catch up with the server's.
        until(() -> (currency == 0 ? App.getCPlayer().getChipBalance() : App.getCPlayer().getStarBalance())
                == (currency == 0 ? alice.chipBalance : alice.starBalance));
        // The win and the pot of that stake show.
        if (spin.win > 0 && !spin.jackpot)
            until(() -> label("+" + StringUtil.formatMoney(spin.win)) != null);
        // The pot label inside the dialog must equal the server's pot for this currency, game and
        // the 1,000 stake.
        until(() -> find(AnimatedNumberLabel.class, l -> l.isDescendantOf(dialog)).getValue()
                == server.getState().getPot((byte) currency, "MINI_POKER", 1000));

        // Auto spin goes on until it is unticked.
        VisCheckBox auto = render(() -> (VisCheckBox) label(App.getString("SLOT.AUTO_SPIN")).getParent());
        tap(auto);
        // At least two spins beyond the checked one prove that auto spin keeps going without
        // further taps.
        until(() -> SlotTest.lastSpin().id >= spin.id + 2, 30);
        // The lever drops over the box while it pulls, so a tap then may miss it.
        until(() -> {
            // Clicks only while the box is still checked, so a tap that already landed is not
            // undone on the next poll.
            if (auto.isChecked())
                click(auto);
            return !auto.isChecked();
        });
        // Lets the last auto spin finish before the help window is opened.
        until(() -> !machine.isSpinning(), 20);

        // Help and the pay table, then the history with the hand and the jackpot log.
        tap(render(() -> imageButton(dialog, "ic_help")));
        until(() -> label("Royal flush") != null && label("royal flush breaks the pot") != null);
        HighLowTest.closeWindow();
        tap(render(() -> imageButton(dialog, "ic_history")));
        // The history window must name the currency and hold a "1,000" label inside a Window, the
        // stake that was played.
        until(() -> label(App.getString("MINI_POKER.LIST_HISTORY." + (currency == 0 ? "CHIP" : "STAR"))) != null
                && find(com.badlogic.gdx.scenes.scene2d.ui.Label.class, l -> l.getText().toString().equals("1,000")
                        && find(com.badlogic.gdx.scenes.scene2d.ui.Window.class, w -> l.isDescendantOf(w)) != null) != null);
        HighLowTest.closeWindow();
        tap(render(() -> imageButton(dialog, "ic_trophy")));
        until(() -> label(App.getString("MINI_POKER.LIST_JAR_BREAK_LOG." + (currency == 0 ? "CHIP" : "STAR"))) != null);
        HighLowTest.closeWindow();
    }

    @Test
    void theLuckyWheelSpinsWhileTurnsRemainAndThenAsksNothing() throws Exception {
        // With exactly one turn, the loop below runs once.
        server.getState().setLuckyWheelTurns(alice, 1);
        HighLowTest.launch("ic_luckywheel");
        until(() -> find(LuckyWheelDialog.class, d -> true) != null);
        LuckyWheelDialog wheel = render(() -> find(LuckyWheelDialog.class, d -> true));
        until(() -> label(StringUtil.replaceAll(App.getString("LUCKY_WHEEL.REMAIN"), "$value$", "1")) != null);

        while (server.getState().getLuckyWheelTurns(alice) > 0) {
            // Counts the replies before tapping, so the wait ends after exactly one more.
            int spins = received("SPIN_LUCKY_WHEEL");
            tap(render(() -> imageButton(wheel, "luckywheel_spin_button")));
            until(() -> received("SPIN_LUCKY_WHEEL") == spins + 1);
            // The wheel stops and tells the prize: the server's text.
            until(() -> label("You won") != null || label("No luck") != null, 20);
            until(() -> App.getCPlayer().getChipBalance() == alice.chipBalance && App.getCPlayer().getStarBalance() == alice.starBalance);
            until(() -> wheel.getNumberOfSpin() == server.getState().getLuckyWheelTurns(alice));
            // The prize text must clear before the next tap or the final check.
            until(() -> label("You won") == null && label("No luck") == null, 20);
        }
        // No turn left: the game sends nothing and says so in its count.
        int spins = received("SPIN_LUCKY_WHEEL");
        tap(render(() -> imageButton(wheel, "luckywheel_spin_button")));
        // There is no reply to poll for, so a fixed wait precedes checking that the count is
        // unchanged.
        Thread.sleep(1000);
        assertEquals(spins, received("SPIN_LUCKY_WHEEL"));
        assertNotNull(render(() -> label(StringUtil.replaceAll(App.getString("LUCKY_WHEEL.REMAIN"), "$value$", "0"))));
    }

    @Test
    void theRewardJarPanelShowsEachGamesPotForTheChosenStakeAndItsRowsOpenTheGames() throws Exception {
        // Never opened before: the panel starts on the smallest stake.
        render(() -> {
            // Removing and flushing the saved stake makes the panel open on its default, checked
            // as "100" below.
            com.badlogic.gdx.Gdx.app.getPreferences("reward_jar").remove("betAmount");
            com.badlogic.gdx.Gdx.app.getPreferences("reward_jar").flush();
            return null;
        });
        // Logs in again so the panel is built after the preference was cleared.
        inTheLobby();
        until(() -> FloatAccordion.getInstance(RewardJarContainer.class) != null);
        // Opens the panel by tapping the last child of the accordion instance.
        tap(render(() -> FloatAccordion.getInstance(RewardJarContainer.class).getChildren().peek()));
        // A scale of 1 on the pot row's grandparent means the panel has finished opening.
        until(() -> textButton("10K") != null && find(Actor.class, a -> "MINI_POKER_POT_VALUE".equals(a.getName())).getParent().getParent().getScaleX() == 1);
        assertTrue(render(() -> textButton("100").isChecked()));
        // The default stake is checked first, then 10K after tapping it. Each game's label, named
        // code + "_POT_VALUE", must equal the server's pot for currency 1.
        for (int stake : new int[] {100, 10000}) {
            if (stake == 10000)
                tap(render(() -> textButton("10K")));
            for (String code : new String[] {"MINI_POKER", "HOLY_SWORD", "EXPLORING_EGYPT", "ALADDIN"}) {
                long pot = server.getState().getPot((byte) 1, code, stake);
                until(() -> ((AnimatedNumberLabel) App.instance.stage.getRoot().findActor(code + "_POT_VALUE")).getValue() == pot);
            }
        }
        // Tapping the Holy Sword row, the pot label's parent, must open that game's slot panel.
        tap(render(() -> App.instance.stage.getRoot().findActor("HOLY_SWORD_POT_VALUE").getParent()));
        until(() -> SlotTest.panel() != null && SlotTest.panel().getUpperCaseCode().equals("HOLY_SWORD"));
    }
}

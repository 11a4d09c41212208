/*
 * Drives the high-low dice mini-game through the running client and checks what it shows against
 * the server's own round and account state. Before each test the player logs in and lands in the
 * lobby. Helpers open the game from the mini-game launcher, find the bet dialog through
 * NakedDialog's per-class instance map, and wait for a round that is still betting with enough
 * time left. They place bets by tapping a side's bet button, then a keypad preset, then OK. Every
 * step that reads or taps actors runs on the render thread through render, and every wait polls
 * through until.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.widget.VisImage;
import com.tellelor.game.place.FloatAccordion;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.place.MiniGameContainer;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.server.Account;
import com.tellelor.server.HighLowRound;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

class HighLowTest {

    /**
     * logIn starts from toGate, which drops the connection and reopens the login screen. Each test
     * therefore begins in the lobby, whatever windows the previous test left open.
     */
    @BeforeEach
    void inTheLobby() throws Exception {
        logIn("alice", "alice123");
    }

    /**
     * Saves the whole back buffer as a PNG named after the argument.
     */
    static void shot(String name) throws Exception {
        // Reading the frame buffer needs the GL context, so the capture runs on the render thread.
        render(() -> {
            Pixmap p = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
            // The last argument flips the image vertically, because GL frame buffers have their
            // origin at the bottom left.
            PixmapIO.writePNG(Gdx.files.absolute("/tmp/" + name + ".png"), p, -1, true);
            return null;
        });
    }

    /** Opens the launcher and taps one of its buttons (named by its icon). */
    static void launch(String icon) throws Exception {
        // The launcher container has to exist first; its last child (peek) is the toggle that
        // opens it.
        until(() -> FloatAccordion.getInstance(MiniGameContainer.class) != null);
        render(() -> {
            Group container = FloatAccordion.getInstance(MiniGameContainer.class);
            click(container.getChildren().peek());
            return null;
        });
        // The icon button is tapped only once its parent is back at scale 1. The tap point is then
        // computed on the button's final layout rather than a scaled one.
        until(() -> {
            Actor button = App.instance.stage.getRoot().findActor(icon);
            return button != null && button.getParent().getScaleX() == 1;
        });
        render(() -> {
            click(App.instance.stage.getRoot().findActor(icon));
            return null;
        });
    }

    static HighLowBetDialog dialog() {
        // An entry whose dialog is off the stage counts as no dialog. This lets callers wait for
        // null to mean the dialog is closed.
        HighLowBetDialog d = (HighLowBetDialog) NakedDialog.instanceByClass.get(HighLowBetDialog.class);
        return d != null && d.getStage() != null ? d : null;
    }

    /** Waits for a round of the currency with time left to bet, and returns it. */
    static HighLowRound bettingRound(byte currency, int seconds) throws Exception {
        // Polls the server's state, not the client. The round must be in PHASE_BET with more than
        // seconds left before phaseEnd, so the caller's bet cannot land after betting closes. With
        // seconds = 9, phaseEnd must be over 9000 ms away.
        until(() -> {
            HighLowRound r = server.getState().getHighLowRound(currency);
            return r.phase == HighLowRound.PHASE_BET && r.phaseEnd - System.currentTimeMillis() > seconds * 1000;
        }, 40);
        // Takes the round the condition has just seen as current.
        HighLowRound round = server.getState().getHighLowRound(currency);
        // An open dialog has been told of the round (START).
        until(() -> dialog() == null || label("#" + round.code) != null);
        return round;
    }

    /** Taps a side's bet button, a preset key of the keypad, then the bet key. */
    static void bet(byte side, String preset) throws Exception {
        // Tapping the side's bet button opens the keypad. The preset key appears later, so it is
        // waited for before being tapped.
        render(() -> {
            click(dialog().getRecord(side).betButton);
            return null;
        });
        until(() -> find(com.badlogic.gdx.scenes.scene2d.ui.TextButton.class, b -> b.getText().toString().equals(preset)) != null);
        // The preset and OK are tapped in one render call, so they take effect in that order
        // within a single frame.
        render(() -> {
            click(find(com.badlogic.gdx.scenes.scene2d.ui.TextButton.class, b -> b.getText().toString().equals(preset)));
            click(button("BET_INPUT.OK"));
            return null;
        });
    }

    /** The numbers the dice of the dialog show (the targets of their turn). */
    static byte[] diceShown() throws Exception {
        // Reads the first visible DiceActor. For each of its three models, it reflects on the
        // targetNumber of the animation object kept in userData. That is the face the die turns
        // to, so the check does not depend on how far the roll has run.
        return render(() -> {
            com.tellelor.game.ui.DiceActor dice = find(com.tellelor.game.ui.DiceActor.class, d -> d.isVisible());
            byte[] shown = new byte[3];
            for (int i = 0; i < 3; i++) {
                Object animation = dice.models.get(i).userData;
                java.lang.reflect.Field f = animation.getClass().getField("targetNumber");
                f.setAccessible(true);
                shown[i] = f.getByte(animation);
            }
            return shown;
        });
    }

    @Test
    void aChipBetIsPaidByTheDiceOfTheRoundItShows() throws Exception {
        launch("ic_highlow");
        until(() -> dialog() != null);
        // The dialog shows the code of the server's current round for its currency once its first
        // data load has arrived.
        until(() -> label("#" + server.getState().getHighLowRound((byte) dialog().getCurrency()).code) != null);
        // The dialog opens on stars; its currency button switches it to chips.
        if (render(() -> dialog().getCurrency()) != App.CURRENCY_CHIP) {
            // The switch asks with the code the dialog opened with; the client drops a repeat within 200 ms.
            Thread.sleep(250);
            // The count is taken before the switch, so the wait below sees the GET_DATA request
            // that the switch itself sends.
            int loads = received("HL_BET.GET_DATA");
            render(() -> {
                // The currency toggle is the text-less checkbox that is a direct child of the
                // dialog.
                click(find(com.kotcrab.vis.ui.widget.VisCheckBox.class, b -> b.getParent() == dialog() && b.getText().length() == 0));
                return null;
            });
            until(() -> received("HL_BET.GET_DATA") > loads);
        }
        until(() -> dialog().getCurrency() == App.CURRENCY_CHIP);
        // Currency 0 is chips, matching App.CURRENCY_CHIP above.
        HighLowRound round = bettingRound((byte) 0, 9);
        until(() -> label("#" + round.code) != null);

        Account alice = server.getState().findAccount("alice");
        // These snapshots mark where the test starts. prizes sums only the EVENT transactions
        // added after this index.
        long before = alice.chipBalance;
        int transactions = alice.transactions.size();
        // The 5K preset stakes 5000 chips. The server debits them at once, and the dialog shows
        // them formatted as 5,000.
        bet(HighLowRound.HIGH, "5K");
        until(() -> round.sideOf(alice.id) == HighLowRound.HIGH);
        until(() -> "5,000".equals(dialog().getRecord(HighLowRound.HIGH).myBetAmountLabel.getText().toString()));
        assertEquals(before - 5000, alice.chipBalance);

        until(() -> round.phase == HighLowRound.PHASE_RESULT, 40);
        assertArrayEquals(round.dice, diceShown());
        // Worked case: if mine is {5000, 0} and HIGH wins, payout = 5000 × 1980 / 1000 = 9900,
        // using integer division; a losing side pays 0.
        long[] mine = round.mine(alice.id, HighLowRound.HIGH);
        long payout = round.winner() == HighLowRound.HIGH ? (mine[0] - mine[1]) * 1980 / 1000 : 0;
        // mine[1] is credited back whichever side wins. With before = 100000, mine = {5000, 0},
        // HIGH winning and no prizes, the expected balance is 104900.
        until(() -> alice.chipBalance == before - 5000 + mine[1] + payout + prizes(alice, transactions));
        // The client's displayed balance must then catch up with the server's figure.
        until(() -> App.getCPlayer().getChipBalance() == alice.chipBalance);
        // The round joins the history row under the dice, with the winning side's mark.
        until(() -> dialog().findActor(round.code) != null);
        // The own profile's game records name the game.
        render(() -> {
            // This URI opens the player's own profile dialog.
            App.openCustomizedURI("vh://profile");
            return null;
        });
        // Passes once a label inside the profile dialog reads exactly the localized game name.
        until(() -> find(com.badlogic.gdx.scenes.scene2d.ui.Label.class, l -> l.isDescendantOf(com.tellelor.game.place.CPlayerProfileTabbedDialog.instance)
                && App.getString("ZONENAME.high_low").contentEquals(l.getText())) != null);
    }

    /** The dialog's image button that shows that icon. */
    static Actor icon(String name) {
        // Matching is by reference. It finds a button only when its style holds the very Drawable
        // that getDrawable returns.
        com.badlogic.gdx.scenes.scene2d.utils.Drawable drawable = App.getDrawable(name);
        return find(com.kotcrab.vis.ui.widget.VisImageButton.class, b -> b.isDescendantOf(dialog()) && b.getStyle().imageUp == drawable);
    }

    /** Types a line into the open chat box, sends it, and waits until the box shows it back. */
    static void chat(String text) throws Exception {
        // The open chat box is the ChatBox that has a text field.
        until(() -> find(com.tellelor.game.ui.ChatBox.class, c -> c.textField != null) != null);
        com.tellelor.game.ui.ChatBox box = render(() -> find(com.tellelor.game.ui.ChatBox.class, c -> c.textField != null));
        render(() -> {
            type(box.textField, text);
            click(box.sendButton);
            return null;
        });
        // A line counts as shown when it ends with the sent text.
        until(() -> {
            for (Actor line : box.contentTable.getChildren())
                if (((com.badlogic.gdx.scenes.scene2d.ui.Label) line).getText().toString().endsWith(text))
                    return true;
            return false;
        });
    }

    /** Closes the top window and waits until it is gone. */
    static void closeWindow() throws Exception {
        // closeLastWindow closes only the top window. The wait below then requires that no Window
        // is left on the stage.
        render(() -> App.instance.ui.closeLastWindow());
        until(() -> find(com.badlogic.gdx.scenes.scene2d.ui.Window.class, w -> true) == null);
    }

    /** Opens a window from the dialog, waits for the text in it, and closes it. */
    static void opens(String icon, String text) throws Exception {
        render(() -> {
            click(icon(icon));
            return null;
        });
        until(() -> label(text) != null);
        closeWindow();
    }

    @Test
    void theRoundsPlayedShowInTheHistoryRanksStatsDetailAndHelp() throws Exception {
        Account alice = server.getState().findAccount("alice");
        // The launcher's badge counts down the betting time of the round.
        HighLowRound betting = bettingRound((byte) 1, 5);
        until(() -> FloatAccordion.getInstance(MiniGameContainer.class) != null);
        // The launcher toggle is the container's last child, as in launch.
        Actor launcher = render(() -> FloatAccordion.getInstance(MiniGameContainer.class).getChildren().peek());
        render(() -> {
            click(launcher);
            return null;
        });
        // The countdown actor is named after its request code.
        until(() -> App.instance.stage.getRoot().findActor("HL_BET.GET_REMAIN_DURATION") != null);
        // The badge shows whole seconds, so it may differ from the server's phaseEnd − now by up
        // to 2500 ms. This covers rounding plus one poll's delay.
        until(() -> Math.abs(((com.tellelor.game.core.DigitalCountdown) App.instance.stage.getRoot()
                .findActor("HL_BET.GET_REMAIN_DURATION")).getRemainSeconds() * 1000
                - (betting.phaseEnd - System.currentTimeMillis())) < 2500);
        // A second tap closes the launcher again before the dialog is opened by URI.
        render(() -> {
            click(launcher);
            return null;
        });

        render(() -> {
            App.instance.openCustomizedURI("vh://showHighLowGame");
            return null;
        });
        until(() -> dialog() != null);
        // render returns the boxed int, so it is unboxed and then narrowed to byte.
        byte currency = (byte) (int) render(() -> dialog().getCurrency());
        HighLowRound played = null;
        // Each match overwrites the previous one, so played ends as the last round in the history
        // of this currency in which the player had a bet (sideOf ≥ 0).
        for (HighLowRound r : server.getState().getHighLowHistory())
            played = r.currency == currency && r.sideOf(alice.id) >= 0 ? r : played;
        // If there is no such round, the test plays one itself with a 1K LOW bet and waits for its
        // result.
        if (played == null) {
            played = bettingRound(currency, 9);
            bet(HighLowRound.LOW, "1K");
            // The round is copied to an effectively final local so the lambda can use it.
            HighLowRound round = played;
            until(() -> round.phase == HighLowRound.PHASE_RESULT, 40);
        }
        String code = played.code;
        opens("ic_history", code);
        render(() -> {
            click(icon("ic_trophy"));
            return null;
        });
        // The ranking title key ends in CHIP for currency 0 and STAR otherwise.
        until(() -> label(App.getString("HIGH_LOW_GAME.LIST_RANK." + (currency == 0 ? "CHIP" : "STAR"))) != null);
        closeWindow();
        render(() -> {
            click(find(com.kotcrab.vis.ui.widget.VisImageButton.class, b -> b.isDescendantOf(dialog())
                    && b.getStyle().imageUp == App.getDrawable("btn_stats")));
            return null;
        });
        until(() -> label(App.getString("HIGH_LOW_STATS")) != null);
        closeWindow();
        opens("ic_help", "Bet on HIGH");

        // The chat button opens the game's chat box, and closes it again.
        Actor chatButton = render(() -> find(com.kotcrab.vis.ui.widget.VisImage.class, i -> i.isDescendantOf(dialog())
                && i.getDrawable() == App.getDrawable("chat_button")));
        render(() -> {
            click(chatButton);
            return null;
        });
        chat("Who bets high?");
        render(() -> {
            click(chatButton);
            return null;
        });
        // A second tap on the chat button must remove every ChatBox from the stage.
        until(() -> find(com.tellelor.game.ui.ChatBox.class, c -> true) == null);

        // A round of the row under the dice opens its detail: the dice sum and who bet.
        until(() -> dialog().findActor(code) != null);
        // Each history entry under the dice is named after its round code, so findActor reaches
        // it.
        render(() -> {
            click(dialog().findActor(code));
            return null;
        });
        until(() -> label(": #" + code) != null && label(alice.fullName) != null);
        // The dice total is taken from the server's history record for the same code.
        assertNotNull(render(() -> label(String.valueOf(server.getState().getHighLowHistory().stream()
                .filter(r -> r.code.equals(code)).findFirst().get().total()))));
        // Each list's headings stand over the totals row: refund and bet beside each other in the middle.
        java.util.List<com.badlogic.gdx.scenes.scene2d.ui.Label> headings = new java.util.ArrayList<>();
        // The predicate always ends in !headings.add(l), which is false because ArrayList.add
        // returns true. find therefore never stops early, and it collects every visible label with
        // one of the four texts. The list is cleared on each poll, and two lists of four headings
        // give 8.
        until(() -> {
            headings.clear();
            find(com.badlogic.gdx.scenes.scene2d.ui.Label.class, l -> l.getStage() != null && l.ascendantsVisible()
                    && java.util.List.of("TG", "T\u00ean", "Bet", "Refund").contains(l.getText().toString()) && !headings.add(l));
            return headings.size() == 8;
        });
        // Sorted by stage x from left to right, the headings mirror around the middle. Refund and
        // Bet sit side by side at the centre of the two lists.
        assertEquals("[TG, T\u00ean, Refund, Bet, Bet, Refund, T\u00ean, TG]", render(() -> {
            headings.sort((a, b) -> Float.compare(a.localToStageCoordinates(new com.badlogic.gdx.math.Vector2()).x,
                    b.localToStageCoordinates(new com.badlogic.gdx.math.Vector2()).x));
            return headings.stream().map(l -> l.getText().toString()).collect(java.util.stream.Collectors.toList()).toString();
        }));
    }

    @Test
    void theDialogIsDraggedByItsBackgroundWithThePrimaryButtonOnly() throws Exception {
        launch("ic_highlow");
        // Waiting until the dialog has no actions keeps an opening action from moving it during
        // the measurement.
        until(() -> dialog() != null && !dialog().hasActions());
        float[] moved = render(() -> {
            Stage stage = App.instance.stage;
            // The dialog's background is the VisImage of width 900 inside it.
            Actor background = find(VisImage.class, i -> i.isDescendantOf(dialog()) && i.getWidth() == 900);
            Vector2 p = null;
            // Scans a grid from (10, 10) in steps of 20 for the first point where stage.hit
            // returns the background itself, not a child over it. That point is converted to
            // screen coordinates for the touch calls.
            for (int y = 10; p == null && y < background.getHeight(); y += 20)
                for (int x = 10; p == null && x < background.getWidth(); x += 20) {
                    Vector2 s = background.localToStageCoordinates(new Vector2(x, y));
                    if (stage.hit(s.x, s.y, true) == background)
                        p = stage.stageToScreenCoordinates(s);
                }
            float start = dialog().getX();
            // Button 1 is the secondary button. Its 50-pixel drag should leave x unchanged, while
            // the same drag with button 0 must move the dialog right.
            stage.touchDown((int) p.x, (int) p.y, 0, 1);
            stage.touchDragged((int) p.x + 50, (int) p.y, 0);
            stage.touchUp((int) p.x + 50, (int) p.y, 0, 1);
            float afterSecondary = dialog().getX();
            stage.touchDown((int) p.x, (int) p.y, 0, 0);
            stage.touchDragged((int) p.x + 50, (int) p.y, 0);
            stage.touchUp((int) p.x + 50, (int) p.y, 0, 0);
            return new float[] { afterSecondary - start, dialog().getX() - afterSecondary };
        });
        assertEquals(0, moved[0]);
        assertTrue(moved[1] > 0);
    }

    @Test
    void aBetIsRefusedOnTheOtherSideBelowTheMinimumAndOverTheBalanceTheServerHolds() throws Exception {
        launch("ic_highlow");
        until(() -> dialog() != null);
        until(() -> label("#" + server.getState().getHighLowRound((byte) dialog().getCurrency()).code) != null);
        byte currency = (byte) (int) render(() -> dialog().getCurrency());
        // Seventeen seconds of betting time cover all the steps below, which must finish within
        // one round.
        HighLowRound round = bettingRound(currency, 17);
        Account alice = server.getState().findAccount("alice");

        // The keypad's digits: 5 is under the minimum of this currency, and the client says so.
        render(() -> {
            // CHANGE_MODE switches the keypad to single digits, so 5 on its own can be entered and
            // sent.
            click(dialog().getRecord(HighLowRound.LOW).betButton);
            click(button("BET_INPUT.CHANGE_MODE"));
            click(find(com.badlogic.gdx.scenes.scene2d.ui.TextButton.class, b -> b.isVisible() && b.getText().toString().equals("5")));
            click(button("BET_INPUT.OK"));
            return null;
        });
        // Only the first eight characters of the warning are matched, so whatever follows them in
        // the message does not matter.
        until(() -> label("5") != null && label(App.getString("BET_INPUT.MUST_EXCEED_MINIMUM").substring(0, 8)) != null);

        // The server holds less than the game thinks: the stand-in refuses the bet with its message.
        long balance = currency == 0 ? alice.chipBalance : alice.starBalance;
        synchronized (server.getState()) {
            if (currency == 0) alice.chipBalance = 400; else alice.starBalance = 400;
        }
        try {
            // The minimum warning has to be gone first, so the next label wait cannot see a
            // leftover message.
            until(() -> label(App.getString("BET_INPUT.MUST_EXCEED_MINIMUM").substring(0, 8)) == null);
            bet(HighLowRound.LOW, "1K");
            until(() -> label("Not enough") != null);
            // sideOf returns −1 when the player has no bet in the round.
            assertEquals(-1, round.sideOf(alice.id));
        } finally {
            // The balance is restored in finally, so later tests see the original figure even if
            // an assertion fails.
            synchronized (server.getState()) {
                if (currency == 0) alice.chipBalance = balance; else alice.starBalance = balance;
            }
        }
        // Closes the server's refusal alert before the next bet.
        closeWindow();

        // After a bet on LOW, HIGH is refused by the game itself.
        bet(HighLowRound.LOW, "1K");
        until(() -> round.sideOf(alice.id) == HighLowRound.LOW);
        // The success notice is waited out in both directions, so the HIGH attempt starts with no
        // notice on screen.
        until(() -> label(App.getString("HIGH_LOW_GAME.BET_SUCCESS")) != null);
        until(() -> label(App.getString("HIGH_LOW_GAME.BET_SUCCESS")) == null);
        render(() -> {
            click(dialog().getRecord(HighLowRound.HIGH).betButton);
            return null;
        });
        until(() -> label(App.getString("BET_INPUT.MULTI_SLOT_BET_DENIED")) != null);
        // The refused HIGH attempt must leave exactly one bet from this player in the round.
        assertEquals(1, round.bets.stream().filter(b -> b.playerId == alice.id).count());
    }

}

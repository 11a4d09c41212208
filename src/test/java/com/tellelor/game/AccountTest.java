package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.place.AccountHistoryPanel;
import com.tellelor.game.place.ActivateG2FADialog;
import com.tellelor.game.place.BuyAvatarDialog;
import com.tellelor.game.place.CPlayerProfilePanel;
import com.tellelor.game.place.CPlayerProfileTabbedDialog;
import com.tellelor.game.place.CPlayerSafeBoxPanel;
import com.tellelor.game.place.CPlayerSecurityPanel;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.UpdateProfileDialog;
import com.tellelor.game.ui.DatePicker;
import com.tellelor.game.ui.RemoteDataPanel;
import com.tellelor.server.Account;
import com.tellelor.server.ServerState;
import com.tellelor.server.Social;
import com.tellelor.util.StringUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.concurrent.Callable;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Own account: profile, password, avatar, logout, security, safe box and history. */
class AccountTest {

    /**
     * Resets the flag one test sets and closes every window, so open in the next test finds no
     * profile dialog.
     */
    @AfterEach
    void closeWindows() throws Exception {
        render(() -> {
            App.instance.hideSensitiveFunction = false;
            App.instance.ui.closeAllWindow();
            return null;
        });
    }

    /** The seeded account dana (verified phone) or evan (unverified, no phone) in a known state. */
    private static Account fresh(String nick) throws Exception {
        // start runs first; the account is then looked up by nickname in the server's state.
        start();
        Account a = server.getState().findAccount(nick);
        // Fields are reset while holding the state's monitor, so code synchronizing on the state
        // sees them change together.
        synchronized (server.getState()) {
            boolean dana = nick.equals("dana");
            a.password = nick + "1234";
            // dana starts female; the profile test expects ic_female first and ic_male after its
            // update.
            a.male = !dana;
            a.birthday = "";
            a.statusMessage = "";
            a.avatar = "/com/tellelor/game/images/avatar/builtin3.png";
            a.phone = dana ? "0911222333" : "";
            a.phoneVerified = a.verified = dana;
            a.email = nick + "@example.com";
            // Clearing these lets later waits detect a fresh non-null secret or OTP.
            a.g2faSecret = a.pendingG2faSecret = a.otp = null;
            // Tests depend on 80000 stars available and none locked, shown as "80,000" and "0".
            a.starBalance = 80000;
            a.lockedStars = 0;
            a.transactions.clear();
        }
        return a;
    }

    private static void open(String uri) throws Exception {
        // A profile dialog still fading out would only switch its tab.
        until(() -> CPlayerProfileTabbedDialog.instance == null || CPlayerProfileTabbedDialog.instance.getStage() != null);
        // The URI is opened inside render, like the other UI calls here.
        render(() -> {
            App.openCustomizedURI(uri);
            return null;
        });
    }

    private static <T extends Actor> T shownPanel(Class<T> type) {
        // Hidden actors have no stage, so only one currently shown matches.
        return find(type, p -> p.getStage() != null);
    }

    /** The actor after this one in its parent (the action button of a row). */
    private static Actor next(Actor actor) {
        Group parent = actor.getParent();
        // Identity lookup (true) finds this exact actor; the row's action button is assumed to
        // follow it directly.
        return parent.getChildren().get(parent.getChildren().indexOf(actor, true) + 1);
    }

    /** Clicks the actor once it is there and a click on it reaches it (no progress blocker or alert over it). */
    private static void tap(Callable<Actor> target) throws Exception {
        // Polls until the actor exists and the stage hit test at its centre lands on it or a
        // child. An overlay such as a progress blocker or an alert fails that check, and the click
        // is sent exactly once.
        until(() -> {
            Actor a = target.call();
            if (a == null)
                return false;
            Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
            Actor hit = App.getStage().hit(p.x, p.y, true);
            if (hit == null || !hit.isDescendantOf(a))
                return false;
            click(a);
            return true;
        });
    }

    private static void clickButton(String key) throws Exception {
        tap(() -> button(key));
    }

    private static void typeInto(String key, String text) throws Exception {
        // Tapping first focuses the field before typing; requireNonNull puts the key in the
        // message if it vanished.
        tap(() -> field(key));
        render(() -> {
            type(Objects.requireNonNull(field(key), key), text);
            return null;
        });
    }

    /** Asks for an OTP as the button does and closes the alert that says it was sent. */
    private static void requestOtp(Account a) throws Exception {
        // Runs the OTP callback directly, then waits until both the server holds an OTP and the
        // "sent" alert shows before dismissing it.
        render(() -> {
            new GetOtpCallback().call();
            return null;
        });
        until(() -> a.otp != null && label(App.getString("OTP_HAS_BEEN_SENT")) != null);
        render(() -> dismiss(App.getString("OTP_HAS_BEEN_SENT")));
    }

    /** The action button beside the authenticator's caption on the security tab. */
    private static TextButton g2faButton() {
        // Finds the caption label inside the shown security panel and takes the widget right after
        // it; null until both are present.
        CPlayerSecurityPanel panel = shownPanel(CPlayerSecurityPanel.class);
        String caption = App.getString("CPLAYER_SECURITY.G2FA");
        Actor label = panel == null ? null : find(com.badlogic.gdx.scenes.scene2d.ui.Label.class,
                l -> l.isDescendantOf(panel) && caption.contentEquals(l.getText()));
        return label == null ? null : (TextButton) next(label);
    }

    /** Waits for the alert with that message (a refusal or a confirmation) and closes it. */
    private static void alerted(String message) throws Exception {
        // Polls for the alert label, dismisses it, then sleeps past the 200 ms repeat window.
        until(() -> label(message) != null);
        render(() -> dismiss(message));
        // The client drops a request sent again within 200 ms of the same one.
        Thread.sleep(250);
    }

    @Test
    void theLobbyAvatarOpensTheProfileAndUpdateChangesGenderBirthdayAndStatusWithThePassword() throws Exception {
        Account dana = fresh("dana");
        // One poker result with 1 and one with -1; the profile row is then expected to read 1, 1,
        // 0 after the zone and currency cells.
        Social.gameEnded(server, dana, "poker", (byte) 0, 1, 500);
        Social.gameEnded(server, dana, "poker", (byte) 0, -1, 200);
        logIn("dana", "dana1234");
        // Taps the parent of the image named "cplayerAvatar", so the hit test must reach that
        // parent.
        tap(() -> find(VisImage.class, i -> "cplayerAvatar".equals(i.getName())).getParent());
        // The poker zone label shows only once the profile statistics have arrived.
        until(() -> shownPanel(CPlayerProfilePanel.class) != null && inPanel(App.getString("ZONENAME.poker")) != null);
        CPlayerProfilePanel panel = render(() -> shownPanel(CPlayerProfilePanel.class));
        assertEquals("[Poker, Chip, 1, 1, 0]".replace("Poker", App.getString("ZONENAME.poker")).replace("Chip",
                App.getString("CPLAYER_PROFILE.CHIP")), render(() -> {
            // Reads five consecutive children from the zone-name cell onward; the cast assumes all
            // five are Labels.
            Group row = inPanel(App.getString("ZONENAME.poker")).getParent();
            java.util.List<String> cells = new java.util.ArrayList<>();
            for (int i = row.getChildren().indexOf(inPanel(App.getString("ZONENAME.poker")), true); cells.size() < 5; i++)
                cells.add(((com.badlogic.gdx.scenes.scene2d.ui.Label) row.getChildren().get(i)).getText().toString());
            return cells.toString();
        }));
        // Compares the drawable by identity with App.getDrawable, so the image must use that same
        // instance.
        assertTrue(render(() -> genderIcon(panel, "ic_female")));
        // formatLongMoney turns 80000 into "80,000".
        assertNotNull(render(() -> label(StringUtil.formatLongMoney(dana.starBalance))));
        assertNotNull(render(() -> label(App.getString("NOT_AVAILABLE"))));

        // UPDATE asks for PLAYER_PROFILE as the panel just did; the client drops a repeat within 200 ms.
        Thread.sleep(250);
        clickButton("UPDATE");
        until(() -> field("PASSWORD") != null);
        render(() -> {
            // Index 0 must be the male option, since the later wait expects dana.male to become
            // true.
            find(SelectBox.class, b -> b.getStage() != null).setSelectedIndex(0);
            // Parsed with the default locale and time zone; the server is later expected to store
            // "14/02/1999".
            find(DatePicker.class, p -> p.getStage() != null).setDate(new SimpleDateFormat("dd/MM/yyyy").parse("14/02/1999"));
            type(field("STATUS_MESSAGE"), "Hello table");
            type(field("PASSWORD"), "not-my-password");
            return null;
        });
        clickButton("UPDATE");
        alerted("Wrong password.");
        // A wrong password refuses the whole update, so gender stays unchanged.
        assertFalse(dana.male);

        // Only the password is retyped; the other inputs keep what was entered before.
        typeInto("PASSWORD", "dana1234");
        clickButton("UPDATE");
        until(() -> dana.male && "14/02/1999".equals(dana.birthday) && "Hello table".equals(dana.statusMessage));
        // The shown panel must refresh to the new status, birthday and the male icon.
        until(() -> label("Hello table") != null && label("14/02/1999") != null && genderIcon(shownPanel(CPlayerProfilePanel.class), "ic_male"));
    }

    /** A label with exactly that text on the profile tab. */
    private static com.badlogic.gdx.scenes.scene2d.ui.Label inPanel(String text) {
        CPlayerProfilePanel panel = shownPanel(CPlayerProfilePanel.class);
        return panel == null ? null : find(com.badlogic.gdx.scenes.scene2d.ui.Label.class,
                l -> l.isDescendantOf(panel) && text.contentEquals(l.getText()));
    }

    private static boolean genderIcon(Group panel, String name) {
        return find(VisImage.class, i -> i.isDescendantOf(panel) && i.getDrawable() == App.getDrawable(name)) != null;
    }

    @Test
    void changePasswordLetsOnlyTheNewPasswordLogIn() throws Exception {
        Account dana = fresh("dana");
        logIn("dana", "dana1234");
        open("vh://changePassword");
        until(() -> field("CHANGE_PASSWORD.OLD_PASSWORD") != null);
        render(() -> {
            type(field("CHANGE_PASSWORD.OLD_PASSWORD"), "wrong-old");
            type(field("CHANGE_PASSWORD.NEW_PASSWORD"), "dana-new-pass");
            type(field("CONFIRM_PASSWORD"), "dana-new-pass");
            return null;
        });
        clickButton("UPDATE");
        alerted("Wrong password.");
        typeInto("CHANGE_PASSWORD.OLD_PASSWORD", "dana1234");
        clickButton("UPDATE");
        // Waits first for the server's stored password, then for the confirmation label.
        until(() -> "dana-new-pass".equals(dana.password));
        until(() -> label(App.getString("CHANGE_PASSWORD.COMPLETE")) != null);

        // Back on the login screen, the old password must now be refused.
        toGate();
        render(() -> {
            type(field("LOGIN_NAME"), "dana");
            type(field("PASSWORD"), "dana1234");
            return null;
        });
        clickButton("SIGN_IN");
        until(() -> label("Wrong nickname or password") != null);
        logIn("dana", "dana-new-pass");
        // Logging in with the new password gives a client player whose id matches the account.
        assertEquals(dana.id, render(() -> App.getCPlayer().getId()));
    }

    @Test
    void theAvatarGridPagesAndTheChosenAvatarIsShownInTheLobbyAndAtTheNextLogin() throws Exception {
        Account dana = fresh("dana");
        logIn("dana", "dana1234");
        open("vh://buyAvatar");
        // The first load fills at least 18 cells. Scrolling then loads more until the grid holds
        // AVATAR_COUNT, and a final scroll to the bottom makes the last cell reachable by tap.
        until(() -> avatarGrid() != null && avatarGrid().getChildren().size >= 18);
        scrollDown(() -> (ScrollPane) avatarGrid().getParent(), () -> avatarGrid().getChildren().size >= ServerState.AVATAR_COUNT);
        scrollDown(() -> (ScrollPane) avatarGrid().getParent());
        // peek is the grid's last child; the test expects it to be the avatar numbered
        // AVATAR_COUNT.
        tap(() -> avatarGrid().getChildren().peek());
        String path = "/com/tellelor/game/images/avatar/builtin" + ServerState.AVATAR_COUNT + ".png";
        until(() -> path.equals(dana.avatar));
        // Waits until both the client's player shows the new avatar and the dialog has closed.
        until(() -> App.getCPlayer().getAvatar().endsWith(path) && find(BuyAvatarDialog.class, d -> d.getStage() != null) == null);

        // A second login checks that the choice was stored by the server.
        logIn("dana", "dana1234");
        assertEquals(path, render(() -> App.getCPlayer().getAvatar()));
    }

    /** Turns the mouse wheel over the pane until it is at the bottom, as a player scrolls. */
    private static void scrollDown(Callable<ScrollPane> pane) throws Exception {
        // At the bottom, scrollPercentY is exactly 1.
        scrollDown(pane, () -> pane.call().getScrollPercentY() == 1);
    }

    /** Turns the mouse wheel down over the pane until the condition holds. */
    private static void scrollDown(Callable<ScrollPane> pane, Callable<Boolean> done) throws Exception {
        until(() -> {
            // The pane is fetched anew on each poll, since the dialog may rebuild it.
            ScrollPane p = pane.call();
            // Converts the pane centre to screen coordinates and moves the mouse there. It gives
            // the pane scroll focus, then scrolls 10 notches down, the same way each poll.
            Vector2 v = p.localToStageCoordinates(new Vector2(p.getWidth() / 2, p.getHeight() / 2));
            App.getStage().stageToScreenCoordinates(v);
            App.getStage().mouseMoved((int) v.x, (int) v.y);
            App.getStage().setScrollFocus(p);
            App.getStage().scrolled(0, 10);
            return done.call();
        });
    }

    private static Table avatarGrid() {
        BuyAvatarDialog dialog = find(BuyAvatarDialog.class, d -> d.getStage() != null);
        // Takes the dialog's first ScrollPane and casts its content to Table; null while the
        // dialog is absent.
        ScrollPane pane = dialog == null ? null : find(ScrollPane.class, p -> p.isDescendantOf(dialog));
        return pane == null ? null : (Table) pane.getActor();
    }

    @Test
    void logoutReturnsToTheLoginScreenAndForgetsTheSavedLogin() throws Exception {
        fresh("dana");
        logIn("dana", "dana1234");
        render(() -> {
            // Stores a remembered login so the test can check that logout removes it.
            Gdx.app.getPreferences("login").putBoolean("rememberMe", true).putString("nickName", "x").flush();
            return null;
        });
        open("vh://profile");
        until(() -> button("LOGOUT") != null);
        clickButton("LOGOUT");
        until(() -> button("CONFIRM") != null);
        clickButton("CONFIRM");
        until(() -> shown(Gate.class), 20);
        assertFalse(render(() -> Gdx.app.getPreferences("login").getBoolean("rememberMe")));
        assertFalse(render(() -> Gdx.app.getPreferences("login").contains("nickName")));
    }

    @Test
    void eachProfileLinkOpensItsTabAndAHiddenTabLeavesTheOpenOne() throws Exception {
        fresh("dana");
        logIn("dana", "dana1234");
        // Each pair holds a URI path and the name of the tab button that must then be checked;
        // panels lists the matching panel type at the same index.
        String[][] links = {{"profile.security", "SECURITY"}, {"profile.safeBox", "SAFE_BOX"},
                {"profile.history", "HISTORY"}, {"profile.profile", "PROFILE"}};
        Class<?>[] panels = {CPlayerSecurityPanel.class, CPlayerSafeBoxPanel.class, AccountHistoryPanel.class,
                CPlayerProfilePanel.class};
        for (int i = 0; i < links.length; i++) {
            open("vh://" + links[i][0]);
            Class<? extends Actor> panel = panels[i].asSubclass(Actor.class);
            String tab = links[i][1];
            until(() -> shownPanel(panel) != null && ((Button) App.getStage().getRoot().findActor(tab)).isChecked());
        }
        // The store opens over the tabs, on the dialog's panel stack.
        open("vh://profile.store");
        // GIFT_CODE appears only once the store has opened.
        until(() -> App.getStage().getRoot().findActor("GIFT_CODE") != null);

        render(() -> {
            App.instance.ui.closeAllWindow();
            // With sensitive functions hidden, the safe-box link must create no SAFE_BOX tab and
            // leave the security tab showing.
            App.instance.hideSensitiveFunction = true;
            return null;
        });
        open("vh://profile.security");
        until(() -> shownPanel(CPlayerSecurityPanel.class) != null);
        open("vh://profile.safeBox");
        assertNull(render(() -> App.getStage().getRoot().findActor("SAFE_BOX")));
        assertNotNull(render(() -> shownPanel(CPlayerSecurityPanel.class)));
    }

    @Test
    void verifyLeadsAnUnverifiedPlayerToTheSecurityTab() throws Exception {
        // evan is unverified, so the safe-box tab offers VERIFY.
        fresh("evan");
        logIn("evan", "evan1234");
        open("vh://profile.safeBox");
        until(() -> button("VERIFY") != null);
        clickButton("VERIFY");
        until(() -> shownPanel(CPlayerSecurityPanel.class) != null);
    }

    @Test
    void aPhoneIsSavedThenActivatedWithAnOtpThenChanged() throws Exception {
        Account evan = fresh("evan");
        logIn("evan", "evan1234");
        open("vh://profile.security");
        until(() -> field("CPLAYER_SECURITY.ADD_PHONE") != null);
        typeInto("CPLAYER_SECURITY.ADD_PHONE", "0901234567");
        clickButton("CPLAYER_SECURITY.UPDATE");
        until(() -> "0901234567".equals(evan.phone));
        until(() -> button("CPLAYER_SECURITY.PHONE_ACTIVATE") != null && button("CPLAYER_SECURITY.ACTIVATE") != null);
        // The client drops a second PLAYER_PROFILE sent within 200 ms of the panel's refresh.
        Thread.sleep(300);
        clickButton("CPLAYER_SECURITY.PHONE_ACTIVATE");
        until(() -> field("ACTIVATE_PHONE.PHONE") != null);
        // The activation dialog is filled with the saved phone.
        assertEquals("0901234567", render(() -> field("ACTIVATE_PHONE.PHONE").getText()));
        requestOtp(evan);
        typeInto("ACTIVATE_PHONE.OTP", "000000");
        clickButton("ACTIVATE_PHONE.UPDATE");
        // A wrong code leaves the phone unverified; the correct code is then read from the
        // server's account.
        alerted("Wrong OTP code.");
        assertFalse(evan.phoneVerified);
        typeInto("ACTIVATE_PHONE.OTP", evan.otp);
        clickButton("ACTIVATE_PHONE.UPDATE");
        // Both the server's flag and the client's verified state must turn on.
        until(() -> evan.phoneVerified && App.getCPlayer().isVerified());

        render(() -> {
            App.instance.ui.closeAllWindow();
            return null;
        });
        open("vh://profile.security");
        // Once verified, the phone field is read-only and the button beside it opens the
        // change-phone dialog.
        until(() -> field("CPLAYER_SECURITY.ADD_PHONE") != null && field("CPLAYER_SECURITY.ADD_PHONE").isReadOnly());
        tap(() -> next(field("CPLAYER_SECURITY.ADD_PHONE")));
        until(() -> field("CHANGE_PHONE.PHONE") != null);
        typeInto("CHANGE_PHONE.PHONE", "0907654321");
        requestOtp(evan);
        typeInto("CHANGE_PHONE.OTP", evan.otp);
        clickButton("CHANGE_PHONE.COMPLETE");
        // Changing the phone clears verification on both the server and the client.
        until(() -> "0907654321".equals(evan.phone) && !evan.phoneVerified && !App.getCPlayer().isVerified());
        until(() -> "0907654321".equals(field("CPLAYER_SECURITY.ADD_PHONE").getText()));
    }

    @Test
    void theAuthenticatorIsTurnedOnWithTheShownQrCodeAndACodeThenChanged() throws Exception {
        Account dana = fresh("dana");
        logIn("dana", "dana1234");
        open("vh://profile.security");
        until(() -> g2faButton() != null);
        tap(() -> g2faButton());
        // Opening the dialog makes the server create a pending secret, which must appear as a
        // label and inside the QR code.
        until(() -> find(ActivateG2FADialog.class, d -> d.getStage() != null) != null && dana.pendingG2faSecret != null);
        String secret = dana.pendingG2faSecret;
        until(() -> label(secret) != null);
        // Read until the dialog (it fades in) is drawn whole.
        until(() -> ("otpauth://totp/Tellelor:dana?secret=" + secret + "&issuer=Tellelor").equals(readQrOnScreen()));

        typeInto("ACTIVATE_G2FA.OTP", "abcdef");
        clickButton("ACTIVATE_G2FA.UPDATE");
        alerted("Wrong authentication code.");
        // ServerState.totp derives a code from the secret and the current time, for the server to
        // accept.
        typeInto("ACTIVATE_G2FA.OTP", ServerState.totp(secret, System.currentTimeMillis()));
        clickButton("ACTIVATE_G2FA.UPDATE");
        until(() -> secret.equals(dana.g2faSecret));
        // The button's caption, compared without case, switches to CHANGE once the authenticator
        // is on.
        until(() -> App.getString("CPLAYER_SECURITY.CHANGE").equalsIgnoreCase(g2faButton().getText().toString())
                && label(App.getString("ACTIVATE_G2FA.COMPLETE")) != null);

        render(() -> dismiss(App.getString("ACTIVATE_G2FA.COMPLETE")));
        until(() -> find(ActivateG2FADialog.class, d -> d.getStage() != null) == null);
        tap(() -> g2faButton());
        until(() -> field("CHANGE_G2FA.PASSWORD") != null);
        typeInto("CHANGE_G2FA.PASSWORD", "dana1234");
        typeInto("CHANGE_G2FA.OTP", ServerState.totp(secret, System.currentTimeMillis()));
        clickButton("CHANGE_G2FA.UPDATE");
        // Changing with the password and a valid code clears the secret and the client's verified
        // state.
        until(() -> dana.g2faSecret == null && !App.getCPlayer().isVerified());
    }

    /** Decodes the QR code drawn on the screen; null while none reads. */
    private static String readQrOnScreen() throws Exception {
        // Reads the back buffer, whose rows run bottom-up, so each row y is written to row h-1-y.
        // getPixel gives RGBA8888, and ">>> 8" drops alpha, so opaque red 0xFF0000FF becomes
        // 0xFF0000 for RGBLuminanceSource.
        int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
        Pixmap p = Pixmap.createFromFrameBuffer(0, 0, w, h);
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rgb[(h - 1 - y) * w + x] = p.getPixel(x, y) >>> 8;
        p.dispose();
        try {
            // No readable code throws ReaderException; returning null lets until keep polling.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, rgb)))).getText();
        } catch (ReaderException unreadable) {
            return null;
        }
    }

    @Test
    void theEmailIsChangedWithThePasswordAndAnOtp() throws Exception {
        Account dana = fresh("dana");
        logIn("dana", "dana1234");
        open("vh://profile.security");
        until(() -> field("CPLAYER_SECURITY.EMAIL") != null);
        assertEquals("dana@example.com", render(() -> field("CPLAYER_SECURITY.EMAIL").getText()));
        tap(() -> next(field("CPLAYER_SECURITY.EMAIL")));
        until(() -> field("CHANGE_EMAIL.EMAIL") != null);
        // The OTP is requested before the other fields are filled; its code is typed later into
        // its own field.
        requestOtp(dana);
        render(() -> {
            type(field("CHANGE_EMAIL.EMAIL"), "dana.pham@example.org");
            type(field("CHANGE_EMAIL.CONFIRM_EMAIL"), "dana.pham@example.org");
            type(field("CHANGE_EMAIL.PASSWORD"), "dana1234");
            return null;
        });
        typeInto("CHANGE_EMAIL.OTP", "000000");
        clickButton("CHANGE_EMAIL.UPDATE");
        alerted("Wrong OTP code.");
        typeInto("CHANGE_EMAIL.OTP", dana.otp);
        clickButton("CHANGE_EMAIL.UPDATE");
        until(() -> "dana.pham@example.org".equals(dana.email));
        until(() -> "dana.pham@example.org".equals(field("CPLAYER_SECURITY.EMAIL").getText()));
    }

    @Test
    void starsAreLockedInTheSafeBoxAndTakenOutWithAnOtp() throws Exception {
        Account dana = fresh("dana");
        logIn("dana", "dana1234");
        open("vh://profile.safeBox");
        String available = App.getString("CPLAYER_SAFE_BOX.STAR_BAL") + ": ";
        String locked = App.getString("CPLAYER_SAFE_BOX.LOCKED_STAR_BAL") + ": ";
        // Labels are the caption, ": " and the formatted amount, so 80000 shows as "80,000".
        until(() -> label(available + StringUtil.formatMoney(80000)) != null && label(locked + "0") != null);

        typeInto("CPLAYER_SAFE_BOX.AMOUNT", "90000");
        clickButton("CPLAYER_SAFE_BOX.UPDATE");
        // Locking more than the 80000 available is refused, and balances stay unchanged.
        alerted("Not enough available stars.");
        typeInto("CPLAYER_SAFE_BOX.AMOUNT", "30000");
        clickButton("CPLAYER_SAFE_BOX.UPDATE");
        // Locking 30000 moves it out of 80000, leaving 50000 available.
        until(() -> dana.lockedStars == 30000 && dana.starBalance == 50000);
        until(() -> label(available + StringUtil.formatMoney(50000)) != null && label(locked + StringUtil.formatMoney(30000)) != null
                && App.getCPlayer().getStarBalance() == 50000);

        // The completion alert is a template with "<%p>" replaced by "30,000".
        alerted(StringUtil.replaceAll(App.getString("CPLAYER_SAFE_BOX.COMPLETED"), "<%p>", StringUtil.formatMoney(30000)));
        // Checking the second action option switches the form from locking to unlocking.
        tap(() -> find(VisCheckBox.class, b -> b.getText().toString().equals(App.getString("CPLAYER_SAFE_BOX.ACTION.2"))));
        typeInto("CPLAYER_SAFE_BOX.AMOUNT", "10000");
        clickButton("CPLAYER_SAFE_BOX.CONTINUE");
        until(() -> button("UNLOCK_STAR_BAL.UPDATE") != null);
        requestOtp(dana);
        typeInto("UNLOCK_STAR_BAL.OTP", "000000");
        clickButton("UNLOCK_STAR_BAL.UPDATE");
        alerted("Wrong OTP code.");
        typeInto("UNLOCK_STAR_BAL.OTP", dana.otp);
        clickButton("UNLOCK_STAR_BAL.UPDATE");
        // Unlocking 10000 with the OTP gives 20000 locked and 60000 available.
        until(() -> dana.lockedStars == 20000 && dana.starBalance == 60000);
        until(() -> label(available + StringUtil.formatMoney(60000)) != null && label(locked + StringUtil.formatMoney(20000)) != null);
    }

    @Test
    void theHistoryListsTheTransactionsOfEachCurrencyByTypeInPages() throws Exception {
        Account dana = fresh("dana");
        // Twenty changes in currency 1 (even i adds 100*i, odd i takes 10*i) and one of 777 in
        // currency 0. The later safe-box lock adds a 21st entry in the first list.
        for (int i = 1; i <= 20; i++)
            server.getState().changeBalance(dana, (byte) 1, i % 2 == 0 ? 100 * i : -10 * i, "GAME", "1");
        server.getState().changeBalance(dana, (byte) 0, 777, "GIFT_CODE", "gift");
        logIn("dana", "dana1234");
        open("vh://profile.safeBox");
        until(() -> field("CPLAYER_SAFE_BOX.AMOUNT") != null);
        typeInto("CPLAYER_SAFE_BOX.AMOUNT", "5000");
        clickButton("CPLAYER_SAFE_BOX.UPDATE");
        until(() -> dana.lockedStars == 5000);
        alerted(StringUtil.replaceAll(App.getString("CPLAYER_SAFE_BOX.COMPLETED"), "<%p>", StringUtil.formatMoney(5000)));

        open("vh://profile.history");
        // The first page shows 15 rows; the lock appears as -5,000 with the safe-box type.
        until(() -> historyRows() == 15);
        assertNotNull(render(() -> label(App.getString("ACCOUNT_HISTORY.TRANS_TYPE.SAFE_BOX"))));
        assertNotNull(render(() -> label(StringUtil.formatMoney(-5000))));
        scrollDown(() -> shownPanel(RemoteDataPanel.class));
        // Scrolling loads the rest, for 20 game entries plus the lock.
        until(() -> historyRows() == 21);
        // The index column counts on across pages: the first cell of the last row reads 21.
        assertEquals("21", render(() -> ((Label) ((Table) shownPanel(RemoteDataPanel.class).getActor())
                .getChildren().get(6 * 21)).getText().toString()));

        render(() -> {
            SelectBox<?> box = find(SelectBox.class, b -> b.getStage() != null);
            for (int i = 0; i < box.getItems().size; i++)
                if (box.getItems().get(i).toString().equals(App.getString("ACCOUNT_HISTORY.TRANS_TYPE.SAFE_BOX")))
                    box.setSelectedIndex(i);
            return null;
        });
        // Filtering by the safe-box type leaves the single lock entry.
        until(() -> historyRows() == 1);

        tap(() -> App.getStage().getRoot().findActor("CHIP"));
        // The CHIP tab lists the currency-0 entry: 777 with reference "gift".
        until(() -> historyRows() == 1 && label(StringUtil.formatMoney(777)) != null && label("gift") != null);
    }

    /** Rows shown by the history list (six cells a row: the index and five visible columns). */
    private static int historyRows() {
        RemoteDataPanel pane = shownPanel(RemoteDataPanel.class);
        // Subtracts the header row; for 96 cells, 96 / 6 - 1 = 15 rows. Returns -1 while no list
        // is shown.
        return pane == null ? -1 : ((Table) pane.getActor()).getChildren().size / 6 - 1;
    }
}

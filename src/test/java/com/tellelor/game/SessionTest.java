/*
 * Drives the game's login screen and the screens that follow it, against a server whose state the
 * tests also read directly: signing in, a refused password, sign-up with a captcha, password
 * reset, social logins, device ids, profile refinement and a dropped connection. Every widget
 * change runs inside a render call that returns null. Results that arrive later are awaited with
 * until, and the assertions then compare what the client shows with the account the server holds.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.RefineProfileDialog;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.server.Account;
import com.tellelor.util.StringUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

class SessionTest {

    @BeforeEach
    void atTheLoginScreen() throws Exception {
        // Each test starts from the login screen, wherever the previous test left the game.
        toGate();
    }

    private static void signIn(String nick, String password, boolean remember) throws Exception {
        render(() -> {
            type(field("LOGIN_NAME"), nick);
            type(field("PASSWORD"), password);
            // The predicate accepts any check box, so the first VisCheckBox that find returns is
            // the one set.
            com.kotcrab.vis.ui.widget.VisCheckBox box = find(com.kotcrab.vis.ui.widget.VisCheckBox.class, b -> true);
            box.setChecked(remember);
            click(button("SIGN_IN"));
            // render expects a value back, so the lambda returns null.
            return null;
        });
    }

    private static Account account(String nick) {
        // Reads the server's own account object rather than the client's view of it, and returns
        // null for a nickname with no account, as the sign-up test checks for carol.
        return server.getState().findAccount(nick);
    }

    @Test
    void logsInAndTheLobbyShowsTheAccountRememberedForTheNextStart() throws Exception {
        signIn("alice", "alice123", true);
        until(() -> shown(Lobby.class));
        Account alice = account("alice");
        // The lobby fills in the player after the server answers, so this wait must come before
        // the balance and id are compared.
        until(() -> alice.fullName.equals(text("cplayerFullName")));
        assertEquals(StringUtil.formatMoney(alice.chipBalance), render(() -> text("cplayerChipBalance")));
        // The client's current player is the same account the server logged in.
        assertEquals(alice.id, render(() -> App.getCPlayer().getId()));

        toGate();
        // The remember box was checked at sign-in, so both fields come back filled on the return
        // to the login screen.
        assertEquals("alice", render(() -> field("LOGIN_NAME").getText()));
        assertEquals("alice123", render(() -> field("PASSWORD").getText()));
    }

    @Test
    void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        signIn("alice", "wrong-password", false);
        // The label text is the message the server sent back.
        until(() -> label("Wrong nickname or password") != null);
        assertTrue(render(() -> place() instanceof Gate));
    }

    @Test
    void aTypedPasswordIsNotSentWhenTheSignUpFormIsOpened() throws Exception {
        // Counts the LOGIN_EX requests the server has received so far, as a baseline for the check
        // below.
        int logins = received("LOGIN_EX");
        render(() -> {
            type(field("LOGIN_NAME"), "alice");
            type(field("PASSWORD"), "alice123");
            click(button("REGISTER"));
            return null;
        });
        until(() -> find(CaptchaTable.class, c -> c.getClientId() != 0 && c.getStage() != null) != null);
        // A request that was never sent can't be waited for, so a fixed second gives a late
        // LOGIN_EX time to arrive before the counts are compared.
        Thread.sleep(1000);
        assertEquals(logins, received("LOGIN_EX"));
        assertTrue(render(() -> place() instanceof Gate));
    }

    @Test
    void registersWithTheCaptchaThenLogsIn() throws Exception {
        render(() -> {
            click(button("REGISTER"));
            return null;
        });
        until(() -> find(CaptchaTable.class, c -> c.getClientId() != 0 && c.getStage() != null) != null);
        // The server keeps captcha text by the client id of the captcha table, so the id read here
        // gives the answer.
        long clientId = render(() -> find(CaptchaTable.class, c -> c.getStage() != null).getClientId());
        String captcha = server.getState().getCaptchaText(clientId);
        render(() -> {
            type(field("LOGIN_NAME"), "alice");
            type(field("PASSWORD"), "carol-pass1");
            type(field("CONFIRM_PASSWORD"), "carol-pass1");
            // Prefixing "0" makes the captcha wrong, on top of the nickname being refused.
            type(field("CAPTCHA"), "0" + captcha);
            click(button("REGISTER"));
            return null;
        });
        until(() -> label(App.getString("ALERT")) != null);
        assertNull(account("carol"));

        // A refused try brings a new captcha; the taken nickname is refused, then a new one passes.
        render(() -> {
            // Closing the alert lets the form show the fresh captcha.
            App.instance.ui.closeAllWindow();
            return null;
        });
        // Without this wait, the text of the old captcha could be typed.
        until(() -> find(CaptchaTable.class, c -> c.getStage() != null).getClientId() != clientId);
        long next = render(() -> find(CaptchaTable.class, c -> c.getStage() != null).getClientId());
        render(() -> {
            // The password and confirm fields keep what was typed before, so only the nickname and
            // captcha change. The nickname is typed as Carol and looked up below as carol.
            type(field("LOGIN_NAME"), "Carol");
            type(field("CAPTCHA"), server.getState().getCaptchaText(next));
            click(button("REGISTER"));
            return null;
        });
        // A first login may open the lobby or the refine-profile dialog, so either ends the wait,
        // with a longer limit.
        until(() -> shown(Lobby.class) || find(RefineProfileDialog.class, d -> true) != null, 20);
        assertEquals(account("carol").id, render(() -> App.getCPlayer().getId()));
    }

    @Test
    void resetsAForgottenPasswordInTwoSteps() throws Exception {
        render(() -> {
            click(button("FORGOT_PASSWORD"));
            return null;
        });
        render(() -> {
            type(field("LOGIN_NAME"), "bob");
            click(button("RESET_PASSWORD"));
            return null;
        });
        until(() -> field("RESET_PASSWORD.OTP") != null);
        render(() -> {
            // The one-time code is read from the server, as it would reach the user outside the
            // game.
            type(field("RESET_PASSWORD.OTP"), server.getState().getResetCode("bob"));
            click(button("EXECUTE"));
            return null;
        });
        // The server changes bob's password once the code is accepted, and the client then shows
        // the new password as a label.
        until(() -> !"bob12345".equals(account("bob").password));
        until(() -> label(account("bob").password) != null);
    }

    @Test
    void logsInWithFacebookAndWithGoogleToTheLinkedAccount() throws Exception {
        System.setProperty("tellelor.facebook.token", "fb-token-alice");
        render(() -> {
            App.instance.loginByFacebook();
            return null;
        });
        until(() -> shown(Lobby.class));
        // The Facebook token and the Google id set in the system properties both lead to account
        // 1001.
        assertEquals(1001L, render(() -> App.getCPlayer().getId()));

        toGate();
        System.setProperty("tellelor.google.id", "google-alice");
        render(() -> {
            App.instance.loginByGoogle();
            return null;
        });
        until(() -> shown(Lobby.class));
        assertEquals(1001L, render(() -> App.getCPlayer().getId()));
    }

    @Test
    void theFirstLoginStoresTheDeviceIdAndTheNextSendsItBack() throws Exception {
        render(() -> {
            Gdx.app.getPreferences("setting").remove("deviceId");
            // The flush saves the removal, so the next login starts as if on a new device.
            Gdx.app.getPreferences("setting").flush();
            return null;
        });
        signIn("alice", "alice123", false);
        until(() -> Gdx.app.getPreferences("setting").contains("deviceId"));
        long deviceId = render(() -> Gdx.app.getPreferences("setting").getLong("deviceId"));
        // The id stored on the client is one the server recorded for alice.
        assertTrue(account("alice").deviceIds.contains(deviceId));

        toGate();
        int devices = account("alice").deviceIds.size();
        signIn("alice", "alice123", false);
        until(() -> shown(Lobby.class));
        // A second login sends the stored id back, so the server's device list doesn't grow and
        // the stored id stays the same.
        assertEquals(devices, account("alice").deviceIds.size());
        assertEquals(deviceId, (long) render(() -> Gdx.app.getPreferences("setting").getLong("deviceId")));
    }

    @Test
    void theFirstLoginOfAMarkedAccountRefinesTheProfile() throws Exception {
        // The password is read from the server, so the login holds whatever bob's password is now.
        signIn("bob", account("bob").password, false);
        until(() -> field("REFINE_PROFILE.FULL_NAME") != null);
        render(() -> {
            type(field("REFINE_PROFILE.FULL_NAME"), "BobNguyen");
            click(button("REFINE_PROFILE.CREATE"));
            return null;
        });
        until(() -> "BobNguyen".equals(account("bob").fullName));
        // Saving the full name also clears the mark that opened the dialog.
        assertFalse(account("bob").shouldRefineProfile);
    }

    @Test
    void aLostConnectionReturnsToTheLoginScreenWithAnAlert() throws Exception {
        signIn("alice", "alice123", false);
        until(() -> shown(Lobby.class));
        server.dropConnections();
        // The server drops the link; the client must return to the login screen and show the
        // interruption alert, given a longer limit.
        until(() -> place() instanceof Gate && label(App.getString("CONNECTION_INTERRUPTED")) != null, 20);
    }
}

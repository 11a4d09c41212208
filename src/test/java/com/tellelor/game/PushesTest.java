/*
 * Drives the game client end to end against the server the Game helpers run: each test signs a
 * player in through the login screen, then sends server pushes as console lines and polls the UI
 * until the visible effect appears. Every helper shares the static server and UI handles from
 * Game, and UI reads go through render. signIn first closes whatever an earlier test left open and
 * returns to the gate, so each test starts from the login screen. Some tests also check
 * server-side state (crash reports, connection counts, an account's last path) or start a second
 * game process to see saved settings survive.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.tellelor.game.callback.ExitCallback;
import com.tellelor.game.callback.MenuCallback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.Zone;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCTable;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.BuyAvatarDialog;
import com.tellelor.game.place.CPlayerProfileTabbedDialog;
import com.tellelor.game.place.ChangePasswordDialog;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.Place;
import com.tellelor.game.place.LuckyWheelDialog;
import com.tellelor.game.place.TopRichPanel;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.server.Account;
import com.tellelor.server.CardTable;
import com.tellelor.server.Pushes;
import com.tellelor.util.StringUtil;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Server pushes, settings, guide, exit, game pages, the skin catalogue and the crash report. */
class PushesTest {

    /**
     * Only when a server already exists are leftover windows closed, so none covers the login
     * fields; toGate then shows the login screen. The password comes from the server's account
     * record, and the account is returned without waiting for the sign-in to finish.
     */
    private static Account signIn(String nick) throws Exception {
        if (server != null)
            closeAll();
        toGate();
        Account a = server.getState().findAccount(nick);
        render(() -> {
            type(field("LOGIN_NAME"), nick);
            type(field("PASSWORD"), a.password);
            click(button("SIGN_IN"));
            return null;
        });
        return a;
    }

    /**
     * Blocks until the lobby is shown, so callers can push to a session that is already logged in.
     */
    private static Account inLobby(String nick) throws Exception {
        Account a = signIn(nick);
        until(() -> shown(Lobby.class), 20);
        return a;
    }

    /** Sends the push as the stand-in's console line would. */
    private static void push(String line) throws Exception {
        // Pushes.line returns a result text, and requiring it to contain "sent to 1" makes a push
        // that reached no connection fail here at once, instead of later as a timeout while
        // waiting for the UI.
        assertTrue(Pushes.line(server, line).contains("sent to 1"), line);
    }

    /**
     * Repeats the closing pass inside until until nothing remains: windows go through
     * closeAllWindow, NakedDialogs at the stage root are hidden one by one, and an open chat box
     * is hidden. The place's own chatbox may stay, but no other ChatBox may, and the profile
     * dialog's static instance must be cleared.
     */
    private static void closeAll() throws Exception {
        until(() -> {
            App.instance.ui.closeAllWindow();
            // toArray copies the children, so a dialog that hide() detaches from the root does not
            // disturb the loop.
            for (Actor actor : App.instance.stage.getRoot().getChildren().toArray())
                if (actor instanceof NakedDialog)
                    ((NakedDialog) actor).hide();
            // A chat box counts as open while its background is attached to a parent.
            ChatBox chat = find(ChatBox.class, c -> c.bg.getParent() != null);
            if (chat != null)
                chat.hide();
            return find(Window.class, w -> true) == null && find(ChatBox.class, c -> c != place().chatbox) == null
                    && find(NakedDialog.class, d -> true) == null
                    && CPlayerProfileTabbedDialog.instance == null;
        });
    }

    /**
     * Matches by the text in the current locale, so after a locale change the lookup uses the new
     * language's string.
     */
    private static VisCheckBox checkBox(String key) {
        return find(VisCheckBox.class, b -> b.getText().toString().equals(App.getString(key)));
    }

    /**
     * Only the status code is returned, and the body is never read; finally disconnects even when
     * getResponseCode throws.
     */
    private static int get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    void theRibbonBroadcastBalancesAndMailBadgeReachTheLobby() throws Exception {
        inLobby("alice");
        push("RIBBON_MESSAGE alice The tournament starts at eight");
        until(() -> label("The tournament starts at eight") != null);

        // The count of CHAT.LOAD messages before opening the box, so the wait below can tell when
        // a new history has arrived.
        int loads = received("CHAT.LOAD");
        render(() -> {
            place().showChatbox();
            return null;
        });
        // The box clears its lines when its channel's history arrives.
        until(() -> received("CHAT.LOAD") > loads && find(HorizontalGroup.class, g -> g.getParent() == App.instance.stage.getRoot()) == null);
        // The pipe-separated payload carries the sender and the text, and the expected label joins
        // them the way a chat line shows them.
        push("BROADCAST alice carol|Hello everyone||0|1003");
        until(() -> find(Label.class, l -> l.getText().toString().endsWith("carol:[] Hello everyone")) != null);
        closeAll();

        // Only the chip balance (checked in its formatted form) and the star balance 777 of this
        // payload are asserted.
        push("BALANCE_CHANGED alice -1|4321000|777|5|6");
        until(() -> StringUtil.formatMoney(4321000).equals(text("cplayerChipBalance")));
        assertEquals(777L, (long) render(() -> App.getCPlayer().getStarBalance()));
        // With no values, the client must end up with the chip balance the server's account holds.
        push("BALANCE_CHANGED alice");
        until(() -> App.getCPlayer().getChipBalance() == server.getState().findAccount("alice").chipBalance);

        // The badge must both read 3 and be visible.
        push("PM.UNREAD alice 3");
        until(() -> "3".equals(text("cplayerMailUnreadCount"))
                && App.instance.stage.getRoot().findActor("cplayerMailUnreadCount").isVisible());
    }

    @Test
    void alertsOfferRechargeReloadAndVerification() throws Exception {
        inLobby("alice");
        // The number after the pipe selects the alert's buttons: this one offers RECHARGE with a
        // CANCEL, and RECHARGE opens the market window.
        push("ALERT alice You are out of chips|17");
        until(() -> label("You are out of chips") != null && button("CANCEL") != null);
        render(() -> {
            click(button("RECHARGE"));
            return null;
        });
        until(market());
        closeAll();

        // This code gives YES and NO, and YES must make the client ask for its last path again,
        // seen as a new GET_LAST_PATH.
        push("ALERT alice The table has changed|51");
        until(() -> label("The table has changed") != null && button("NO") != null);
        int lastPaths = received("GET_LAST_PATH");
        render(() -> {
            click(button("YES"));
            return null;
        });
        until(() -> received("GET_LAST_PATH") > lastPaths);
        closeAll();

        // This code offers VERIFY, which opens the profile dialog on its SECURITY tab.
        push("ALERT alice Verify your phone first|52");
        until(() -> label("Verify your phone first") != null);
        render(() -> {
            click(button("VERIFY"));
            return null;
        });
        until(tab("SECURITY"));
        closeAll();

        // With code 0 the alert shows only its text, and no CANCEL button appears.
        push("ALERT alice Plain news|0");
        until(() -> label("Plain news") != null);
        assertNull(render(() -> button("CANCEL")));
        closeAll();
    }

    @Test
    void aNewHeadlineIsListedAndOpensItsLink() throws Exception {
        inLobby("alice");
        List<String> opened = openedUris();
        push("HEADLINE.CREATE * Big jackpot tonight|vh://game/jackpot.jsp");
        // Waits until the label's right edge lies inside its parent, so the click below lands on
        // text that is in view.
        until(() -> {
            Label line = label("Big jackpot tonight");
            return line != null && line.getX() + line.getWidth() < line.getParent().getWidth();
        });
        render(() -> {
            click(label("Big jackpot tonight"));
            return null;
        });
        // A link of the game's own scheme under its game path is opened as a page on the server's
        // HTTP address.
        String http = "http://" + server.getAddress();
        until(() -> opened.contains(http + "/jackpot.jsp"));
        // The headline list page must carry the pushed text and link in its key==value form.
        String page = new String(new URL(http + "/list_head_lines.jsp?p=Lobby").openStream().readAllBytes(), "UTF-8");
        assertTrue(page.contains("content==Big jackpot tonight") && page.contains("url==vh://game/jackpot.jsp"), page);
    }

    @Test
    void navigationOpensEveryLinkTheGameKnows() throws Exception {
        inLobby("alice");
        List<String> opened = openedUris();
        String http = "http://" + server.getAddress();
        // Each row holds a link and either a condition that proves it opened or, in the third
        // slot, a command code whose received count must grow.
        Object[][] links = {
                {"vh://buyAvatar", (Callable<Boolean>) () -> find(BuyAvatarDialog.class, d -> true) != null},
                {"vh://changePassword", (Callable<Boolean>) () -> find(ChangePasswordDialog.class, d -> true) != null},
                {"vh://recharge", market()},
                {"vh://luckyWheel", (Callable<Boolean>) () -> find(LuckyWheelDialog.class, d -> true) != null},
                {"vh://profile", (Callable<Boolean>) () -> CPlayerProfileTabbedDialog.instance != null},
                {"vh://profile.profile", tab("PROFILE")},
                {"vh://profile.security", tab("SECURITY")},
                {"vh://profile.safeBox", tab("SAFE_BOX")},
                {"vh://profile.store", (Callable<Boolean>) () -> CPlayerProfileTabbedDialog.instance != null
                        && find(Button.class, b -> "TRANSFER_STAR".equals(b.getName())) != null},
                {"vh://profile.history", tab("HISTORY")},
                {"vh://topRich", (Callable<Boolean>) () -> find(TopRichPanel.class, p -> true) != null},
                {"vh://showHighLowGame", (Callable<Boolean>) () -> NakedDialog.instanceByClass.get(HighLowBetDialog.class) != null},
                {"vh://Lobby.poker", null, "ENTER_PATH_PLACE"},
                {"vh://game/events.jsp", (Callable<Boolean>) () -> opened.contains(http + "/events.jsp")},
                {"https://www.example.com/news", (Callable<Boolean>) () -> opened.contains("https://www.example.com/news")},
        };
        for (Object[] link : links) {
            // A before-count is taken only for rows that name a command code.
            int before = link.length > 2 ? received((String) link[2]) : 0;
            push("NAVIGATE alice " + link[0]);
            if (link.length > 2)
                until(() -> received((String) link[2]) > before);
            else
                until((Callable<Boolean>) link[1]);
            closeAll();
        }

        // A confirmed navigation must not act until YES is pressed, which is checked before the
        // click.
        push("CONFIRM_NAVIGATE alice vh://topRich|See the richest players?");
        until(() -> label("See the richest players?") != null);
        assertNull(render(() -> find(TopRichPanel.class, p -> true)));
        render(() -> {
            click(button("YES"));
            return null;
        });
        until(() -> find(TopRichPanel.class, p -> true) != null);
        closeAll();
    }

    private static Callable<Boolean> market() {
        // The market window is recognised as a Window whose class is nested inside
        // ShowMarketCallback.
        return () -> find(Window.class, w -> w.getClass().getEnclosingClass() == ShowMarketCallback.class) != null;
    }

    /** Whether a tabbed dialog shows that tab. */
    private static Callable<Boolean> tab(String name) {
        // A tab is shown when its button, named by the key, is checked.
        return () -> find(Button.class, b -> name.equals(b.getName()) && b.isChecked()) != null;
    }

    @Test
    void enterPlaceAndReloadGoToThePlaceTheServerNames() throws Exception {
        Account alice = inLobby("alice");
        push("ENTER_PLACE alice zone|1");
        until(() -> shown(Zone.class) && "1".equals(place().getId()), 20);
        ZoneTest.exit();
        until(() -> shown(Lobby.class), 20);

        // Table 2 of the first poker room; its path is pushed so the client enters it directly.
        CardTable t = ZoneTest.room("poker", 0).tables.get((short) 2);
        push("ENTER_PLACE alice table|" + t.path());
        // Poker seats the player and asks for a buy-in, so the dialog is awaited first and
        // tableShown closes it.
        until(() -> find(com.tellelor.game.core.BuyInDialog.class, d -> true) != null, 20);
        until(() -> tableShown(t), 20);
        // The server must also record the player at that table, not just the client show it.
        assertEquals(t, server.getState().getWhere(alice).table);
        leaveTableAndZone();

        // The path the server holds may change while the player looks elsewhere.
        alice.lastPath = t.path();
        push("RELOAD alice");
        until(() -> tableShown(t), 20);
        leaveTableAndZone();
    }

    /** Enters the zone from the lobby and watches the first table its list shows. */
    private static void watchATable(String zone) throws Exception {
        ZoneTest.toZone(zone);
        until(() -> !ZoneTest.tiles().isEmpty());
        // The first tile of the zone's list is selected, and ENTER_VIEW opens it for watching.
        ZoneTest.clickTile(render(() -> ZoneTest.tiles().get(0)));
        ZoneTest.press("ENTER_VIEW");
        until(() -> shown(AbstractGameTable.class), 20);
    }

    /** Whether the game shows that table; the buy-in Poker asks of a player it seats is closed. */
    private static boolean tableShown(CardTable t) {
        // Called repeatedly inside until, so it also closes the buy-in dialog that would otherwise
        // cover the table.
        if (find(com.tellelor.game.core.BuyInDialog.class, d -> true) != null)
            App.instance.ui.closeAllWindow();
        return shown(AbstractGameTable.class) && t.name().equals(place().getId());
    }

    /** Exits a table (a seated player first stands up), then its zone, back to the lobby. */
    private static void leaveTableAndZone() throws Exception {
        // A slot id of 0 or more means the player is seated and must stand up through leaveTable;
        // a watcher exits straight back to the zone.
        if (render(() -> ((AbstractGameTable<?>) place()).getCPlayerSlotId() >= 0)) {
            TienLenTest.leaveTable();
        } else {
            ZoneTest.exit();
            until(() -> shown(Zone.class), 20);
        }
        ZoneTest.exit();
        until(() -> shown(Lobby.class), 20);
    }

    @Test
    void theLuckyWheelFlagOpensTheWheelAfterTheNextLogin() throws Exception {
        inLobby("alice");
        push("SHOW_LUCKY_WHEEL alice");
        // The flag must reach the client before signing in again.
        until(() -> App.getCPlayer().shouldShowLuckyWheel());
        signIn("alice");
        until(() -> find(LuckyWheelDialog.class, d -> true) != null);
        // Showing the wheel after the next login also clears the flag.
        assertFalse(render(() -> App.getCPlayer().shouldShowLuckyWheel()));
        closeAll();
    }

    @Test
    void settingsSwitchSoundAndBatterySavingAndTheNextStartKeepsThemWithTheLanguage() throws Exception {
        inLobby("alice");
        render(() -> {
            new MenuCallback().call();
            return null;
        });
        // The battery-saving checkbox appearing shows the settings menu is open.
        until(() -> checkBox("SETTING.BATTERY_SAVING_MODE") != null);
        // The original sound and locale are kept so the finally block can restore them.
        boolean sound = render(() -> App.instance.sound.isEnabled());
        String locale = render(() -> App.instance.locale);
        render(() -> {
            click(checkBox("SETTING.SOUND_IN_GAME"));
            click(checkBox("SETTING.BATTERY_SAVING_MODE"));
            App.instance.changeLocale("en");
            return null;
        });
        try {
            assertEquals(!sound, render(() -> App.instance.sound.isEnabled()));
            assertTrue(render(() -> App.instance.isInBatterySavingMode()));
            // Battery saving switches every atlas texture to the Nearest magnification filter;
            // restoring it below brings Linear back.
            for (Texture t : render(() -> App.getAtlas().getTextures()))
                assertEquals(Texture.TextureFilter.Nearest, t.getMagFilter());

            // Lwjgl3Preferences keeps its file in a private field, read here by reflection to find
            // the preferences folder a second game process should use.
            File prefs = render(() -> {
                Field file = Lwjgl3Preferences.class.getDeclaredField("file");
                file.setAccessible(true);
                return ((FileHandle) file.get(Gdx.app.getPreferences("setting"))).file().getParentFile();
            });
            // Restart.run starts the game again on that folder and the server's address and
            // returns its startup line, which must show the flipped sound, battery saving, the en
            // locale and the setting title in English.
            String started = Restart.run(prefs, server.getAddress());
            assertTrue(started.contains("STARTED locale=en sound=" + !sound
                    + " batterySaving=true magFilter=Nearest SETTING=Settings"), started);
        } finally {
            // The locale is restored first, then a second click on each checkbox flips it back to
            // its original state.
            render(() -> {
                App.instance.changeLocale(locale);
                click(checkBox("SETTING.SOUND_IN_GAME"));
                click(checkBox("SETTING.BATTERY_SAVING_MODE"));
                return null;
            });
        }
        for (Texture t : render(() -> App.getAtlas().getTextures()))
            assertEquals(Texture.TextureFilter.Linear, t.getMagFilter());
        // The stored soundEnabled preference must be back to its original value too.
        assertEquals(sound, render(() -> Gdx.app.getPreferences("setting").getBoolean("soundEnabled")));
        closeAll();
    }

    @Test
    void theGuideOfEachCardGameOpensFromItsTable() throws Exception {
        inLobby("alice");
        // Each pair gives the zone to enter and the name under which the server keeps that game's
        // guide.
        for (String[] game : new String[][] {{"1", "TienLen"}, {"0", "Phom"}, {"poker", "Poker"}, {"maubinh", "MauBinh"}}) {
            watchATable(game[0]);
            render(() -> {
                // guideButton is private on Place, so it is read by reflection to click it.
                Field guide = Place.class.getDeclaredField("guideButton");
                guide.setAccessible(true);
                click((Actor) guide.get(place()));
                return null;
            });
            String text = server.getState().getGuide(game[1]);
            // The guide text from the server state must appear together with the guide's title.
            until(() -> label(text) != null && label(App.getString("SHOW_GUIDE_GAME")) != null);
            closeAll();
            leaveTableAndZone();
        }
    }

    @Test
    void exitFromTheLobbyAsksThenReturnsToTheLoginScreen() throws Exception {
        inLobby("alice");
        render(() -> {
            new ExitCallback().call();
            return null;
        });
        // The first exit only asks; CANCEL must leave the player in the lobby.
        until(() -> label(App.getString("EXIT_CONFIRMATION")) != null);
        render(() -> {
            click(button("CANCEL"));
            return null;
        });
        until(() -> shown(Lobby.class));
        render(() -> {
            new ExitCallback().call();
            return null;
        });
        until(() -> button("CONFIRM") != null);
        render(() -> {
            click(button("CONFIRM"));
            return null;
        });
        // Confirming must both return to the gate and drop the logged-in connection on the server.
        until(() -> shown(Gate.class) && server.getLoggedInConnectionCount() == 0);
    }

    @Test
    void aGamePageOpensOnTheStandInWithALoginTokenThatWorksOnce() throws Exception {
        inLobby("alice");
        List<String> opened = openedUris();
        String http = "http://" + server.getAddress();
        int count = opened.size();
        push("NAVIGATE alice vh://loginGame/events.jsp");
        until(() -> opened.size() > count);
        String page = opened.get(count);
        // The token is hex and the target path is URL-encoded in rd; \Q and \E make the rest of
        // the address match literally.
        assertTrue(page.matches("\\Q" + http + "/token_login.jsp?nick=alice&token=\\E[0-9a-f]+&rd=%2Fevents.jsp"), page);
        // The first use of the link succeeds and the game shows the sign-in, while a second use is
        // refused with 403, so each token works once.
        assertEquals(200, get(page));
        until(() -> label("alice signed in on the web page /events.jsp") != null);
        assertEquals(403, get(page));

        // A plain game link opens its page directly, with no token.
        push("NAVIGATE alice vh://game/events.jsp");
        until(() -> opened.size() > count + 1);
        assertEquals(http + "/events.jsp", opened.get(count + 1));
    }

    @Test
    void theSkinCatalogueShowsASampleOfEveryStyle() throws Exception {
        inLobby("alice");
        render(() -> {
            place().showChatbox();
            place().chatbox.textField.setText("debug#showUIExample");
            place().chatbox.call();
            return null;
        });
        until(() -> label("UI Example") != null);
        // Every VisTextButton style in the VisUI skin must show a sample button labelled with the
        // style's name.
        for (String style : render(() -> {
            List<String> names = new ArrayList<>();
            for (String name : VisUI.getSkin().getAll(VisTextButton.VisTextButtonStyle.class).keys())
                names.add(name);
            return names;
        }))
            assertNotNull(render(() -> find(VisTextButton.class, b -> b.getText().toString().equals(style))), style);
        assertNotNull(render(() -> label("LinkLabel")));
        closeAll();
    }

    @Test
    void debugCommandsTypedIntoATablesChatBoxRunAndAnEmptyOneRepeatsTheLast() throws Exception {
        inLobby("alice");
        watchATable("1");
        render(() -> {
            place().showChatbox();
            // Several debug commands are joined by ||, each a name followed by comma-separated
            // arguments.
            place().chatbox.textField.setText("debug#fillSlot,Sam,3,12345||fillCards,5||showRibbonMessage,Ribbon at the table");
            place().chatbox.call();
            return null;
        });
        until(() -> label("Ribbon at the table") != null);
        render(() -> {
            // Every slot must have a player and every one of its card lines five cards.
            for (PCTableSlot slot : ((PCTable<PCTableSlot>) place()).getSlots()) {
                assertNotNull(slot.getPlayer());
                for (PCCardLine line : slot.getCardSlot().getLines())
                    assertEquals(5, line.getCards().size());
            }
            return null;
        });
        assertTrue(render(() -> find(Label.class, l -> l.getText().toString().equals("Sam")) != null));
        // The ribbon is awaited to vanish first, so its return proves that the empty command ran
        // the last one again.
        until(() -> label("Ribbon at the table") == null);
        render(() -> {
            place().chatbox.textField.setText("debug#");
            place().chatbox.call();
            return null;
        });
        until(() -> label("Ribbon at the table") != null);
        closeAll();
        leaveTableAndZone();
    }

    @Test
    void aJobThatThrowsSendsACrashReportToTheStandIn() throws Exception {
        inLobby("alice");
        int reports = server.getState().getCrashReports().size();
        // A PM.UNREAD without its count: reading it throws.
        server.pushTo(server.getState().findAccount("alice").id, new OutboundMessage("PM.UNREAD"));
        until(() -> server.getState().getCrashReports().size() > reports);
        String report = server.getState().getCrashReports().get(reports);
        assertTrue(report.contains("NickName: alice") && report.contains("Platform: desktop")
                && report.contains("WebSocketClient.handle"), report);
        // The game then drops the connection; the socket's own close report a moment later finds
        // it closed and does nothing.
        until(() -> place() instanceof Gate && label(App.getString("CONNECTION_INTERRUPTED")) != null);
        // Leaves time for the socket's later close report to run before the windows are closed.
        Thread.sleep(1500);
        closeAll();
    }

    @Test
    void aRibbonWhileThePlaceHasNoScreenIsDroppedAndTheConnectionStays() throws Exception {
        inLobby("alice");
        Lobby lobby = (Lobby) render(() -> place());
        int reports = server.getState().getCrashReports().size();
        render(() -> {
            // Swaps in a Zone with no screen without showing it, so the ribbon arrives while the
            // place has nothing to draw it on.
            App.getUI().silentChangePlace(new Zone("poker", lobby));
            return null;
        });
        push("RIBBON_MESSAGE alice Nobody sees this");
        push("PM.UNREAD alice 5");
        // Both pushes share one connection, so seeing the later unread count applied shows the
        // client got past the ribbon.
        until(() -> App.getCPlayer().getMailUnreadCount() == 5);
        render(() -> {
            App.getUI().silentChangePlace(lobby);
            return null;
        });
        // No crash report was filed, and the player stays logged in on exactly one connection.
        assertEquals(reports, server.getState().getCrashReports().size());
        assertEquals(1, server.getLoggedInConnectionCount());
    }
}

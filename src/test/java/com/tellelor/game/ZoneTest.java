/*
 * UI-driven tests of the lobby and the card zones. Each test starts logged in as alice at the
 * lobby, drives the client by clicking widgets inside render calls and polling with until, then
 * checks both the client's scene and the server's state. A second account, bob, talks to the
 * server directly through a Peer with raw requests built by ask, so that another player's actions
 * (creating, leaving, inviting) show up in alice's lists. The static helpers (toLobby, toZone,
 * press, exit, table) are shared with TienLenTest through a static import. After each test bob's
 * connection is closed, the client goes back to the gate and the countdown is reset.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.callback.ExitCallback;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.BuyInDialog;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.server.Account;
import com.tellelor.server.CardTable;
import com.tellelor.server.CardZone;
import com.tellelor.game.network.OutboundMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** The lobby and the card-game zones against the stand-in server. */
class ZoneTest {
    /**
     * Set only by the tests that need a second player; null otherwise, which leave checks before
     * closing.
     */
    private Peer bob;

    /** Writes a request body. */
    interface Body {
        /**
         * Callers pass a lambda that writes the fields in the order the request code expects; it
         * may throw so that the message's own exceptions pass through.
         */
        void write(OutboundMessage m) throws Exception;
    }

    /** The peer's request of that code and body; its reply after the error byte. */
    static com.tellelor.game.network.InboundMessage ask(Peer peer, String code, Body body) throws Exception {
        // The body is written into the message before the request is sent, so the fields go out in
        // the order the lambda writes them.
        OutboundMessage m = new OutboundMessage(code);
        body.write(m);
        // Callers read the reply's fields in order, for example readAscii for a created table's
        // index or readShort then readLong for a player list.
        return peer.request(m);
    }

    /** Bob, logged in on his own connection, in the zone. */
    static Peer bobInZone(String zone) throws Exception {
        // A separate connection, so bob's session is independent of the client's alice.
        Peer bob = new Peer("bob", "bob12345");
        // Body: the zone code as ASCII, an empty string and a zero byte; the reply is not
        // inspected here.
        ask(bob, "ENTER_CHILD_PLACE", m -> {
            m.writeAscii(zone);
            m.writeString("");
            m.writeByte((byte) 0);
        });
        return bob;
    }

    @BeforeEach
    void inTheLobby() throws Exception {
        // No match starts while these tests sit at a table.
        CardTable.countdownSeconds = 600;
        // toLobby starts from the gate, so each test begins at the lobby whatever place the
        // previous one ended in.
        toLobby("alice", "alice123");
    }

    @AfterEach
    void leave() throws Exception {
        // Only the tests that opened bob have a connection to close.
        if (bob != null)
            bob.close();
        toGate();
        // Resets the countdown that inTheLobby raised to 600 seconds back to 10.
        CardTable.countdownSeconds = 10;
    }

    /** Logs in from a fresh login screen and waits for the lobby. */
    static void toLobby(String nick, String password) throws Exception {
        // Starting from the gate ensures the login fields are present whatever screen the client
        // was on.
        toGate();
        render(() -> {
            type(field("LOGIN_NAME"), nick);
            type(field("PASSWORD"), password);
            click(button("SIGN_IN"));
            return null;
        });
        until(() -> shown(Lobby.class), 20);
    }

    static Actor tile(String code) {
        // A tile is matched by identity between its up image and the skin drawable named by the
        // code; with no match, find gives null, which the tests use to check that a tile is
        // absent.
        return find(VisImageButton.class, b -> b.getStyle().imageUp == VisUI.getSkin().getDrawable(code));
    }

    /** Clicks the lobby's category tab of that dictionary key. */
    static void category(String key) throws Exception {
        render(() -> {
            // The tab is matched by its localized text, so key must be a dictionary key such as
            // ALL_GAME, not a label.
            click(find(VisTextButton.class, b -> App.getString(key).equals(b.getText().toString())));
            return null;
        });
    }

    /** Enters a card zone from its lobby tile, as the chip room's list shows. */
    static Zone toZone(String code) throws Exception {
        // ALL_GAME first, so the zone's tile is listed whatever category an earlier step left
        // selected.
        category("ALL_GAME");
        render(() -> {
            click(tile(code));
            return null;
        });
        until(() -> shown(Zone.class), 20);
        return render(() -> {
            Zone zone = (Zone) place();
            // Forces room 0 and the filter whose user object is 1, clicking only when the group is
            // elsewhere, so every test sees the same list as the server's room 0.
            if (zone.roomButtonGroup.getCheckedIndex() != 0)
                click(zone.roomButtonGroup.getButtons().get(0));
            if ((Integer) zone.filterButtonGroup.getChecked().getUserObject() != 1)
                click(zone.filterButtonGroup.getButtons().get(0));
            return zone;
        });
    }

    static CardZone.Room room(String zone, int index) {
        // Reads the server's room directly rather than through the client; index 0 is the room
        // toZone selects.
        return server.getState().getCardZone(zone).rooms.get(index);
    }

    /** Ids of the table tiles shown (without the create-table tile); on the render thread. */
    static List<Integer> tiles() {
        List<Integer> ids = new ArrayList<>();
        // The create tile is named table_-1; every other name is table_ plus the table index,
        // parsed back to a number, so table_12 gives 12.
        for (Actor a : ((Zone) place()).tableList.getChildren())
            if (!a.getName().equals("table_-1"))
                ids.add(Integer.valueOf(a.getName().substring("table_".length())));
        return ids;
    }

    static void clickTile(int index) throws Exception {
        render(() -> {
            // Index -1 is the create tile, which opens the create-table form.
            click(((Zone) place()).tableList.findActor("table_" + index));
            return null;
        });
    }

    static void press(String key) throws Exception {
        // Dialogs open only after a server reply, so the click waits until the button exists
        // rather than clicking a null.
        until(() -> button(key) != null);
        render(() -> {
            click(button(key));
            return null;
        });
    }

    /** The exit header button's callback. */
    static void exit() throws Exception {
        render(() -> {
            // The callback is called directly instead of through the header button; as the tests
            // show, it stands up or leaves a table, leaves a zone for the lobby, and from the
            // lobby asks for confirmation before logging out.
            new ExitCallback().call();
            return null;
        });
    }

    static AbstractGameTable<?> table() {
        // Callers use this only after shown(AbstractGameTable.class) has held, since the cast
        // fails for any other place.
        return (AbstractGameTable<?>) place();
    }

    @Test
    void theCategoriesShowTheirTilesThePotsFollowTheServerAndExitLogsOut() throws Exception {
        // The card category lists the card-game zones but not the slot game mini_poker.
        category("CARD_GAME");
        until(() -> tile("poker") != null && tile("mini_poker") == null);
        assertTrue(render(() -> tile("1") != null && tile("0") != null && tile("maubinh") != null));

        // The pot is set on the server before the slot tab opens; the stake-100 label must show
        // it, then follow a later change with no client action.
        server.getState().setPot((byte) 1, "MINI_POKER", 100, 4321000);
        category("SLOT_GAME");
        until(() -> tile("mini_poker") != null && tile("1") == null);
        until(() -> potLabel(100) != null && potLabel(100).getValue() == 4321000);
        server.getState().setPot((byte) 1, "MINI_POKER", 100, 4400000);
        until(() -> potLabel(100).getValue() == 4400000, 15);

        exit();
        press("CONFIRM");
        until(() -> shown(Gate.class));
    }

    @SuppressWarnings("unchecked")
    private static AnimatedNumberLabel potLabel(int stake) {
        // The pot table keeps a map from stake to its label in its user object; null while no such
        // actor is on the stage.
        Actor pots = App.instance.stage.getRoot().findActor("MINI_POKERPotTable");
        return pots == null ? null : ((Map<Integer, AnimatedNumberLabel>) pots.getUserObject()).get(stake);
    }

    @Test
    void aZoneShowsItsRoomsBetsChatAndTablesByRoomAndFilter() throws Exception {
        Zone zone = toZone("1");
        CardZone.Room chips = room("1", 0);
        // Zone 1 has two rooms; room 1 switches the player's currency to stars.
        assertEquals(2, render(() -> zone.roomButtonGroup.getButtons().size));
        assertEquals(server.getState().getCardZone("1").betAmounts, Zone.betAmountsById.get("1"));
        List<Integer> free = new ArrayList<>();
        // The server's tables are read under its lock; the default list holds only tables with
        // someone seated and a free seat, in the server's order, since tiles() is compared as a
        // list.
        synchronized (server.getState()) {
            for (CardTable t : chips.tables.values())
                if (t.seatedCount() > 0 && !t.full())
                    free.add((int) t.index);
        }
        until(() -> tiles().equals(free));

        render(() -> {
            // Filter button 2 empties the list here, and button 0 brings the tables back.
            click(zone.filterButtonGroup.getButtons().get(2));
            return null;
        });
        until(() -> tiles().isEmpty());
        Thread.sleep(300); // the client drops a request of the same code within 200 ms
        render(() -> {
            click(zone.filterButtonGroup.getButtons().get(0));
            return null;
        });
        until(() -> !tiles().isEmpty());
        Thread.sleep(300);
        render(() -> {
            click(zone.roomButtonGroup.getButtons().get(1));
            return null;
        });
        // The star room shows as many tiles as room 1 of the server holds tables.
        until(() -> App.getCPlayer().getCurrency() == App.CURRENCY_STAR && tiles().size() == room("1", 1).tables.size());

        render(() -> {
            // The text must come back as a label, so it passes through the server to the zone
            // chat.
            zone.chatbox.sendMessage("Hello zone");
            return null;
        });
        until(() -> label("Hello zone") != null);
    }

    @Test
    void theLiveListShowsATableAnotherPlayerOpensAndDropsItWhenHeLeaves() throws Exception {
        toZone("1");
        bob = bobInZone("1");
        // Bob's reply carries the new table's index as its first ASCII field.
        int index = Integer.parseInt(ask(bob, "CREATE_RULE", m -> {
            m.writeAscii("1");
            m.writeByte((byte) 0);
            m.writeByte((byte) 0);
        }).readAscii());
        until(() -> tiles().contains(index));

        // Bob leaves his table; as the assertion below checks, the server then drops the empty
        // table from the room.
        ask(bob, "ENTER_PARENT_PLACE", m -> {
            m.writeString("");
            m.writeByte((byte) 0);
        });
        until(() -> !tiles().contains(index));
        assertNull(room("1", 0).tables.get((short) index));
    }

    @Test
    void aPreviewedTableIsEnteredToWatchAndLeavingGoesBackToTheZoneThenTheLobby() throws Exception {
        toZone("0");
        // Table 2 of zone 0 has a seated player at seat 0, whose name must appear in the preview
        // and then on the table.
        CardTable t = room("0", 0).tables.get((short) 2);
        clickTile(2);
        String name = t.seats[0].player.fullName;
        until(() -> button("ENTER_VIEW") != null && label(name) != null);
        press("ENTER_VIEW");
        until(() -> shown(AbstractGameTable.class), 20);
        // Slot id -1 means alice watches without a seat.
        assertEquals(-1, (byte) render(() -> table().getCPlayerSlotId()));
        assertTrue(t.spectators.contains(server.getState().findAccount("alice")));
        assertEquals(name, render(() -> table().getSlot((byte) 0).getPlayer().getFullName()));

        exit();
        until(() -> shown(Zone.class), 20);
        // Leaving a watched table drops alice from the spectators; a second exit takes her out of
        // the zone, so getWhere gives null.
        assertFalse(t.spectators.contains(server.getState().findAccount("alice")));
        exit();
        until(() -> shown(Lobby.class), 20);
        assertNull(server.getState().getWhere(server.getState().findAccount("alice")));
    }

    @Test
    void aLockedTableAsksForItsPasswordAndRefusesAWrongOne() throws Exception {
        toZone("maubinh");
        CardTable locked = room("maubinh", 0).tables.get((short) 3);
        assertFalse(locked.password.isEmpty());
        // The wrong password comes first; it leaves alice in the zone, so each round reopens the
        // tile.
        for (String password : new String[] {"0000", locked.password}) {
            clickTile(3);
            press("ENTER_PLAY");
            // The field must be attached to the stage, so the password dialog is open, not merely
            // built.
            until(() -> find(VisTextField.class, f -> f.isPasswordMode() && f.getStage() != null) != null);
            render(() -> {
                find(VisTextField.class, f -> f.isPasswordMode()).setText(password);
                click(button("OK"));
                return null;
            });
            if (password.equals("0000")) {
                until(() -> label("Wrong table password") != null);
                assertTrue(render(() -> place() instanceof Zone));
                render(() -> {
                    App.instance.ui.closeAllWindow();
                    return null;
                });
            }
        }
        until(() -> shown(AbstractGameTable.class), 20);
        until(() -> table().getCPlayerSlotId() >= 0);
        assertNotNull(locked.seatOf(server.getState().findAccount("alice")));
    }

    @Test
    void quickPlaySeatsThePlayerOrElseOpensTheCreateTableForm() throws Exception {
        Zone zone = toZone("poker");
        render(() -> {
            click(zone.quickPlayButton);
            return null;
        });
        // Poker asks a player who sits with no chips at the table to buy in; this one does not.
        until(() -> find(BuyInDialog.class, d -> true) != null, 20);
        render(() -> {
            App.instance.ui.closeAllWindow();
            return null;
        });
        until(() -> shown(AbstractGameTable.class) && table().getCPlayerSlotId() >= 0, 20);
        Account alice = server.getState().findAccount("alice");
        CardTable t = server.getState().getWhere(alice).table;
        // The server's path for the table ends with the id the client shows for its place.
        assertEquals(t.path(), "Lobby.poker.1." + render(() -> place().getId()));
        TienLenTest.leaveTable();
        long stars = alice.starBalance;
        // With no stars, quick play in the star room seats no one and opens the create-table form;
        // finally restores the balance even when an assertion fails.
        alice.starBalance = 0;
        try {
            render(() -> {
                click(((Zone) place()).roomButtonGroup.getButtons().get(1));
                return null;
            });
            until(() -> App.getCPlayer().getCurrency() == App.CURRENCY_STAR);
            render(() -> {
                click(((Zone) place()).quickPlayButton);
                return null;
            });
            until(() -> find(Window.class, w -> w.getTitleLabel().getText().toString().equals(App.getString("CREATE_TABLE"))) != null);
            assertTrue(render(() -> place() instanceof Zone));
        } finally {
            alice.starBalance = stars;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCreatedTableOpensWithItsFormAttributesAndShowsInOtherPlayersLists() throws Exception {
        toZone("1");
        bob = bobInZone("1");
        // Bob asks for zone 1's list before alice creates her table, so the later
        // TABLE_IN_ROOM_CHANGED push for it can be awaited.
        ask(bob, "LIST_ZONE_TABLE", m -> {
            m.writeByte((byte) 1);
            m.writeAscii("1");
        });
        clickTile(-1);
        until(() -> find(SelectBox.class, b -> "maxNumberOfSlot".equals(b.getName())) != null);
        render(() -> {
            SelectBox<SelectBoxItem> slots = find(SelectBox.class, b -> "maxNumberOfSlot".equals(b.getName()));
            // Choice 0 is the two-seat option, as the server's maxNumberOfSlot of "2" and the two
            // client slots confirm.
            slots.setSelectedIndex(0);
            click(button("CREATE_TABLE"));
            return null;
        });
        until(() -> shown(AbstractGameTable.class) && table().getSlots() != null, 20);
        assertEquals(2, (int) render(() -> table().getSlots().size()));
        until(() -> table().getCPlayerSlotId() == 0 && table().currentPlayerIsTableOwner());
        CardTable t = server.getState().getWhere(server.getState().findAccount("alice")).table;
        assertEquals("2", t.attrs.get("maxNumberOfSlot"));
        assertEquals(3, t.betId);

        com.tellelor.game.network.InboundMessage pushed;
        // Pushes for other tables are skipped until one whose first short is the new table's
        // index.
        do {
            pushed = bob.await("TABLE_IN_ROOM_CHANGED");
        } while (pushed.readShort() != t.index);
    }

    @Test
    void anInvitationOpensTheTableDialogWithTheInvitersNameAndEntersHisTable() throws Exception {
        toZone("1");
        bob = bobInZone("1");
        int index = Integer.parseInt(ask(bob, "CREATE_RULE", m -> {
            m.writeAscii("1");
            m.writeByte((byte) 1);
            m.writeByte((byte) 0);
        }).readAscii());
        Account alice = server.getState().findAccount("alice");
        // The reply holds a player count then each player's long id; alice is the only other
        // player in the zone.
        com.tellelor.game.network.InboundMessage players = ask(bob, "LIST_ZONE_PLAYER", m -> { });
        assertEquals(1, players.readShort());
        assertEquals(alice.id, players.readLong());
        ask(bob, "INVITE_REQ", m -> m.writeLong(alice.id));
        // The invitation window's title is bob's full name followed by the localized INVITE_YOU
        // text.
        String title = server.getState().findAccount("bob").fullName + " " + App.getString("INVITE_YOU");
        until(() -> find(Window.class, w -> w.getTitleLabel().getText().toString().equals(title)) != null);
        press("ENTER_PLAY");
        until(() -> shown(AbstractGameTable.class) && table().getCPlayerSlotId() >= 0, 20);
        assertEquals(String.valueOf(index), render(() -> place().getId()));
    }

    @Test
    void theLastPathTheServerHoldsPutsThePlayerBackAtHisTable() throws Exception {
        toZone("1");
        Account alice = server.getState().findAccount("alice");
        CardTable t = room("1", 0).tables.get((short) 1);
        // Setting lastPath and pushing RELOAD makes the client enter the table the server has
        // stored for alice.
        alice.lastPath = t.path();
        server.push(new OutboundMessage("RELOAD"));
        until(() -> shown(AbstractGameTable.class) && table().getSlots() != null, 20);
        assertEquals("1", render(() -> place().getId()));
        assertEquals(t, server.getState().getWhere(alice).table);
    }
}

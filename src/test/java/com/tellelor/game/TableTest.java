/*
 * Checks card tables: each test starts in the lobby as alice, enters a zone table by its tile and
 * compares the game's table with the server's CardTable. Changes to server tables are made inside
 * synchronized(server.getState()). After each test, leave() restores countdownSeconds, ends any
 * running match so the seat frees, hides the chat box, closes bob and returns to the gate. The
 * zone helpers (toZone, clickTile, press, ask, bobInZone, tiles, room, prizes) come from ZoneTest.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.core.AbstractTableSlot;
import com.tellelor.game.core.CircleCountdown;
import com.tellelor.game.core.ListTablePlayerDialog;
import com.tellelor.game.core.ListZonePlayerDialog;
import com.tellelor.game.core.Zone;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.Account;
import com.tellelor.server.CardTable;
import com.tellelor.util.StringUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;

import static com.tellelor.game.Game.*;
import static com.tellelor.game.ZoneTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** At a card table: the runner of the stand-in server and the table the game shows. */
class TableTest {
    /**
     * Set only by tests that need a second player; leave() closes it when set.
     */
    private Peer bob;
    private Account alice;

    @BeforeEach
    void inTheLobby() throws Exception {
        toLobby("alice", "alice123");
        alice = server.getState().findAccount("alice");
    }

    @AfterEach
    void leave() throws Exception {
        // countdownSeconds is static, so a value a test set would otherwise carry into the next
        // one.
        CardTable.countdownSeconds = 10;
        synchronized (server.getState()) {
            // A match the base game runs never ends by itself: end it, so the seat is free again.
            CardTable t = serverTable();
            if (t != null && t.playing)
                t.endMatch(new byte[t.seats.length], new long[t.seats.length], "");
        }
        render(() -> {
            if (place() != null && place().chatbox != null)
                place().chatbox.hide();
            return null;
        });
        if (bob != null)
            bob.close();
        // Back to the gate, so the next test's toLobby starts from there.
        toGate();
    }

    private CardTable serverTable() {
        // getWhere gives null when alice is at no table, and then so does this method.
        com.tellelor.server.CardZone.Where w = server.getState().getWhere(alice);
        return w == null ? null : w.table;
    }

    /** The seat group of the slot id on the game's table. */
    private static AbstractTableSlot slot(int id) {
        return table().getSlot((byte) id);
    }

    /** Enters table index of the zone's chip room to watch, from its tile. */
    private static void watch(String zone, int index) throws Exception {
        toZone(zone);
        // Enters the tile at that index as a spectator and waits until the table is shown and
        // loaded.
        clickTile(index);
        press("ENTER_VIEW");
        until(() -> shown(com.tellelor.game.core.AbstractGameTable.class) && table().isLoaded(), 20);
    }

    /** Sits down with the first empty seat's button, as a player taps it. */
    private static void sit() throws Exception {
        render(() -> {
            // The first seat without a player is used; its first VisImageButton child is the sit
            // button.
            for (AbstractTableSlot s : table().getSlots())
                if (s.getPlayer() == null) {
                    click(child(s, VisImageButton.class));
                    break;
                }
            return null;
        });
        // A slot id of 0 or more means alice is seated; a spectator has -1.
        until(() -> table().getCPlayerSlotId() >= 0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Actor> T child(Group group, Class<T> type) {
        // Searches direct children only and returns the first instance of the type.
        for (Actor a : group.getChildren())
            if (type.isInstance(a))
                return (T) a;
        return null;
    }

    /** Sits, presses READY in the countdown and waits for the match. */
    private void sitAndStart() throws Exception {
        sit();
        // The READY button is there only during the countdown, so the wait is for it to be on the
        // stage.
        until(() -> table().startImmediateButton != null && table().startImmediateButton.getStage() != null);
        render(() -> {
            click(table().startImmediateButton);
            return null;
        });
        until(() -> table().isPlaying());
    }

    @Test
    void aTableShowsItsSeatsOwnerBalancesAndStateFromTheServer() throws Exception {
        watch("1", 2);
        CardTable t = serverTable();
        // Each server seat is compared: an empty seat shows no player, an occupied one the same
        // full name and formatted chips.
        for (CardTable.Seat s : t.seats) {
            Account p = s.player;
            if (p == null) {
                assertNull(render(() -> slot(s.id).getPlayer()));
                continue;
            }
            assertEquals(p.fullName, render(() -> slot(s.id).getPlayer().getFullName()));
            assertEquals(StringUtil.formatMoney(p.chipBalance),
                    render(() -> slot(s.id).getPlayer().getChipBalanceLabel().getText().toString()));
        }
        CardTable.Seat owner = t.seats[0];
        // Seat 0 is the owner and the player at seat 1 is not.
        assertTrue(render(() -> slot(owner.id).getPlayer().isOwner() && !slot(1).getPlayer().isOwner()));
        assertEquals("viewTable", render(() -> table().getState().code));
        // Watching gives the state code viewTable and no slot, -1.
        assertEquals(-1, (byte) render(() -> table().getCPlayerSlotId()));
    }

    @Test
    void sittingInAnEmptySeatCountsDownAndReadyStartsTheMatch() throws Exception {
        watch("maubinh", 1);
        sitAndStart();
        CardTable t = serverTable();
        assertTrue(t.playing);
        // alice's slot matches her server seat, the state is the game's begin state, and the
        // countdown is gone.
        assertEquals(t.seatOf(alice).id, (byte) render(() -> table().getCPlayerSlotId()));
        assertEquals(t.game.beginState(), (byte) render(() -> table().getState().id));
        assertNull(render(() -> table().matchCountdown));
    }

    @Test
    void leavingDuringAMatchIsRegisteredUndoneAndDoneWhenTheMatchEnds() throws Exception {
        watch("maubinh", 1);
        sitAndStart();
        CardTable t = serverTable();
        CardTable.Seat mine = t.seatOf(alice);
        // Three exits during a match: the first registers a leave and switches to watching, the
        // second undoes it, the third registers it again.
        exit();
        until(() -> App.getCPlayer().getCurrentMode() == App.MODE_VIEW);
        assertTrue(mine.leaving);
        exit();
        until(() -> App.getCPlayer().getCurrentMode() == App.MODE_PLAY);
        assertFalse(mine.leaving);
        exit();
        until(() -> App.getCPlayer().getCurrentMode() == App.MODE_VIEW);

        synchronized (server.getState()) {
            // Ending the match carries out the registered leave: alice goes back to the zone and
            // the server seat is freed.
            t.endMatch(new byte[t.seats.length], new long[t.seats.length], "");
        }
        until(() -> shown(Zone.class), 20);
        assertNull(t.seatOf(alice));
    }

    @Test
    void anEmptySeatInvitesAPlayerOfTheZone() throws Exception {
        // A long countdown keeps the seats waiting while the invite is made.
        CardTable.countdownSeconds = 600;
        watch("1", 1);
        sit();
        bob = bobInZone("1");
        render(() -> {
            // Once alice sits, an empty seat in invite mode opens the zone's player list.
            for (AbstractTableSlot s : table().getSlots())
                if (s.getPlayer() == null && s.isInviteMode()) {
                    click(child(s, VisImageButton.class));
                    break;
                }
            return null;
        });
        String bobName = server.getState().findAccount("bob").fullName;
        until(() -> find(ListZonePlayerDialog.class, d -> true) != null && label(bobName) != null);
        render(() -> {
            // The row of a listed player is named by his id; its image button invites him.
            Group row = find(ListZonePlayerDialog.class, d -> true).findActor(String.valueOf(bob.id));
            click(child(row, VisImageButton.class));
            return null;
        });
        // bob's INVITE holds alice's full name, the room id as a byte and the table index as a
        // short.
        InboundMessage invite = bob.await("INVITE");
        assertEquals(alice.fullName, invite.readString());
        assertEquals(serverTable().room.id, invite.readByte());
        assertEquals(serverTable().index, invite.readShort());
    }

    @Test
    void theOwnerKicksAPlayerWhoLeavesTheTableWithTheMessage() throws Exception {
        CardTable.countdownSeconds = 600;
        toZone("1");
        bob = bobInZone("1");
        // bob lists zone 1's tables, then creates one; the reply's ascii field is the new table's
        // index, and bob owns that table.
        ask(bob, "LIST_ZONE_TABLE", m -> {
            m.writeByte((byte) 1);
            m.writeAscii("1");
        });
        int index = Integer.parseInt(ask(bob, "CREATE_RULE", m -> {
            m.writeAscii("1");
            m.writeByte((byte) 0);
            m.writeByte((byte) 0);
        }).readAscii());
        until(() -> tiles().contains(index));
        clickTile(index);
        press("ENTER_PLAY");
        // alice enters bob's table to play and waits to be seated.
        until(() -> shown(com.tellelor.game.core.AbstractGameTable.class) && table().getCPlayerSlotId() >= 0, 20);

        ask(bob, "KICK_PLAYER", m -> m.writeLong(alice.id));
        // After KICK_PLAYER, alice is back in the zone with the owner's message, and the server
        // table seats her no longer.
        until(() -> place() instanceof Zone && label("The table owner asked you") != null, 20);
        assertNull(room("1", 0).tables.get((short) index).seatOf(alice));
    }

    @Test
    void theOwnerCanKickASeatedPlayerFromHisProfile() throws Exception {
        CardTable.countdownSeconds = 600;
        toZone("poker");
        clickTile(-1);
        // With tile -1, CREATE_TABLE makes a new table where alice sits as the owner.
        press("CREATE_TABLE");
        // Poker asks the seated owner to buy in; its dialog would take the click on KICK.
        until(() -> place() instanceof com.tellelor.game.core.AbstractGameTable && table().getCPlayerSlotId() >= 0
                && find(com.tellelor.game.core.BuyInDialog.class, d -> true) != null, 20);
        render(() -> {
            App.instance.ui.closeAllWindow();
            return null;
        });
        until(() -> shown(com.tellelor.game.core.AbstractGameTable.class));
        CardTable t = serverTable();
        CardTable.Seat companion = t.seats[1];
        // Seat 1 holds a player with the standIn flag set.
        assertTrue(companion.standIn);
        long id = companion.player.id;
        until(() -> slot(1).getPlayer() != null);
        // A fresh group is filled with the profile's buttons and put on the stage, so its last
        // button, KICK, can be clicked and then removed.
        Group buttons = new Group();
        render(() -> {
            // The buttons a player's profile shows at this table, here on the stage itself.
            table().fillPlayerProfileContextButton(buttons, id, "");
            App.instance.stage.addActor(buttons);
            return null;
        });
        assertEquals(App.getString("KICK"), render(() -> ((TextButton) buttons.getChildren().peek()).getText().toString()));
        render(() -> {
            click(buttons.getChildren().peek());
            buttons.remove();
            return null;
        });
        until(() -> slot(1).getPlayer() == null);
        // The kick empties seat 1 both on the game's table and on the server.
        assertNull(t.seats[1].player);
    }

    @Test
    void theSpectatorListFollowsPlayersAndTheSettingsShowBetAndAttribute() throws Exception {
        CardTable.countdownSeconds = 600;
        watch("poker", 1);
        sit();
        CardTable t = serverTable();
        bob = new Peer("bob", "bob12345");
        render(() -> {
            // The spectator list opens before bob arrives, so it must follow his coming and going.
            ListTablePlayerDialog.show(App.getString("TABLE_PLAYER.TITLE"));
            return null;
        });
        String bobName = server.getState().findAccount("bob").fullName;
        // ENTER_PATH_PLACE with the table's path, an empty string and a zero byte makes bob a
        // spectator.
        ask(bob, "ENTER_PATH_PLACE", m -> {
            m.writeAscii(t.path());
            m.writeString("");
            m.writeByte((byte) 0);
        });
        until(() -> table().getTablePlayers().containsKey(bob.id) && inDialog(bobName));
        // The tablePlayerCount label shows 1, bob being the only spectator.
        assertEquals("1", render(() -> ((Label) table().getUI().findActor("tablePlayerCount")).getText().toString()));

        // SET_CLIENT_MODE 1 moves bob out of the spectator list and into a seat.
        ask(bob, "SET_CLIENT_MODE", m -> m.writeByte((byte) 1));
        until(() -> !table().getTablePlayers().containsKey(bob.id) && !inDialog(bobName));
        until(() -> table().getSlotByPlayerId(bob.id) != null);
        render(() -> {
            App.instance.ui.closeAllWindow();
            // The settings form is opened through the zone's tb for this table.
            table().findPlace(Zone.class).tb.showConfigurationForm(table());
            return null;
        });
        until(() -> find(VisTextField.class, f -> "betAmt".equals(f.getName())) != null);
        // The fields are compared with startsWith, so text after the number does not matter.
        assertTrue(render(() -> find(VisTextField.class, f -> "betAmt".equals(f.getName())).getText()
                .startsWith(String.valueOf(t.betAmount()))));
        assertTrue(render(() -> find(VisTextField.class, f -> "maxBet".equals(f.getName())).getText()
                .startsWith(t.attrs.get("maxBet"))));
    }

    private static boolean inDialog(String name) {
        ListTablePlayerDialog dialog = find(ListTablePlayerDialog.class, d -> true);
        return find(Label.class, l -> name.equals(l.getText().toString()) && l.isDescendantOf(dialog)) != null;
    }

    @Test
    void aQuickMessageAndAnEmoticonReachEveryoneAndShowOverTheSendersSeat() throws Exception {
        CardTable.countdownSeconds = 600;
        watch("1", 1);
        sit();
        CardTable t = serverTable();
        bob = new Peer("bob", "bob12345");
        ask(bob, "ENTER_PATH_PLACE", m -> {
            m.writeAscii(t.path());
            m.writeString("");
            m.writeByte((byte) 0);
        });
        render(() -> {
            place().showChatbox();
            return null;
        });
        // Takes the first of the app's quick messages.
        String quote = App.instance.quotes.getFirst();
        Thread.sleep(1000); // the chat box slides in
        render(() -> {
            // The chat box's tabs are actors named "1" and "2".
            click(place().chatbox.findActor("1")); // the quotes tab
            return null;
        });
        until(() -> find(TextButton.class, b -> quote.equals(b.getText().toString())) != null);
        render(() -> {
            click(find(TextButton.class, b -> quote.equals(b.getText().toString())));
            return null;
        });
        byte seat = t.seatOf(alice).id;
        // The quote shows in a group over alice's seat.
        until(() -> child(slot(seat), Group.class) != null && label(quote) != null
                && label(quote).isDescendantOf(slot(seat)));
        InboundMessage line = bob.await("CHAT.MSG");
        // bob's CHAT.MSG carries the channel byte 4, then alice's full name and the quote.
        assertEquals(4, line.readByte());
        assertEquals(alice.fullName, line.readString());
        assertEquals(quote, line.readString());

        // The emoticon shows for 5 s; sent again after that, it shows again.
        Callable<Boolean> emoticonShown = () -> {
            // Compares drawables by identity with App.getDrawable.
            for (Actor a : slot(seat).getChildren())
                if (a instanceof VisImage && ((VisImage) a).getDrawable() == App.getDrawable("emoticon005"))
                    return true;
            return false;
        };
        // Two rounds: each waits for the earlier emoticon to go, then sends it again and waits for
        // it to show.
        for (int sent = 0; sent < 2; sent++) {
            until(() -> !emoticonShown.call(), 10);
            render(() -> {
                place().showChatbox();
                return null;
            });
            Thread.sleep(1000);
            render(() -> {
                click(place().chatbox.findActor("2")); // the emoticons tab
                return null;
            });
            Thread.sleep(1000);
            render(() -> {
                // The button is found by the identity of its image with the skin's emoticon005.
                click(find(VisImageButton.class, b -> b.getStyle().imageUp
                        == com.kotcrab.vis.ui.VisUI.getSkin().getDrawable("emoticon005")));
                return null;
            });
            until(emoticonShown);
        }
    }

    @Test
    void aSeatsBalanceChangeShowsAndAMatchChangesTheOwnBalances() throws Exception {
        watch("maubinh", 1);
        sitAndStart();
        CardTable t = serverTable();
        CardTable.Seat bot = null;
        // Keeps the last seat whose standIn flag is set.
        for (CardTable.Seat s : t.seats)
            if (s.standIn)
                bot = s;
        CardTable.Seat standIn = bot, mine = t.seatOf(alice);
        synchronized (server.getState()) {
            // The chip change is made and pushed under the lock, and the seat's label must show
            // it.
            standIn.player.chipBalance = 1234567;
            t.pushSeatBalance(standIn);
        }
        until(() -> slot(standIn.id).getPlayer().getChipBalanceLabel().getText().toString()
                .equals(StringUtil.formatMoney(1234567)));

        long chips = alice.chipBalance;
        int transactions = alice.transactions.size();
        // Indexed by seat id: alice wins 800 and the other seat loses 800, with grades 11 and 12.
        long[] earnings = new long[t.seats.length];
        byte[] grades = new byte[t.seats.length];
        earnings[mine.id] = 800;
        earnings[standIn.id] = -800;
        grades[mine.id] = 11;
        grades[standIn.id] = 12;
        synchronized (server.getState()) {
            t.endMatch(grades, earnings, "");
        }
        // prizes sums what the match-end transactions added to alice's balance; with 5,000 chips
        // and no prize, her balance must reach 5,800.
        long prize = prizes(alice, transactions);
        until(() -> App.getCPlayer().getChipBalance() == chips + 800 + prize && !table().isPlaying());
        assertEquals("waitStart", render(() -> table().getState().code));
        // The seat label shows chips + 800 without the prize.
        assertEquals(StringUtil.formatMoney(chips + 800), render(() -> slot(mine.id).getPlayer().getChipBalanceLabel().getText().toString()));
        // The first new transaction is of type GAME.
        assertEquals("GAME", alice.transactions.get(transactions).type);
    }

    @Test
    void pauseAndResumeKeepThePlayerAtTheTable() throws Exception {
        CardTable.countdownSeconds = 600;
        watch("1", 1);
        sit();
        CardTable t = serverTable();
        render(() -> {
            App.instance.pause();
            return null;
        });
        // Pausing frees alice's server seat and switches her to watching; resuming seats her again
        // at the same table.
        until(() -> t.seatOf(alice) == null && App.getCPlayer().getCurrentMode() == App.MODE_VIEW);
        render(() -> {
            App.instance.resume();
            return null;
        });
        until(() -> t.seatOf(alice) != null && table().getCPlayerSlotId() == t.seatOf(alice).id);
        assertEquals(t, serverTable());
    }

    @Test
    void turnsAndTheCountdownFollowSetTurn() throws Exception {
        CardTable.countdownSeconds = 600;
        watch("1", 2);
        sit();
        CardTable t = serverTable();
        byte mine = t.seatOf(alice).id;
        // Sitting starts the match countdown.
        assertNotNull(render(() -> table().matchCountdown));
        synchronized (server.getState()) {
            // Slot -2 with 0 seconds removes the countdown.
            turn(t, -2, 0);
        }
        until(() -> table().matchCountdown == null);

        synchronized (server.getState()) {
            turn(t, mine, 20);
        }
        // A turn for alice's seat rings her seat and makes it her turn.
        until(() -> ring(mine) && table().isCPlayerTurn());
        synchronized (server.getState()) {
            turn(t, 0, 20);
        }
        until(() -> ring(0) && !ring(mine) && !table().isCPlayerTurn());
        synchronized (server.getState()) {
            turn(t, -1, 15);
        }
        // Slot -1 with 15 seconds rings every seat.
        until(() -> ring(0) && ring(1) && ring(mine));
        synchronized (server.getState()) {
            turn(t, 1, 0);
        }
        // Slot 1 with 0 seconds removes only seat 1's ring.
        until(() -> ring(0) && !ring(1) && ring(mine));
        synchronized (server.getState()) {
            turn(t, mine, -10);
        }
        // Negative seconds for alice's seat remove her ring and end her turn.
        until(() -> ring(0) && ring(1) && !ring(mine) && !table().isCPlayerTurn());
    }

    /** A SET_TURN push to the table (slot -2: the countdown, no match seconds). */
    private static void turn(CardTable t, int slot, int seconds) throws Exception {
        // SET_TURN is a slot byte and a seconds short, plus a zero short for every slot but -2.
        OutboundMessage m = new OutboundMessage("SET_TURN");
        m.writeByte((byte) slot);
        m.writeShort((short) seconds);
        if (slot != -2)
            m.writeShort((short) 0);
        t.push(m);
    }

    private static boolean ring(int slot) {
        // A seat rings while it holds a CircleCountdown child.
        return child(slot(slot), CircleCountdown.class) != null;
    }
}

/*
 * Checks the game's social features against the server running in the same process: private
 * messages, world and zone chat, friends, friend requests and followers, the top rich ranking, the
 * event board and the pop-ups raised at a game's end. Before each test alice logs in. The UI is
 * driven by finding actors and pressing or typing into them inside render. Peer connections play
 * the other players: they send protocol messages and read the pushes the game's actions cause. The
 * count helper compares how many messages of one code the server received before and after an
 * action, which shows what the game sent.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.callback.ImCallback;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.kotcrab.vis.ui.widget.VisImage;
import com.tellelor.game.callback.ManageFriendCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.place.FriendDialog;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.IM;
import com.tellelor.game.place.PlayerProfileExclusiveDialog;
import com.tellelor.game.place.EventNotificationDialog;
import com.tellelor.game.callback.ShowEventNotificationCallback;
import com.tellelor.server.ServerState;
import com.tellelor.server.Social;
import com.tellelor.game.place.TopRichPanel;
import com.tellelor.game.callback.ShowTopRichCallback;
import com.tellelor.util.StringUtil;
import com.tellelor.game.place.IMSlot;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.RemoteDataDialog;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.tellelor.game.ui.PlayerListDialog;
import com.tellelor.server.Account;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

class SocialTest {

    /** Players of these tests only: dave and erin write to alice, pal01..pal12 fill pages. */
    @BeforeAll
    static void players() throws Exception {
        // Called before any account is looked up, since account() reads through server.
        start();
        // The seed is loaded at most once: if dave already exists, the whole block is skipped, so
        // ids 3001 and up are not loaded a second time.
        if (account("dave") != null)
            return;
        // Each account is a nick line followed by tab-indented key==value lines; the values set
        // here, such as dave's chips and male flag, are what later assertions read back through
        // Account fields.
        StringBuilder seed = new StringBuilder("dave\n\tid==3001\n\tpassword==dave1234\n\tfullName==DaveLe\n\tmale==1\n\tchip==700\n"
                + "erin\n\tid==3002\n\tpassword==erin1234\n\tfullName==ErinVo\n\tmale==0\n\tstar==90\n");
        // With %02d, i = 7 gives the nick pal07, id 3100 + 7 = 3107 and full name Pal07, which the
        // search test types and then finds.
        for (int i = 1; i <= 12; i++)
            seed.append(String.format("pal%02d\n\tid==%d\n\tpassword==pal12345\n\tfullName==Pal%02d\n", i, 3100 + i, i));
        // The text is turned into UTF-8 bytes and handed to loadAccounts as a stream.
        server.getState().loadAccounts(new ByteArrayInputStream(seed.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @BeforeEach
    void aliceInTheLobby() throws Exception {
        // Each test begins from a fresh login, so a window or conversation left by an earlier test
        // does not decide the next one.
        logIn("alice", "alice123");
    }

    private static Account account(String nick) {
        // Gives null for an unknown nick, which the check in players() relies on.
        return server.getState().findAccount(nick);
    }

    private static Peer bob() throws Exception {
        // bob's password is read from his loaded account rather than written here.
        return new Peer("bob", account("bob").password);
    }

    private static OutboundMessage message(long to, String text) throws Exception {
        // The PM.NEW body is the receiver's id as a long followed by the text.
        OutboundMessage m = new OutboundMessage("PM.NEW");
        m.writeLong(to);
        m.writeString(text);
        return m;
    }

    private static int unread() throws Exception {
        // Read inside render, like the other reads of game objects here.
        return render(() -> App.getCPlayer().getMailUnreadCount());
    }

    /** The shown label that has exactly this text, or null. */
    private static Label shows(String text) {
        // A label counts only when it is visible and still on a stage, so the labels of hidden or
        // removed dialogs never match.
        return find(Label.class, l -> l.isVisible() && l.getStage() != null && l.getText().toString().equals(text));
    }

    /** The image button on the stage whose icon is that skin drawable, inside the given group. */
    private static VisImageButton icon(Group in, String drawable) {
        // Matches on the start of the drawable's string form, because the style holds a drawable
        // object rather than its name.
        return find(VisImageButton.class, b -> b.isDescendantOf(in) && String.valueOf(b.getStyle().imageUp).startsWith(drawable));
    }

    /** Opens the message window and the conversation with the player, as a click on its row. */
    private static void openConversation(long playerId) throws Exception {
        // ImCallback is called only when no IM window exists yet, so a second call does not open a
        // second window.
        if (render(() -> IM.instance == null))
            render(() -> {
                new ImCallback(null).call();
                return null;
            });
        render(() -> App.instance.stage.mouseMoved(1, 1));        // the mouse rests on the title, off the lists
        // The row, named by the player's id, must also have a height above zero: press aims at the
        // actor's centre, and a row not yet laid out has no area to hit.
        until(() -> IM.instance != null && IM.instance.slotList.findActor(String.valueOf(playerId)) != null
                && IM.instance.slotList.findActor(String.valueOf(playerId)).getHeight() > 0);
        // Checking and pressing happen in the same loop, so the button is pressed again on each
        // check until the selected slot is that player, rather than trusting one press that may
        // miss a moving row.
        until(() -> {
            IMSlot open = IM.instance.slotList.getSelectedSlot();
            if (open == null || open.getPlayerId() != playerId)
                press(((IM.IMSlotWidget) IM.instance.slotList.findActor(String.valueOf(playerId))).getPlayerButton());  // again while it slides in
            return open != null && open.getPlayerId() == playerId;
        });
    }

    /** Whether the open conversation shows a message with this text. */
    private static boolean inConversation(String text) {
        // Compares the exact text of labels under the chat panel, so callers pass text as it is
        // shown after trimming.
        return find(Label.class, l -> l.isDescendantOf(IM.instance.chatPanel) && l.getText().toString().equals(text)) != null;
    }

    @Test
    void aMessageReachesTheOtherPlayerLiveAndRaisesTheUnreadBadge() throws Exception {
        // dave writes to alice while online; the message must raise her badge, then her reply must
        // reach him as a push.
        long alice = account("alice").id;
        try (Peer dave = new Peer("dave", "dave1234")) {
            // The badge is checked relative to this value, since earlier tests may have left
            // unread mail.
            int before = unread();
            // dave's first PM.UNREAD is 0, which the check after alice's reply compares with 1.
            assertEquals(0, dave.await("PM.UNREAD").readInt());     // at login
            // PM.SUBS goes out with send, which awaits no reply, so the test waits until the
            // server's count of that code grows before dave writes.
            long subscribed = count("PM.SUBS");
            dave.send(new OutboundMessage("PM.SUBS"));                 // dave's message window is open
            until(() -> count("PM.SUBS") > subscribed);
            dave.request(message(alice, "are you there?"));
            // The badge label must read one more than before: with 3 unread before, it must show
            // "4".
            until(() -> String.valueOf(before + 1).equals(text("cplayerMailUnreadCount")));

            // Opens the window before openConversation, which then finds IM.instance set and does
            // not open it again.
            render(() -> {
                new ImCallback(null).call();
                return null;
            });
            openConversation(dave.id);
            until(() -> inConversation("are you there?"));
            // Opening the conversation reads dave's message, so the count falls back to its
            // earlier value.
            until(() -> before == App.getCPlayer().getMailUnreadCount());

            render(() -> {
                // The text is typed with spaces around it, and dave later receives "yes, here", so
                // the sent text is trimmed.
                type(find(VisTextField.class, f -> f.isDescendantOf(IM.instance.chatPanel)), " yes, here ");
                IM.instance.chatPanel.call();
                return null;
            });
            // PM.CREATE carries the sender's id, the sender's full name and the text, in that
            // order.
            InboundMessage created = dave.await("PM.CREATE");
            assertEquals(alice, created.readLong());
            assertEquals("AliceTran", created.readString());
            assertEquals("yes, here", created.readString());
            // dave's unread count goes from 0 at login to 1 after alice's reply.
            assertEquals(1, dave.await("PM.UNREAD").readInt());
            until(() -> inConversation("yes, here"));

            dave.request(message(alice, "great"));
            until(() -> inConversation("great"));
            // The slot's last content follows the newest message of the conversation.
            assertEquals("great", render(() -> IM.instance.slotList.getSlot(dave.id).getLastContent()));
        }
    }

    /** The line of the chat box that shows the text, or null. */
    private static VisLabel chatLine(ChatBox box, String text) {
        // Every child of contentTable is cast to VisLabel; endsWith is used because each line
        // starts with the sender's coloured name before the text.
        for (Actor line : box.contentTable.getChildren())
            if (((VisLabel) line).getText().toString().endsWith(text))
                return (VisLabel) line;
        return null;
    }

    @Test
    void aPlaceChatLineOfOnePlayerShowsForTheOtherAndOwnLinesAreColoured() throws Exception {
        try (Peer bob = bob()) {
            // bob subscribes to the world channel first, so his own line comes back to him and the
            // await below can see it.
            OutboundMessage subscribe = new OutboundMessage("CHAT.SUBS");
            subscribe.writeByte(ChatBox.CHANNEL_WORLD);
            bob.request(subscribe);
            // Sent before alice opens her chat box: the line must still show once the box opens,
            // so the box shows world lines that came earlier.
            bob.send(chatSend("said before alice came " + bob.id, ChatBox.CHANNEL_WORLD));
            // Awaiting the echo shows the line was handled before alice's box opens.
            bob.await("CHAT.MSG");

            ChatBox box = render(() -> {
                place().showChatbox();
                return place().chatbox;
            });
            until(() -> chatLine(box, "said before alice came " + bob.id) != null);

            bob.send(chatSend("hello alice", ChatBox.CHANNEL_WORLD));
            bob.await("CHAT.MSG");
            until(() -> chatLine(box, "hello alice") != null);
            String others = render(() -> chatLine(box, "hello alice").getText().toString());
            // Another player's line is a colour tag, his full name and a colon, the closing tag []
            // and then the text.
            assertEquals("[#5AD346ff]" + account("bob").fullName + ":[] hello alice", others);

            render(() -> {
                // The text is typed with spaces around it; bob receives "hi bob", so the sent line
                // is trimmed.
                type(box.textField, "  hi bob ");
                click(box.sendButton);
                return null;
            });
            // CHAT.MSG layout: channel byte, sender's full name, text, an ascii field and a byte
            // that are skipped, then the sender's id.
            InboundMessage line = bob.await("CHAT.MSG");
            assertEquals(ChatBox.CHANNEL_WORLD, line.readByte());
            assertEquals("AliceTran", line.readString());
            assertEquals("hi bob", line.readString());
            line.readAscii();
            line.readByte();
            assertEquals(account("alice").id, line.readLong());
            until(() -> chatLine(box, "hi bob") != null);
            // alice's own line uses a different colour tag from the one on bob's line above.
            assertEquals("[#DDCB47ff]AliceTran:[] hi bob", render(() -> chatLine(box, "hi bob").getText().toString()));
            // Sending empties the text field.
            assertEquals("", render(() -> box.textField.getText()));
            render(() -> {
                box.hide();
                return null;
            });
            // The box counts as hidden only once it has left the stage.
            until(() -> box.getStage() == null);
        }
    }

    /**
     * CHAT.SEND takes the text first and the channel byte after it, the reverse of how CHAT.MSG
     * starts.
     */
    private static OutboundMessage chatSend(String text, byte channel) throws Exception {
        OutboundMessage m = new OutboundMessage("CHAT.SEND");
        m.writeString(text);
        m.writeByte(channel);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T> T member(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Taps the actor itself, as a click on it does, even where a floating panel lies over it. */
    private static void press(Actor button) {
        // The actor's centre in stage coordinates, which is where a real click on it would land.
        Vector2 p = button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2));
        // fire hands the events to this actor and its ancestors directly instead of hit-testing
        // the stage, so an overlapping panel cannot take them; touchDown and then touchUp make up
        // one click for click listeners.
        for (InputEvent.Type type : new InputEvent.Type[] {InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
            InputEvent event = new InputEvent();
            event.setType(type);
            // The stage and the coordinates are set so that listeners reading them see the centre
            // point.
            event.setStage(button.getStage());
            event.setStageX(p.x);
            event.setStageY(p.y);
            button.fire(event);
        }
    }

    private static long count(String code) {
        // Counts every recorded message with that code, so callers compare a count taken before an
        // action with one taken after it.
        return server.getReceivedCodes().stream().filter(code::equals).count();
    }

    @Test
    void aConversationStartsFromAPlayerSearchAnEmptyMessageSendsNothingAndDeletingDropsOnlyOurSide() throws Exception {
        Account pal = account("pal07");
        render(() -> {
            new ImCallback(null).call();
            return null;
        });
        // Waits until the window is on the stage and has no running actions, so its add button is
        // pressed after it stops moving.
        until(() -> IM.instance != null && IM.instance.getStage() != null && !IM.instance.hasActions());
        render(() -> {
            // addButton is a private field and is reached through member.
            press(member(IM.instance, "addButton"));
            return null;
        });
        until(() -> find(PlayerListDialog.class, d -> true) != null);
        render(() -> {
            PlayerListDialog players = find(PlayerListDialog.class, d -> true);
            type(find(VisTextField.class, f -> f.isDescendantOf(players)), "pal07");
            // After typing, the search is run by calling changeKeyword directly.
            players.changeKeyword();
            return null;
        });
        // The Pal07 label must sit inside the search dialog, so a label with the same text
        // elsewhere is not pressed.
        until(() -> label("Pal07") != null && label("Pal07").isDescendantOf(find(PlayerListDialog.class, d -> true)));
        render(() -> {
            press(label("Pal07"));
            return null;
        });
        until(() -> IM.instance.slotList.getSelectedSlot() != null && IM.instance.slotList.getSelectedSlot().getPlayerId() == pal.id);
        // The conversation opened from a search row carries the player's gender.
        assertTrue(render(() -> IM.instance.slotList.getSelectedSlot().isMale()));

        long sent = count("PM.NEW");
        render(() -> {
            VisTextField text = find(VisTextField.class, f -> f.isDescendantOf(IM.instance.chatPanel));
            // A blank message is sent first; the PM.NEW count then grows by exactly one, so only
            // "hello pal" was sent.
            type(text, "   ");
            IM.instance.chatPanel.call();
            type(text, "hello pal");
            IM.instance.chatPanel.call();
            return null;
        });
        until(() -> inConversation("hello pal"));
        assertEquals(sent + 1, count("PM.NEW"));

        render(() -> {
            ((IM.IMSlotWidget) IM.instance.slotList.findActor(String.valueOf(pal.id))).getCheckBox().setChecked(true);
            press(member(IM.instance, "delButton"));
            return null;
        });
        until(() -> button("YES") != null);
        render(() -> {
            press(button("YES"));
            return null;
        });
        until(() -> IM.instance.slotList.getSlot(pal.id) == null);
        // Fresh connections for both players check the server: pal07 still has alice as his only
        // partner, while alice's list no longer holds pal07.
        try (Peer them = new Peer("pal07", "pal12345"); Peer us = new Peer("alice", "alice123")) {
            assertEquals(List.of(account("alice").id), conversations(them));
            assertFalse(conversations(us).contains(pal.id));
        }
    }

    /** The partners of the peer's conversations (PM.LIST type 2). */
    private static List<Long> conversations(Peer peer) throws Exception {
        OutboundMessage list = new OutboundMessage("PM.LIST");
        list.writeByte((byte) 2);
        list.writeByte((byte) 0);
        list.writeByte((byte) 15);
        InboundMessage reply = peer.request(list);
        List<Long> ids = new ArrayList<>();
        // The reply starts with a count byte; each entry is a long, the partner's id as a second
        // long, two strings and a byte, and only the partner's id is kept.
        for (int n = reply.readByte(); n > 0; n--) {
            reply.readLong();
            ids.add(reply.readLong());
            reply.readString();
            reply.readString();
            reply.readByte();
        }
        return ids;
    }

    @Test
    void aConversationsHistoryComesTenAtATimeOlderOnesAtTheTop() throws Exception {
        long alice = account("alice").id;
        // pal08 sends twelve messages m1 to m12 and pal09 one, so there is another conversation to
        // switch to.
        try (Peer pal = new Peer("pal08", "pal12345"); Peer other = new Peer("pal09", "pal12345")) {
            for (int i = 1; i <= 12; i++)
                pal.request(message(alice, "m" + i));
            other.request(message(alice, "hi"));
            openConversation(pal.id);
            // Only ten messages come at first: of m1 to m12 the newest ten, m3 to m12, show, and
            // m1 and m2 stay back.
            until(() -> inConversation("m12") && inConversation("m3"));
            assertFalse(render(() -> inConversation("m2")));

            // Switching to another conversation and back opens pal08's again.
            openConversation(other.id);
            openConversation(pal.id);
            until(() -> inConversation("m12"));
            // With the count taken before a half-second pause, an unchanged count shows the
            // reopening sent no PM.LIST.
            long lists = count("PM.LIST");
            Thread.sleep(500);
            assertFalse(render(() -> inConversation("m2")));   // opening it again fetches no older page
            assertEquals(lists, count("PM.LIST"));

            render(() -> {
                // Loading more fetches the next older page, which brings in the remaining m1 and
                // m2.
                IM.instance.slotList.getSelectedSlot().loadMoreMessage();      // scrolled to the top
                return null;
            });
            until(() -> inConversation("m1") && inConversation("m2"));
        }
    }

    /** Opens another player's profile as an avatar or a list row does, and waits for it. */
    private static void openProfile(long playerId) throws Exception {
        render(() -> {
            new ShowProfileCallback(playerId, null).call();
            return null;
        });
        // Waits for the profile dialog, for no exclusive dialog still animating, and for the
        // friend button in either state, which shows the friendship state has arrived.
        until(() -> find(PlayerProfileExclusiveDialog.class, d -> true) != null && find(ExclusiveDialog.class, Actor::hasActions) == null
                && (button("FRIEND.ADD") != null || button("FRIEND.DELETE") != null));
    }

    /** The first actor of that type inside the group that passes the test, or null. */
    private static <T extends Actor> T inside(Group group, Class<T> type, java.util.function.Predicate<T> test) {
        // Gives whatever find returns first among matching actors.
        return find(type, a -> a.isDescendantOf(group) && test.test(a));
    }

    /** The player button of a list (friends, search, requests) that shows the name, or null. */
    private static Button playerButton(Group in, String name) {
        // List rows are buttons whose user object is a Long and which hold a label with exactly
        // the name.
        return find(Button.class, b -> b.isDescendantOf(in) && b.getUserObject() instanceof Long
                && inside(b, Label.class, l -> l.getText().toString().equals(name)) != null);
    }

    @Test
    void aFriendIsAddedAndRemovedFromTheProfileAndListedWithOnlineStateAndGender() throws Exception {
        Account alice = account("alice"), dave = account("dave");
        // dave stays connected for the whole test, so his row shows him online.
        try (Peer daveOnline = new Peer("dave", "dave1234")) {
            openProfile(dave.id);
            assertNotNull(render(() -> shows(dave.fullName)));
            // The profile shows dave's chips formatted with formatMoney.
            assertNotNull(render(() -> shows(StringUtil.formatMoney(dave.chipBalance))));
            assertNotNull(render(() -> button("SEND_MESSAGE")));
            assertNotNull(render(() -> button("TRANSFER")));
            render(() -> {
                // Adding a friend turns the button into FRIEND.DELETE, and the server's list then
                // holds dave.
                press(button("FRIEND.ADD"));
                return null;
            });
            until(() -> button("FRIEND.DELETE") != null);
            assertTrue(friendsOf("alice").contains(dave.id));

            render(() -> {
                // Windows are closed first, so the profile does not lie over the friend list.
                App.instance.ui.closeAllWindow();
                new ManageFriendCallback().call();
                return null;
            });
            until(() -> find(FriendDialog.class, d -> true) != null
                    && playerButton(find(FriendDialog.class, d -> true), dave.fullName) != null);
            Button row = render(() -> playerButton(find(FriendDialog.class, d -> true), dave.fullName));
            // With dave connected, his name in the row is drawn in the colour 0xffff33ff.
            assertEquals(new Color(0xffff33ff), render(() -> inside(row, Label.class, l -> l.getText().toString().equals(dave.fullName)).getColor()));
            // The gender icon is the row's image whose drawable name starts with "ic_"; dave was
            // seeded with male==1 and shows ic_male.
            assertEquals("ic_male", render(() -> String.valueOf(inside(row, VisImage.class, i -> i.getDrawable() != null
                    && String.valueOf(i.getDrawable()).startsWith("ic_")).getDrawable())));

            render(() -> {
                // Pressing the row opens dave's profile again, where SEND_MESSAGE opens a
                // conversation with him.
                press(row);
                return null;
            });
            until(() -> button("FRIEND.DELETE") != null && find(ExclusiveDialog.class, Actor::hasActions) == null);
            render(() -> {
                press(button("SEND_MESSAGE"));
                return null;
            });
            until(() -> IM.instance != null && IM.instance.slotList.getSelectedSlot() != null
                    && IM.instance.slotList.getSelectedSlot().getPlayerId() == dave.id);

            render(() -> {
                App.instance.ui.closeAllWindow();
                return null;
            });
            // Waits until no exclusive dialog is left, so openProfile's wait sees the newly opened
            // profile and not the closing one.
            until(() -> find(ExclusiveDialog.class, d -> true) == null);
            openProfile(dave.id);
            render(() -> {
                press(button("FRIEND.DELETE"));
                return null;
            });
            until(() -> button("FRIEND.ADD") != null);
            // Deleting turns the button back into FRIEND.ADD and removes dave from the server's
            // list.
            assertFalse(friendsOf("alice").contains(dave.id));
        }
    }

    /** The friends of the account, as the stand-in's FRIEND.LIST tab 1 gives them to a second connection. */
    private static List<Long> friendsOf(String nick) throws Exception {
        // Each call opens its own connection with the account's stored password and closes it on
        // return.
        try (Peer peer = new Peer(nick, account(nick).password)) {
            OutboundMessage list = new OutboundMessage("FRIEND.LIST");
            list.writeByte((byte) 1);
            list.writeString("");
            list.writeShort((short) 1);
            list.writeByte((byte) 100);
            InboundMessage reply = peer.request(list);
            List<Long> ids = new ArrayList<>();
            // The reply starts with a count byte; each entry is an id followed by a string, a
            // byte, a short, an ascii field, two longs and a byte, and only the id is kept.
            for (int n = reply.readByte(); n > 0; n--) {
                ids.add(reply.readLong());
                reply.readString();
                reply.readByte();
                reply.readShort();
                reply.readAscii();
                reply.readLong();
                reply.readLong();
                reply.readByte();
            }
            return ids;
        }
    }

    @Test
    void aFriendRequestIsAcceptedFromItsTabAndTheFollowersListShowsWhoAddedUs() throws Exception {
        Account erin = account("erin");
        try (Peer peer = new Peer("erin", "erin1234")) {
            // erin asks alice for friendship with her id and full name, and her connection closes
            // before alice opens her list.
            OutboundMessage add = new OutboundMessage("FRIEND.CREATE");
            add.writeLong(account("alice").id);
            add.writeString("AliceTran");
            peer.request(add);
        }
        render(() -> {
            new ManageFriendCallback().call();
            return null;
        });
        // Waits for the friend dialog to stop animating and for its FRIEND_REQUEST tab.
        until(() -> find(FriendDialog.class, d -> !d.hasActions()) != null && button("FRIEND_REQUEST") != null);
        render(() -> {
            press(button("FRIEND_REQUEST"));
            return null;
        });
        until(() -> playerButton(find(FriendDialog.class, d -> true), erin.fullName) != null);
        render(() -> {
            // Selecting erin's row and then the dialog's private addButton accepts her request,
            // which takes her row off the requests tab.
            press(playerButton(find(FriendDialog.class, d -> true), erin.fullName));
            press(member(find(FriendDialog.class, d -> true), "addButton"));
            return null;
        });
        until(() -> playerButton(find(FriendDialog.class, d -> true), erin.fullName) == null);
        // Each poll of friendsOf opens a new connection to read the server's list.
        until(() -> friendsOf("alice").contains(erin.id));

        render(() -> {
            App.instance.ui.closeAllWindow();
            // Opens the followers list through the app's own URI; erin added alice, so her name
            // must show in it.
            App.openCustomizedURI("vh://listFollower");
            return null;
        });
        until(() -> find(RemoteDataDialog.class, d -> true) != null && shows(erin.fullName) != null);
    }

    /** The texts of the labels inside the group, in drawing order. */
    private static List<String> texts(Group group) {
        // Walks the tree depth first, so nested labels come in the order the children are drawn.
        List<String> texts = new ArrayList<>();
        for (Actor child : group.getChildren())
            if (child instanceof Label)
                texts.add(((Label) child).getText().toString());
            else if (child instanceof Group)
                texts.addAll(texts((Group) child));
        return texts;
    }

    /** The full names of the top rich panel on the stage, in rank order. */
    private static List<String> ranked() {
        // Only a panel on the stage that already has children counts, so an empty or removed panel
        // gives no names.
        TopRichPanel panel = find(TopRichPanel.class, p -> p.getStage() != null && p.hasChildren());
        List<String> names = new ArrayList<>();
        // Keeps only texts equal to some account's full name, dropping ranks, amounts and
        // headings.
        if (panel != null)
            for (String text : texts(panel))
                if (server.getState().getAccounts().stream().anyMatch(a -> a.fullName.equals(text)))
                    names.add(text);
        return names;
    }

    private static List<String> richest(java.util.function.ToLongFunction<Account> balance) {
        List<Account> accounts = server.getState().getAccounts();
        // Sorts by the given balance, highest first; List.sort is stable, so accounts with equal
        // balances keep their order. subList(0, 3) needs at least three accounts.
        accounts.sort(java.util.Comparator.comparingLong(balance).reversed());
        List<String> names = new ArrayList<>();
        for (Account a : accounts.subList(0, 3))
            names.add(a.fullName);
        return names;
    }

    @Test
    void theTopRichPlayersAreRankedByChipsAndByStars() throws Exception {
        render(() -> {
            new ShowTopRichCallback().call();
            return null;
        });
        for (String tab : new String[] {"CHIP", "STAR"}) {
            // Waits for the tab button, for no window still animating and for at least three names
            // before pressing.
            until(() -> button("TOP_RICH." + tab) != null && find(Window.class, Actor::hasActions) == null && ranked().size() >= 3);
            Thread.sleep(300);           // the game drops a request sent again within 200 ms
            render(() -> {
                press(button("TOP_RICH." + tab));
                return null;
            });
            // The panel's first three names must equal the three richest accounts by chips on the
            // CHIP tab and by stars on the STAR tab.
            until(() -> ranked().size() >= 3 && ranked().subList(0, 3).equals(richest(a -> tab.equals("CHIP") ? a.chipBalance : a.starBalance)));
        }
        // A player's avatar opens his profile.
        String name = render(() -> ranked().get(1));
        // The account whose full name is the second ranked name.
        Account second = server.getState().getAccounts().stream().filter(a -> a.fullName.equals(name)).findFirst().get();
        render(() -> {
            // The name label's parent is the player's cell, and the first Button inside it is the
            // avatar that opens the profile.
            Group cell = find(Label.class, l -> l.getText().toString().equals(second.fullName) && l.isDescendantOf(find(TopRichPanel.class, p -> p.hasChildren()))).getParent();
            press(inside(cell, Button.class, b -> true));
            return null;
        });
        until(() -> find(PlayerProfileExclusiveDialog.class, d -> true) != null && shows(second.fullName) != null
                && (button("FRIEND.ADD") != null || button("FRIEND.DELETE") != null));
    }

    private static TextButton category(String name) {
        // Finds the category button by its exact text.
        return find(TextButton.class, b -> b.getText().toString().equals(name));
    }

    @Test
    void theEventBoardShowsThePostsByCategoryAndAPostOpensItsLink() throws Exception {
        render(() -> {
            new ShowEventNotificationCallback().call();
            return null;
        });
        // The board opens with the NEWS category and a post titled "Lucky wheel every day".
        until(() -> category("NEWS") != null && label("Lucky wheel every day") != null);
        assertNotNull(render(() -> shows("17/12/2026")));         // a post's date
        render(() -> {
            press(category("NEWS"));
            return null;
        });
        until(() -> label("Who follows you") != null);
        render(() -> {
            // Opening a post shows its body and the JOIN_THE_EVENT button.
            press(label("Who follows you"));
            return null;
        });
        until(() -> label("Players who added you") != null && button("JOIN_THE_EVENT") != null);
        render(() -> {
            press(button("JOIN_THE_EVENT"));
            return null;
        });
        // The post's link opens a RemoteDataDialog.
        until(() -> find(RemoteDataDialog.class, d -> true) != null);
        render(() -> {
            // The board is hidden so later tests do not start under it.
            find(EventNotificationDialog.class, d -> true).hide();
            return null;
        });
    }

    @Test
    void aLevelRiseAFirstWinAndABrokenPotRaiseTheirPopUps() throws Exception {
        Account alice = account("alice");
        // Chips are read before the games, so the prize check below is relative.
        long chips = alice.chipBalance;
        // A lost game and then a won one: after them the level pop-up must show Level 2 and the
        // achievement pop-up First win with its prize.
        Social.gameEnded(server, alice, "poker", (byte) 0, -1, 200);
        Social.gameEnded(server, alice, "poker", (byte) 0, 1, 1000);
        until(() -> label(App.getString("LEVEL_ACHIEVED")) != null && shows("Level 2") != null);
        until(() -> label(App.getString("ACHIEVEMENT_ACHIEVED")) != null && shows("First win") != null
                && shows("+" + ServerState.FIRST_WIN_PRIZE + " " + App.getString("MONEY_UNIT")) != null);
        // The chips grow by exactly FIRST_WIN_PRIZE.
        assertEquals(chips + ServerState.FIRST_WIN_PRIZE, alice.chipBalance);
        // The header label shows the new balance in formatMoney form.
        until(() -> StringUtil.formatMoney(alice.chipBalance).equals(text("cplayerChipBalance")));

        // A broken pot by dave shows a pop-up whose name label carries the game's code and whose
        // amount ends in " IGA".
        Social.potBroken(server, account("dave"), "MINI_POKER", (byte) 1, 250000);
        until(() -> label("DaveLe") != null && label("DaveLe").getText().toString().contains("MINI_POKER")
                && shows(StringUtil.formatMoney(250000) + " IGA") != null);
        render(() -> {
            // Presses CLOSE until none is left, as each press removes one pop-up and a null ends
            // the loop.
            for (Button close; (close = button("CLOSE")) != null; )
                press(close);
            return null;
        });
    }

    static void shot(String path) throws Exception {
        // Pauses 1.5 s before capturing the back buffer at its full size.
        Thread.sleep(1500);
        render(() -> {
            com.badlogic.gdx.graphics.Pixmap p = com.badlogic.gdx.graphics.Pixmap.createFromFrameBuffer(0, 0, com.badlogic.gdx.Gdx.graphics.getBackBufferWidth(), com.badlogic.gdx.Gdx.graphics.getBackBufferHeight());
            // Writes a PNG with compression 0 and flipY true, since frame buffer rows are read
            // from the bottom up.
            com.badlogic.gdx.graphics.PixmapIO.writePNG(com.badlogic.gdx.Gdx.files.absolute(path), p, 0, true);
            return null;
        });
    }

    /** A peer that entered the zone (as its button does) and opened its zone chat. */
    private static Peer inZone(String nick, String password, String zone) throws Exception {
        Peer peer = new Peer(nick, password);
        // ENTER_CHILD_PLACE carries the zone as ascii, an empty string and a zero byte; the zone
        // chat subscription follows.
        OutboundMessage enter = new OutboundMessage("ENTER_CHILD_PLACE");
        enter.writeAscii(zone);
        enter.writeString("");
        enter.writeByte((byte) 0);
        peer.request(enter);
        OutboundMessage subscribe = new OutboundMessage("CHAT.SUBS");
        subscribe.writeByte(ChatBox.CHANNEL_ZONE);
        peer.request(subscribe);
        return peer;
    }

    @Test
    void aZoneChatLineReachesThePlayersOfThatZoneOnly() throws Exception {
        render(() -> {
            ((Lobby) place()).enterChild("1", "", App.MODE_VIEW, null, false);
            return null;
        });
        until(() -> shown(Zone.class), 20);
        ChatBox box = render(() -> place().chatbox);
        // bob shares zone 1 with alice, while dave is in zone 0.
        try (Peer bob = inZone("bob", account("bob").password, "1"); Peer dave = inZone("dave", "dave1234", "0")) {
            bob.send(chatSend("anyone for a game?", ChatBox.CHANNEL_ZONE));
            until(() -> chatLine(box, "anyone for a game?") != null);
            // bob's line carries the colour tag of other players.
            assertTrue(render(() -> chatLine(box, "anyone for a game?").getText().toString().startsWith("[#5AD346ff]")));

            render(() -> {
                type(box.textField, "me!");
                click(box.sendButton);
                return null;
            });
            until(() -> chatLine(box, "me!") != null);
            assertTrue(render(() -> chatLine(box, "me!").getText().toString().startsWith("[#DDCB47ff]")));
            // bob's first CHAT.MSG is his own line coming back; the second one is alice's.
            bob.await("CHAT.MSG");
            InboundMessage line = bob.await("CHAT.MSG");
            line.readByte();
            line.readString();
            assertEquals("me!", line.readString());

            dave.send(chatSend("zone 0 here", ChatBox.CHANNEL_ZONE));
            dave.await("CHAT.MSG");
            // A wait cannot prove that a line never arrives, so after dave's echo a fixed pause
            // passes before checking that alice's box lacks zone 0's line.
            Thread.sleep(500);
            assertNull(render(() -> chatLine(box, "zone 0 here")));
        }
    }
}

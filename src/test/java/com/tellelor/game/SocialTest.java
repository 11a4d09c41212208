package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.callback.ImCallback;
import com.tellelor.game.place.IM;
import com.tellelor.game.place.IMSlot;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.ui.ChatBox;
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
        start();
        if (account("dave") != null)
            return;
        StringBuilder seed = new StringBuilder("dave\n\tid==3001\n\tpassword==dave1234\n\tfullName==DaveLe\n\tmale==1\n\tchip==700\n"
                + "erin\n\tid==3002\n\tpassword==erin1234\n\tfullName==ErinVo\n\tmale==0\n\tstar==90\n");
        for (int i = 1; i <= 12; i++)
            seed.append(String.format("pal%02d\n\tid==%d\n\tpassword==pal12345\n\tfullName==Pal%02d\n", i, 3100 + i, i));
        server.getState().loadAccounts(new ByteArrayInputStream(seed.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @BeforeEach
    void aliceInTheLobby() throws Exception {
        toGate();
        render(() -> {
            type(field("LOGIN_NAME"), "alice");
            type(field("PASSWORD"), "alice123");
            click(button("SIGN_IN"));
            return null;
        });
        until(() -> shown(Lobby.class));
    }

    private static Account account(String nick) {
        return server.getState().findAccount(nick);
    }

    private static Peer bob() throws Exception {
        return new Peer("bob", account("bob").password);
    }

    private static OutboundMessage message(long to, String text) throws Exception {
        OutboundMessage m = new OutboundMessage("PM.NEW");
        m.writeLong(to);
        m.writeString(text);
        return m;
    }

    private static int unread() throws Exception {
        return render(() -> App.getCPlayer().getMailUnreadCount());
    }

    /** The shown label that has exactly this text, or null. */
    private static Label shows(String text) {
        return find(Label.class, l -> l.isVisible() && l.getStage() != null && l.getText().toString().equals(text));
    }

    /** The image button on the stage whose icon is that skin drawable, inside the given group. */
    private static VisImageButton icon(Group in, String drawable) {
        return find(VisImageButton.class, b -> b.isDescendantOf(in) && String.valueOf(b.getStyle().imageUp).startsWith(drawable));
    }

    /** Opens the message window and the conversation with the player, as a click on its row. */
    private static void openConversation(long playerId) throws Exception {
        if (render(() -> IM.instance == null))
            render(() -> {
                new ImCallback(null).call();
                return null;
            });
        render(() -> App.instance.stage.mouseMoved(1, 1));        // the mouse rests on the title, off the lists
        until(() -> IM.instance != null && IM.instance.slotList.findActor(String.valueOf(playerId)) != null
                && IM.instance.slotList.findActor(String.valueOf(playerId)).getHeight() > 0);
        until(() -> {
            IMSlot open = IM.instance.slotList.getSelectedSlot();
            if (open == null || open.getPlayerId() != playerId)
                click(IM.instance.slotList.findActor(String.valueOf(playerId)));     // again while the window slides in
            return open != null && open.getPlayerId() == playerId;
        });
    }

    /** Whether the open conversation shows a message with this text. */
    private static boolean inConversation(String text) {
        return find(Label.class, l -> l.isDescendantOf(IM.instance.chatPanel) && l.getText().toString().equals(text)) != null;
    }

    @Test
    void aMessageReachesTheOtherPlayerLiveAndRaisesTheUnreadBadge() throws Exception {
        long alice = account("alice").id;
        try (Peer dave = new Peer("dave", "dave1234")) {
            int before = unread();
            assertEquals(0, dave.await("PM.UNREAD").readInt());     // at login
            dave.request(message(alice, "are you there?"));
            until(() -> String.valueOf(before + 1).equals(text("cplayerMailUnreadCount")));

            render(() -> {
                new ImCallback(null).call();
                return null;
            });
            openConversation(dave.id);
            until(() -> inConversation("are you there?"));
            until(() -> before == App.getCPlayer().getMailUnreadCount());

            OutboundMessage subscribe = new OutboundMessage("PM.SUBS");
            dave.send(subscribe);
            render(() -> {
                type(find(VisTextField.class, f -> f.isDescendantOf(IM.instance.chatPanel)), " yes, here ");
                IM.instance.chatPanel.call();
                return null;
            });
            InboundMessage created = dave.await("PM.CREATE");
            assertEquals(alice, created.readLong());
            assertEquals("AliceTran", created.readString());
            assertEquals("yes, here", created.readString());
            assertEquals(1, dave.await("PM.UNREAD").readInt());
            until(() -> inConversation("yes, here"));

            dave.request(message(alice, "great"));
            until(() -> inConversation("great"));
            assertEquals("great", render(() -> IM.instance.slotList.getSlot(dave.id).getLastContent()));
        }
    }

    /** The line of the chat box that shows the text, or null. */
    private static VisLabel chatLine(ChatBox box, String text) {
        for (Actor line : box.contentTable.getChildren())
            if (((VisLabel) line).getText().toString().endsWith(text))
                return (VisLabel) line;
        return null;
    }

    @Test
    void aPlaceChatLineOfOnePlayerShowsForTheOtherAndOwnLinesAreColoured() throws Exception {
        try (Peer bob = bob()) {
            OutboundMessage subscribe = new OutboundMessage("CHAT.SUBS");
            subscribe.writeByte(ChatBox.CHANNEL_WORLD);
            bob.request(subscribe);
            bob.send(chatSend("said before alice came " + bob.id, ChatBox.CHANNEL_WORLD));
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
            assertEquals("[#5AD346ff]" + account("bob").fullName + ":[] hello alice", others);

            render(() -> {
                type(box.textField, "  hi bob ");
                click(box.sendButton);
                return null;
            });
            InboundMessage line = bob.await("CHAT.MSG");
            assertEquals(ChatBox.CHANNEL_WORLD, line.readByte());
            assertEquals("AliceTran", line.readString());
            assertEquals("hi bob", line.readString());
            line.readAscii();
            line.readByte();
            assertEquals(account("alice").id, line.readLong());
            until(() -> chatLine(box, "hi bob") != null);
            assertEquals("[#DDCB47ff]AliceTran:[] hi bob", render(() -> chatLine(box, "hi bob").getText().toString()));
            assertEquals("", render(() -> box.textField.getText()));
            render(() -> {
                box.hide();
                return null;
            });
            until(() -> box.getStage() == null);
        }
    }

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

    private static long count(String code) {
        return server.getReceivedCodes().stream().filter(code::equals).count();
    }

    @Test
    void aConversationStartsFromAPlayerSearchAnEmptyMessageSendsNothingAndDeletingDropsOnlyOurSide() throws Exception {
        Account pal = account("pal07");
        render(() -> {
            new ImCallback(null).call();
            return null;
        });
        until(() -> IM.instance != null && IM.instance.getStage() != null && !IM.instance.hasActions());
        render(() -> {
            click(member(IM.instance, "addButton"));
            return null;
        });
        until(() -> find(PlayerListDialog.class, d -> true) != null);
        render(() -> {
            PlayerListDialog players = find(PlayerListDialog.class, d -> true);
            type(find(VisTextField.class, f -> f.isDescendantOf(players)), "pal07");
            players.changeKeyword();
            return null;
        });
        until(() -> label("Pal07") != null && label("Pal07").isDescendantOf(find(PlayerListDialog.class, d -> true)));
        render(() -> {
            click(label("Pal07"));
            return null;
        });
        until(() -> IM.instance.slotList.getSelectedSlot() != null && IM.instance.slotList.getSelectedSlot().getPlayerId() == pal.id);
        assertTrue(render(() -> IM.instance.slotList.getSelectedSlot().isMale()));

        long sent = count("PM.NEW");
        render(() -> {
            VisTextField text = find(VisTextField.class, f -> f.isDescendantOf(IM.instance.chatPanel));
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
            click(member(IM.instance, "delButton"));
            return null;
        });
        until(() -> button("YES") != null);
        render(() -> {
            click(button("YES"));
            return null;
        });
        until(() -> IM.instance.slotList.getSlot(pal.id) == null);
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
        try (Peer pal = new Peer("pal08", "pal12345"); Peer other = new Peer("pal09", "pal12345")) {
            for (int i = 1; i <= 12; i++)
                pal.request(message(alice, "m" + i));
            other.request(message(alice, "hi"));
            openConversation(pal.id);
            until(() -> inConversation("m12") && inConversation("m3"));
            assertFalse(render(() -> inConversation("m2")));

            openConversation(other.id);
            openConversation(pal.id);
            until(() -> inConversation("m12"));
            long lists = count("PM.LIST");
            Thread.sleep(500);
            assertFalse(render(() -> inConversation("m2")));   // opening it again fetches no older page
            assertEquals(lists, count("PM.LIST"));

            render(() -> {
                IM.instance.slotList.getSelectedSlot().loadMoreMessage();      // scrolled to the top
                return null;
            });
            until(() -> inConversation("m1") && inConversation("m2"));
        }
    }
}

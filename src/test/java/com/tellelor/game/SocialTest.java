package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.server.Account;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

class SocialTest {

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
}

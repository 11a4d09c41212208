package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.tellelor.game.core.Zone;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.playingcard.GameTable;
import com.tellelor.game.core.playingcard.tienlen.ai.TienLenCard;
import com.tellelor.game.place.LuckyWheelDialog;
import com.tellelor.server.Account;
import com.tellelor.server.CardTable;
import com.tellelor.server.TienLenGame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static com.tellelor.game.Game.*;
import static com.tellelor.game.ZoneTest.*;
import static com.tellelor.game.core.playingcard.tienlen.ai.TlmnAdvisor.Util.*;
import static org.junit.jupiter.api.Assertions.*;

/** Tien Len against the stand-in: matches played to their end, with the advisor's suggestions. */
class TienLenTest {
    private final long delay = CardTable.standInDelayMs;

    @AfterEach
    void leave() throws Exception {
        CardTable.standInDelayMs = delay;
        TienLenGame.random = new Random();
        toGate();
    }

    static GameTable cardTable() {
        return (GameTable) place();
    }

    static List<PCCard> hand() {
        return cardTable().getSlot(cardTable().getCPlayerSlotId()).getCardSlot().getLines().getFirst().getCards();
    }

    /** The client ids of the cards to beat (the last fired line of the centre). */
    static List<Byte> onTable() {
        List<Byte> ids = new ArrayList<>();
        for (PCCard c : cardTable().getCenterCardSlot().getLines().getLast().getCards())
            ids.add(c.getId());
        return ids;
    }

    static int power(byte id) {
        return TienLenCard.create(CardUtil.svrIdById.get(id)).getCompareValue();
    }

    /** The cards FIRE_CARD sends: raised, or suggested by the advisor. */
    static List<Byte> selection() {
        List<Byte> ids = new ArrayList<>();
        for (PCCard c : hand())
            if (c.getState() == PCCard.STATE_UP || c.isSuggested())
                ids.add(c.getId());
        return ids;
    }

    static int kind(List<Byte> ids) {
        List<TienLenCard> cards = new ArrayList<>();
        for (byte id : ids)
            cards.add(TienLenCard.create(CardUtil.svrIdById.get(id)));
        Collections.sort(cards);
        Collections.reverse(cards);
        return determineFireType(cards, false, false);
    }

    static boolean suggested() {
        for (PCCard c : hand())
            if (c.isSuggested())
                return true;
        return false;
    }

    static void command(String code) throws Exception {
        render(() -> {
            click(cardTable().getStateButtonByCommandCode().get(code));
            return null;
        });
    }

    static long sent(String code) {
        return server.getReceivedCodes().stream().filter(code::equals).count();
    }

    static boolean myTurn() {
        return cardTable().isCPlayerTurn() && "play".equals(cardTable().getState().code);
    }

    /** Logs in as alice, opens the zone from the lobby and creates a table (two seats if it asks). */
    static void toNewTable(String zone) throws Exception {
        toLobby("alice", "alice123");
        // A lucky wheel an earlier test left open (closeAllWindow does not know it) would cover the tiles.
        render(() -> {
            for (Actor a : App.instance.stage.getRoot().getChildren().toArray())
                if (a instanceof LuckyWheelDialog)
                    a.remove();
            return null;
        });
        toZone(zone);
        // The create tile, once the room's list (reloaded when the room or filter changed) shows it.
        until(() -> {
            Actor tile = ((Zone) place()).tableList.findActor("table_-1");
            if (button("CREATE_TABLE") == null && tile != null)
                click(tile);
            return button("CREATE_TABLE") != null;
        }, 20);
        render(() -> {
            SelectBox<?> seats = find(SelectBox.class, b -> "maxNumberOfSlot".equals(b.getName()));
            if (seats != null)
                seats.setSelectedIndex(0);
            click(button("CREATE_TABLE"));
            return null;
        });
        until(() -> shown(GameTable.class) && cardTable().getCPlayerSlotId() >= 0, 20);
    }

    /**
     * Stands up (until the view mode is confirmed: the game drops an exit sent while that reply is
     * pending), then leaves for the zone, so that no later login is taken back to this table.
     */
    static void leaveTable() throws Exception {
        exit();
        until(() -> table().getCPlayerSlotId() == -1 && App.getCPlayer().getCurrentMode() == App.MODE_VIEW);
        exit();
        until(() -> shown(Zone.class), 20);
    }

    @Test
    void matchesArePlayedWithTheAdvisorsSuggestionsToTheirResultAndTheNewBalance() throws Exception {
        CardTable.standInDelayMs = 600;
        // Known deals: the first holds every play below (more matches are dealt if one is missing).
        TienLenGame.random = new Random(7);
        toNewTable("1");
        Account alice = server.getState().findAccount("alice");
        CardTable t = server.getState().getWhere(alice).table;
        Set<Integer> kinds = new HashSet<>();
        boolean passed = false, refused = false, advised = false;
        for (int match = 0; match < 4 && !(kinds.containsAll(List.of(FIRE_SINGLE_CARD, FIRE_DOUBLE_PAIR, FIRE_SEQUENCE))
                && passed && refused && advised); match++) {
            List<PCCard> dealt = new ArrayList<>(render(TienLenTest::hand));
            press("READY");
            until(() -> hand().size() == 13 && Collections.disjoint(hand(), dealt), 20);
            long before = alice.chipBalance;
            int transactions = alice.transactions.size();
            if (match == 0) {
                // Nothing raised: FIRE_CARD says so and sends nothing.
                until(() -> myTurn() && shown(GameTable.class), 20);
                long fired = sent("FIRE_CARD");
                command("FIRE_CARD");
                until(() -> label(App.getString("PLAYING_CARD.NO_CARD_SELECTED")) != null);
                assertEquals(fired, sent("FIRE_CARD"));
                render(() -> {
                    App.instance.ui.closeAllWindow();
                    return null;
                });
            }
            while (!render(() -> "waitStart".equals(cardTable().getState().code))) {
                // The turn once the last command's reply (after its pushes) has lifted the progress blocker.
                if (!render(() -> myTurn() && shown(GameTable.class))) {
                    Thread.sleep(50);
                    continue;
                }
                int cards = render(() -> hand().size());
                List<Byte> table = render(TienLenTest::onTable);
                if (!table.isEmpty() && !refused) {
                    // A lower single: the advisor adds nothing and the server refuses it with a message.
                    PCCard low = render(() -> Collections.min(hand(), (a, b) -> power(a.getId()) - power(b.getId())));
                    render(() -> {
                        cardTable().clickCard(low);
                        return null;
                    });
                    if (!render(TienLenTest::suggested) && (table.size() > 1 || power(low.getId()) < power(table.get(0)))) {
                        command("FIRE_CARD");
                        until(() -> label("do not beat") != null);
                        refused = true;
                        render(() -> {
                            App.instance.ui.closeAllWindow();
                            return null;
                        });
                    }
                    render(() -> {
                        cardTable().clickCard(low);
                        return null;
                    });
                }
                boolean play = render(() -> {
                    for (PCCard c : hand())
                        if (c.isHighlight() || table.isEmpty()) {
                            // The first card the advisor marks (any card when leading) is raised;
                            // it suggests the rest of the combination.
                            cardTable().clickCard(c);
                            if (!table.isEmpty() || !kinds.contains(kind(selection())))
                                return true;
                            cardTable().clickCard(c);
                        }
                    if (table.isEmpty())
                        cardTable().clickCard(hand().get(0));
                    return table.isEmpty();
                });
                if (play) {
                    List<Byte> selection = render(TienLenTest::selection);
                    advised |= selection.size() > 1;
                    kinds.add(kind(selection));
                    command("FIRE_CARD");
                    until(() -> hand().size() == cards - selection.size() && onTable().containsAll(selection)
                            || "waitStart".equals(cardTable().getState().code));
                } else {
                    command("PASS_TURN");
                    passed = true;
                    until(() -> !myTurn() || !onTable().equals(table));
                }
            }
            // The result: each seat's grade, and the bet amount won or lost in the balances (the seat's
            // without a first win's prize, which comes after).
            final long earned;
            synchronized (server.getState()) {
                earned = alice.chipBalance - prizes(alice, transactions);
            }
            assertEquals(t.betAmount(), Math.abs(earned - before));
            until(() -> App.getCPlayer().getChipBalance() == alice.chipBalance
                    && cardTable().getSlot(cardTable().getCPlayerSlotId()).getPlayer().getChipBalance() == earned);
            byte grade = (byte) (earned > before ? 1 : 2);
            assertNotNull(render(() -> find(Image.class, i -> i.getDrawable() == App.getDrawable("grade" + grade))));
        }
        assertTrue(kinds.containsAll(List.of(FIRE_SINGLE_CARD, FIRE_DOUBLE_PAIR, FIRE_SEQUENCE)), kinds.toString());
        assertTrue(passed && refused && advised);
        leaveTable();
    }
}

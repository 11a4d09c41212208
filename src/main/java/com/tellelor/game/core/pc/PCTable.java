/*
 * Base scene2d table for card games that places player seats around a center card slot, shows
 * cards sent by the server and lets the local player drag and click cards in their own hand. The
 * handlers registered in doCreateHandlers fill, clear, reveal and preselect card lines. Clicks and
 * drags on the local hand change card states, then refresh the state buttons and the advisor's
 * suggestion. createUI builds the center slot, background texture and second title label, and
 * layoutUI positions them, so code that reads centerCardSlot or titleLabel2 depends on createUI
 * having run. Subclasses supply the visible command codes and can override the advisor, its data,
 * the background and the mapping between server and client card ids.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.State;
import com.tellelor.game.core.Zone;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.playingcard.tienlen.ai.TienLenCard;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generic over the seat type, so the loops over getSlots() can call getCardSlot() and read betSlot
 * without casting.
 */
public abstract class PCTable<S extends PCTableSlot> extends AbstractGameTable<S> {
    /**
     * Static, so every table shares it; suggestion moves use half of this value.
     */
    public static float moveDuration = .3f;

    /**
     * Owned by this table: createUI disposes any previous texture before loading a new one, and
     * destroyUI disposes it and sets it to null.
     */
    private Texture            bgTexture;
    /**
     * Null until createUI runs; SET_CARDS, CLEAR_CARDS and setPlayerAttr fall back to it when a
     * message names a seat that does not exist.
     */
    private PCCardSlot         centerCardSlot;
    /**
     * Set by focusCard and reset only by clearFocusedCards.
     */
    private PCCard             focusedCard;
    /**
     * Not assigned in this class. createCardSlot passes it to every new slot, and
     * applyShowState/applyHideState read its size fields, so it must be set before those run.
     */
    protected PCCardSprite<PCCard> cs;
    /**
     * Shows the table's bet amount and currency, centered on the same point as the center card
     * slot.
     */
    protected VisLabel         titleLabel2;

    public PCTable(String id, Place place) {
        super(id, place);
    }

    /**
     * Pressing a card raises it while it is held. Dragging the pointer sideways off the card
     * reorders it within its line. Releasing restores the earlier state and, only if no reorder
     * happened, handles the press as a click.
     */
    public void applyMouseHandlerOnCard(PCCard card) {
        card.addListener(new InputListener() {
            private float dx, dy;
            private byte  beginState;
            private PCCardLine line;
            private boolean moved;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Reset on each press so a reorder from an earlier gesture cannot suppress this
                // click.
                moved = false;

                // The state is saved so touchUp can restore it before clickCard toggles it. For
                // example, a card at STATE_CENTER shows as UP while held, returns to CENTER on
                // release, and then clickCard moves it to UP.
                beginState = card.getState();
                card.setState(PCCard.STATE_UP);

                // The card's parent must be a PCCardLine, or this cast throws.
                line = (PCCardLine) card.getParent();

                Vector2 vec = card.localToParentCoordinates(new Vector2(x, y));
                dx = vec.x - card.getX();
                dy = vec.y - card.getY();

                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                Vector2 vec = card.localToParentCoordinates(new Vector2(x, y));
                // x is in the card's own coordinates. While the pointer is still horizontally over
                // the card (for a card 80 wide, x from 0 to 80), nothing is reordered.
                if (x > 0 && x < card.getWidth()) {
                    return;
                }

                // vec.x is in the line's coordinates, which is what getCardAtPosition takes.
                PCCard toCard = line.getCardAtPosition(vec.x);
                if (toCard != null && toCard != card) {
                    moved = true;
                    // The dragged card takes the index of the card under the pointer. Setting
                    // moved keeps touchUp from also treating the gesture as a click.
                    line.changeCardIndex(card, line.getCardIndex(toCard));
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                card.setState(beginState);
                if (moved) {
                    return;
                }

                PCTable.this.clickCard(card);
            }
        });
    }

    public void removeMouseHandlerOnCard(PCCard card) {
        // Removes every listener on the card, not only the one added by applyMouseHandlerOnCard.
        card.clearListeners();
    }

    /**
     * A suggested card is only marked ignored, so it drops out of getRemainCards. Any other card
     * toggles between STATE_UP and STATE_CENTER, and then the buttons and suggestions are
     * refreshed without resetting ignored flags.
     */
    public void clickCard(final PCCard card) {
        if (card == null) {
            return;
        }

        if (card.isSuggested()) {
            card.setIgnored(true);
        } else {
            // Read before any clearing, so the toggle below is based on the card's state before
            // mode 1 reset it.
            byte state = card.getState();
            // In state mode 1, every card state at the table is cleared first, so the clicked card
            // is the only one that has just changed.
            if (this.getState() != null && this.getState().mode == 1) {
                this.clearCardState();
            }

            // Any state other than STATE_UP, including values other than the two named here,
            // becomes STATE_UP.
            card.setState(state == PCCard.STATE_UP ? PCCard.STATE_CENTER : PCCard.STATE_UP);
            card.setIgnored(false);
        }

        this.updateStateButton();
        this.updateSuggestion(false);
    }

    /**
     * Unlike clearCardState and clearFocusedCards, this version handles null slots and a null
     * center slot, so it can run before the UI exists.
     */
    public void clearCards() {
        if (this.getSlots() != null) {
            for (S ts : this.getSlots()) {
                ts.getCardSlot().clearCards();
            }
        }

        if (centerCardSlot != null) {
            centerCardSlot.clearCards();
        }
    }

    /**
     * getSlots() must not be null here. The center slot is skipped if it has not been created.
     */
    public void clearCardState() {
        for (S ts : this.getSlots()) {
            ts.getCardSlot().clearCardState();
        }

        if (centerCardSlot != null) {
            centerCardSlot.clearCardState();
        }

        updateStateButton();
    }

    public void clearFocusedCards() {
        for (S ts : this.getSlots()) {
            ts.getCardSlot().clearFocusedCards();
        }

        if (centerCardSlot != null) {
            centerCardSlot.clearFocusedCards();
        }

        focusedCard = null;
    }

    /**
     * The previously focused card is not unfocused; clearFocusedCards is what resets focus across
     * all slots.
     */
    public void focusCard(PCCard card) {
        if (card == null) {
            return;
        }

        card.setFocused(true);
        focusedCard = card;
    }

    /**
     * Looks for a match in priority order: a card with a positive state, then a focused card, then
     * whatever the slot's own lookup returns. When several cards share an id, such as face-down
     * cards all set to the closed id, a raised card is returned before the others.
     */
    public PCCard findCard(PCCardSlot slot, byte cardId) {
        for (PCCardLine l : slot.getLines()) {
            for (PCCard c : l.getCards()) {
                if (c.getState() > 0 && c.getId() == cardId) {
                    return c;
                }
            }
        }

        for (PCCardLine l : slot.getLines()) {
            for (PCCard c : l.getCards()) {
                if (c.isFocused() && c.getId() == cardId) {
                    return c;
                }
            }
        }

        return slot.findCard(cardId);
    }

    /**
     * Animates every card in every seat and in the center slot back to its place, skipping cards
     * in excepts. centerCardSlot must already exist. Each card costs a linear search of excepts.
     */
    public void updateCardPosition(List<PCCard> excepts, float duration) {
        for (S ts : getSlots()) {
            PCCardSlot cardSlot = ts.getCardSlot();
            for (PCCardLine l : cardSlot.getLines()) {
                for (PCCard c : l.getCards()) {
                    if (excepts != null && excepts.indexOf(c) >= 0) {
                        continue;
                    }
                    c.animateReturn(duration);
                }
            }
        }

        for (PCCardLine l : centerCardSlot.getLines()) {
            for (PCCard c : l.getCards()) {
                if (excepts != null && excepts.indexOf(c) >= 0) {
                    continue;
                }
                c.animateReturn(duration);
            }
        }
    }

    public PCCardSlot createCardSlot(byte id) {
        PCCardSlot slot = new PCCardSlot(this.cs, id, false);

        return slot;
    }

    /**
     * createUI calls this once per UI build. Subclasses can override it to build a different
     * center slot.
     */
    public PCCardSlot createCenterCardSlot() {
        return createCardSlot((byte) 1);
    }

    public boolean isCPlayerHandLine(byte slotId, byte lineIndex) {
        return lineIndex == 0 && getCPlayerSlotId() >= 0 && getCPlayerSlotId() == slotId;
    }

    public void createUI() throws Exception {
        // Disposing here stops repeated createUI calls from leaking the previous texture.
        if (bgTexture != null) {
            bgTexture.dispose();
        }

        bgTexture = loadBgTexture();

        // The background is set before super.createUI builds the rest of the UI.
        this.setBackground(new TextureRegionDrawable(new TextureRegion(bgTexture)));
        super.createUI();

        Group n = this.ui;
        // If the base class produced no ui group, neither titleLabel2 nor centerCardSlot is
        // created.
        if (n == null) {
            return;
        }

        this.titleLabel2 = new VisLabel("", "b-large");
        this.titleLabel2.setSize(240, 32);
        this.titleLabel2.setAlignment(Align.center);

        // Inserted at child index 1, so it is drawn after the first child but beneath actors added
        // later, including the center card slot.
        n.addActorAt(1, this.titleLabel2);

        centerCardSlot = createCenterCardSlot();
        // The center slot is added last, so it draws on top of the title label that shares its
        // center point.
        centerCardSlot.setPlacement("c");
        n.addActor(centerCardSlot);
    }

    /**
     * Subclasses can override this to use a different background.
     */
    protected Texture loadBgTexture() { return App.loadInternalTexture("table_game_bg.jpg"); }

    public void destroyUI() {
        super.destroyUI();
        if (bgTexture != null) {
            bgTexture.dispose();
            // Set to null so a later createUI does not dispose the same texture again.
            bgTexture = null;
        }
    }

    public void layoutUI(boolean backgroundOnly) throws Exception {
        super.layoutUI(backgroundOnly);

        if (centerCardSlot != null) {
            // Both the center slot and the title label are centered on (App.clientHW,
            // App.clientHH). titleLabel2 is not checked for null, so createUI must have created
            // it.
            centerCardSlot.setPosition(App.clientHW, App.clientHH, Align.center);
        }

        titleLabel2.setPosition(App.clientHW, App.clientHH, Align.center);
    }

    /**
     * Maps a seat index relative to the local player to a placement: 0 bottom, 1 right, 2 top, 3
     * left. A new map is built on each call.
     */
    public Map<Byte, String> getSlotPlacementByIndex() {
        Map<Byte, String> placements = new LinkedHashMap<Byte, String>();
        placements.put((byte) 0, "b");
        placements.put((byte) 1, "r");
        placements.put((byte) 2, "t");
        placements.put((byte) 3, "l");

        return placements;
    }

    /**
     * Rotates seat numbers so the local player's seat becomes 0. For example, with the local
     * player in seat 2, seat 3 gives 1 (right) and seat 0 gives -2, which updateSlotPosition
     * wraps. With no local player (negative id), indices are unchanged.
     */
    protected byte getSlotIndex(byte index) {
        byte cPlayerSlotId = this.getCPlayerSlotId();
        return (byte) (index - (cPlayerSlotId < 0 ? 0 : cPlayerSlotId));
    }

    public void updateSlotPosition() {
        centerCardSlot.setPlacement("c");

        Map<Byte, String> placements = getSlotPlacementByIndex();
        for (byte i = 0; i < getNumberOfSlot(); i++) {
            PCTableSlot slot = (PCTableSlot) this.getSlot(i);
            if (slot == null) {
                continue;
            }

            byte slotIndex = getSlotIndex(i);
            // Wraps negative results: with four seats, -2 becomes 2 (top). Only indices 0 to 3
            // have a placement in the map.
            if (slotIndex < 0) {
                slotIndex = (byte) (slotIndex + this.getNumberOfSlot());
            }

            slot.setPlacement(placements.get(slotIndex));
            applySlotPosition((S) slot);
        }
    }

    /**
     * w is a third of the client width beyond App.minW; for example, a width of 1280 with minW 960
     * gives w of about 106.7. A placement not handled below leaves the seat at (0, 0).
     */
    public void applySlotPosition(S slot) {
        float w = (App.clientWidth - App.minW) / 3f;

        String placement = slot.getPlacement();

        float x = 0f, y = 0f;
        switch (placement) {
            case "b":
                x = App.clientHW - ((App.minW * .5f) + w - Player.expectedHW - 8);
                y = Player.expectedHH + Player.textHeight;
                break;

            case "r":
                // Mirrors the left seat around clientHW: left is clientHW - (minW/2 + w -
                // expectedHW - 24), and right is clientHW + the same amount.
                x = (App.minW * .5f) + w - Player.expectedHW - 24 + App.clientHW;
                y = App.clientHH + 196;
                break;

            case "t":
                x = App.clientHW;
                y = App.clientHeight - Player.expectedHH;
                break;

            case "l":
                x = App.clientHW - ((App.minW * .5f) + w - Player.expectedHW - 24);
                y = App.clientHH + 196;
                break;
        }

        slot.setPosition(x, y);
    }

    /**
     * Moves a seat's first card line out from under the player panel so its cards can be seen;
     * bottom and other placements are left alone. All cards are then snapped to their places with
     * zero duration.
     */
    public void applyShowState(String placement, PCCardLine line) {
        switch (placement) {
            case "l":
                line.setPosition(-(Player.expectedHW - cs.sHW), -(Player.expectedHH + cs.sHH) + 32);
                line.update(cs.hw * 8, 0f, cs.hw + 16, 0, 8);
                break;

            case "r":
                line.setPosition((Player.expectedHW - cs.sHW), -(Player.expectedHH + cs.sHH) + 32);
                line.update(cs.hw * 8, 0f, cs.hw + 16, 0, 16);
                break;

            case "t":
                line.setPosition(0, -(Player.expectedHH + cs.sHH) + 32);
                line.update(cs.hw * 8, 0f, cs.hw + 16, 0, 1);
                break;
        }

        updateCardPosition(null, 0f);
    }

    /**
     * Moves the line back beside the panel: left and top seats shift it right, the right seat
     * shifts it left. Cards are snapped immediately afterwards.
     */
    public void applyHideState(String placement, PCCardLine line) {
        switch (placement) {
            case "l":
            case "t":
                line.setPosition((Player.expectedHW + cs.sHW), 0);
                line.update(0, 0, 0, 0, 1, true);
                break;

            case "r":
                line.setPosition(-(Player.expectedHW + cs.sHW), 0);
                line.update(0, 0, 0, 0, 1, true);
                break;
        }

        updateCardPosition(null, 0f);
    }

    /**
     * Shows the bet amount picked by the player's table bet id in the enclosing Zone, followed by
     * the localized currency unit. This requires a Zone among the places and the bet id to be
     * present in betAmounts.
     */
    public void updateTableAttrs() {
        CPlayer cPlayer = App.getCPlayer();
        int currency = cPlayer.getCurrency();

        Zone zone = this.findPlace(Zone.class);

        String zoneName = App.getString("ZONENAME." + zone.getId());
        String amount = StringUtil.formatMoney(zone.betAmounts.get(cPlayer.getTableBetAmtId()).intValue());

        this.titleLabel2.setText(amount + " " + App.getString("MONEY_UNIT." + currency));
    }

    /**
     * Identity by default. Subclasses whose server card ids differ override this pair, which the
     * SHOW_PLAYER_CARD, SET_CARDS and SELECT_CARDS handlers use.
     */
    public byte[] idsToSvrIds(byte[] ids) {
        return ids;
    }

    public byte[] svrIdsToIds(byte[] svrIds) {
        return svrIds;
    }

    /**
     * Fills the lines of face-down cards in SET_CARDS.
     */
    public byte getClosedCardId() { return -1; }

    /**
     * Registers five message handlers by name on App.instance.ws; destroyHandlers unregisters the
     * same names. Each handler reads its fields in a fixed order that must match the order the
     * message is written in.
     */
    public void doCreateHandlers() {
        super.doCreateHandlers();

        App.instance.ws.registerHandler("SET_PLAYER_ATTR", new RequestHandler() {
            @Override
            public void handle(String id, InboundMessage m) throws Exception {
                byte slotId = m.readByte();
                String icon = m.readAscii();
                String text = m.readAscii();
                byte duration = m.readByte();

                // Fields are read in the order slot id, icon, text, duration; setPlayerAttr gives
                // meaning to the special durations.
                setPlayerAttr(slotId, icon, text, duration);
            }
        });

        App.instance.ws.registerHandler("SHOW_PLAYER_CARD", new RequestHandler() {
            @Override
            public void handle(String id, InboundMessage m) throws Exception {
                App.playSound("card_open");

                byte slotId = m.readByte();
                byte[] cardSvrIds = m.readBytes();

                byte[] cardIds = svrIdsToIds(cardSvrIds);

                PCTableSlot slot = (PCTableSlot) getSlot(slotId);
                if (slot == null) {
                    return;
                }

                PCCardSlot cardSlot = slot.getCardSlot();
                if (cardSlot == null) {
                    return;
                }

                // The first line of a seat is treated as its hand.
                PCCardLine line = (PCCardLine) cardSlot.getLines().getFirst();

                String placement = slot.getPlacement();
                // The bottom seat is not repositioned; the others move their line out so the
                // revealed cards show.
                if (!placement.equals("b")) {
                    applyShowState(slot.getPlacement(), line);
                }

                line.setCardIds(cardIds, true, true);

                updateStateButton();
            }
        });

        App.instance.ws.registerHandler("CLEAR_CARDS", new RequestHandler() {
            @Override
            public void handle(String id, InboundMessage m) throws Exception {
                byte slotId = m.readByte();
                PCTableSlot slot = (PCTableSlot) getSlot(slotId);

                PCCardSlot cardSlot;
                if (slot == null) {
                    // A slot id with no seat targets the center slot.
                    cardSlot = centerCardSlot;
                } else {
                    cardSlot = slot.getCardSlot();
                }

                byte lineIndex = (byte) (m.readByte() - 1);
                if (cardSlot == centerCardSlot) {
                    // For the center slot the line number is ignored. Lines above index 0 are
                    // removed until one remains, and that line is then cleared.
                    while (cardSlot.getLines().size() > 1) {
                        cardSlot.removeCardLine(cardSlot.getCardLine((byte) 1));
                    }

                    cardSlot.clearCards();
                } else {
                    PCCardLine line = cardSlot.getCardLine(lineIndex);
                    line.clearCards();
                }

                updateStateButton();
            }
        });

        App.instance.ws.registerHandler("SET_CARDS", new RequestHandler() {
            @Override
            public void handle(String id, InboundMessage m) throws Exception {
                App.playSound("card_open");

                byte slotId = m.readByte();
                PCTableSlot slot = (PCTableSlot) getSlot(slotId);

                PCCardSlot cardSlot;
                if (slot == null) {
                    cardSlot = centerCardSlot;
                } else {
                    cardSlot = slot.getCardSlot();
                }

                byte lineIndex = (byte) (m.readByte() - 1);

                PCCardLine line = cardSlot.getCardLine(lineIndex);

                byte[] cardIds;
                // A negative count means explicit server ids follow. Otherwise count face-down
                // cards are made: a count of 3 gives three closed ids, and 0 gives an empty line.
                byte num = m.readByte();
                if (num < 0) {
                    byte[] cardServerIds = m.readBytes();
                    cardIds = svrIdsToIds(cardServerIds);
                } else {
                    cardIds = new byte[num];
                    Arrays.fill(cardIds, getClosedCardId());
                }

                line.setCardIds(cardIds, false, false);

                // Only the local player's hand gets drag and click handlers.
                if (isCPlayerHandLine(slotId, lineIndex)) {
                    for (PCCard c : line.getCards()) {
                        applyMouseHandlerOnCard(c);
                    }
                }

                updateStateButton();
            }
        });

        App.instance.ws.registerHandler("SELECT_CARDS", new RequestHandler() {
            @Override
            public void handle(String id, InboundMessage m) throws Exception {
                // Every card in the local hand is set to STATE_CENTER, then those listed are
                // raised. For example, a hand of 3, 7, 9 with the list 7 leaves only 7 at
                // STATE_UP.
                byte[] cardSvrIds = m.readBytes();
                byte[] cardIds = svrIdsToIds(cardSvrIds);

                PCTableSlot slot = (PCTableSlot) getSlot(getCPlayerSlotId());
                if (slot == null) {
                    return;
                }

                PCCardSlot cardSlot = slot.getCardSlot();
                if (cardSlot == null) {
                    return;
                }

                PCCardLine line = cardSlot.getLines().getFirst();
                for (PCCard c : line.getCards()) {
                    c.setState(PCCard.STATE_CENTER);
                    for (byte cardId : cardIds) {
                        if (c.getId() == cardId) {
                            c.setState(PCCard.STATE_UP);
                        }
                    }
                }

                updateStateButton();
            }
        });

    }

    /**
     * The icon "done" first stops the seat's countdown and then still goes through the duration
     * rules. A duration of -2 sets a seat attribute. A duration of -1 removes that icon from every
     * seat's card slot, but not from the center. Any other duration shows the icon on the seat's
     * card slot, or on the center slot when the seat is missing, with the last flag true only for
     * seats.
     */
    protected void setPlayerAttr(byte slotId, String icon, String title, byte duration) {
        if (icon.equals("done")) {
            PCTableSlot slot = (PCTableSlot) getSlot(slotId);
            if (slot != null) {
                slot.stopCountdown();
            }
        }

        if (duration == -2) {
            PCTableSlot slot = (PCTableSlot) getSlot(slotId);
            if (slot != null) {
                slot.setAttr(icon, title, null, null);
            }

            return;
        }

        if (duration == -1) {
            for (S ts : getSlots()) {
                PCCardSlot cardSlot = ts.getCardSlot();
                if (cardSlot.getIcon() != null && cardSlot.getIcon().equals(icon)) {
                    cardSlot.setIcon(null, (byte) 0, true);
                }
            }

            return;
        }

        PCTableSlot slot = (PCTableSlot) getSlot(slotId);

        PCCardSlot cardSlot = slot == null ? centerCardSlot : slot.getCardSlot();
        cardSlot.setIcon(icon, duration, slot != null);
    }

    /**
     * Must list the same names that doCreateHandlers registers.
     */
    public void destroyHandlers() {
        super.destroyHandlers();

        App.instance.ws.unregisterHandler("SET_PLAYER_ATTR");
        App.instance.ws.unregisterHandler("SHOW_PLAYER_CARD");
        App.instance.ws.unregisterHandler("CLEAR_CARDS");
        App.instance.ws.unregisterHandler("SET_CARDS");
        App.instance.ws.unregisterHandler("SELECT_CARDS");
    }

    /**
     * After the base class enters the state, the buttons for the subclass's visible command codes
     * are added to ui, and codes with no button are skipped. In scene2d, adding an actor that is
     * already a child moves it to the top of the draw order.
     */
    public void enterState(State state) {
        super.enterState(state);

        if (state == null) {
            return;
        }

        Group n = this.ui;
        if (n == null) {
            return;
        }

        Map<String, Actor> buttons = this.getStateButtonByCommandCode();

        String[] commandCodes = getVisibleCommandCodes();
        for (String commandCode : commandCodes) {
            Actor button = buttons.get(commandCode);
            if (button == null) {
                continue;
            }

            n.addActor(button);
        }
    }

    public PCCardSlot getCenterCardSlot() {
        return centerCardSlot;
    }

    public PCCard getFocusedCard() {
        return focusedCard;
    }

    protected abstract String[] getVisibleCommandCodes();

    /**
     * Passing true resets every card's ignored flag, so cards ignored during one turn come back at
     * the next.
     */
    public void setTurn(byte playerGameId, long timerDuration, long timeoutDuration) {
        super.setTurn(playerGameId, timerDuration, timeoutDuration);

        updateSuggestion(true);
    }

    /**
     * Suggestions are cleared even when it is not the local player's turn, so none remain from an
     * earlier turn.
     */
    protected void updateSuggestion(boolean ignoreResetEnabled) {
        clearSuggestion(ignoreResetEnabled);

        if (!isCPlayerTurn()) {
            return;
        }

        presentSuggestion();
    }

    /**
     * With nothing selected, suggested cards are only highlighted. Once cards are selected,
     * suggested cards are marked as suggested and animate only when setSuggested returns true. The
     * advisor sees the selected ids and the unselected, non-ignored ids.
     */
    protected void presentSuggestion() {
        PCTableSlot tableSlot = (PCTableSlot) this.getSlot(getCPlayerSlotId());
        if (tableSlot == null) {
            return;
        }

        PCAdvisor advisor = getAdvisor();
        if (advisor == null) {
            return;
        }

        List<Byte> selectedCardIds = getSelectedCards();
        List<Byte> suggestCardIds = advisor.suggest(getAdvisorData(), selectedCardIds, getRemainCards());
        if (suggestCardIds == null || suggestCardIds.isEmpty()) {
            return;
        }

        PCCardLine line = tableSlot.getCardSlot().getLines().getFirst();
        for (byte id : suggestCardIds) {
            PCCard card = line.findCard(id);
            if (selectedCardIds.isEmpty()) {
                card.setHighlight(true);
            } else {
                if (card.setSuggested(true)) {
                    card.animateReturn(moveDuration * .5f);
                }
            }
        }
    }

    /**
     * Null by default, which turns suggestions off.
     */
    public PCAdvisor getAdvisor() {
        return null;
    }

    protected Object getAdvisorData() {
        return null;
    }

    /**
     * Only the local hand is touched. Cards whose suggested flag was turned off animate back at
     * half of moveDuration, and every highlight is removed.
     */
    protected void clearSuggestion(boolean ignoreResetEnabled) {
        PCTableSlot tableSlot = (PCTableSlot)getSlot(getCPlayerSlotId());
        if (tableSlot == null) {
            return;
        }

        PCCardLine line = tableSlot.getCardSlot().getLines().getFirst();
        for (PCCard card : line.getCards()) {
            if (card.setSuggested(false)) {
                card.animateReturn(moveDuration * .5f);
            }

            if (ignoreResetEnabled) {
                card.setIgnored(false);
            }
            card.setHighlight(false);
        }
    }

    /**
     * Any card with a positive state counts as selected. Returns null when there is no local seat.
     */
    protected List<Byte> getSelectedCards() {
        PCTableSlot tableSlot = (PCTableSlot) getSlot(getCPlayerSlotId());
        if (tableSlot == null) {
            return null;
        }

        List<Byte> selectedCardIds = new LinkedList<Byte>();

        PCCardLine line = tableSlot.getCardSlot().getLines().getFirst();
        for (PCCard card : line.getCards()) {
            if (card.getState() > 0) {
                selectedCardIds.add(card.getId());
            }
        }

        return selectedCardIds;
    }

    /**
     * Cards ignored through clickCard are left out, so the advisor no longer builds suggestions
     * around them.
     */
    protected List<Byte> getRemainCards() {
        PCTableSlot tableSlot = (PCTableSlot) getSlot(getCPlayerSlotId());
        if (tableSlot == null) {
            return null;
        }

        List<Byte> remainCardIds = new LinkedList<Byte>();

        PCCardLine line = tableSlot.getCardSlot().getLines().getFirst();
        for (PCCard card : line.getCards()) {
            if (card.getState() == PCCard.STATE_CENTER && !card.isIgnored()) {
                remainCardIds.add(card.getId());
            }
        }

        return remainCardIds;
    }

    /**
     * params must have at least a command name. Unknown commands are handled only by the base
     * class.
     */
    protected void debug(List<String> params) throws Exception {
        super.debug(params);

        String command = params.get(0);
        switch (command) {
            case "fillCards":
                debugFillCards(params);
                break;

            case "clearCards":
                clearCards();
                break;

            case "displayCardSlotIcon":
                debugDisplayCardSlotIcon(params);
                break;

            case "displayCardLineTitle":
                debugDisplayCardLineTitle(params);
                break;

            case "setBetAmount":
                debugSetBetAmount(params);
                break;
        }
    }

    /**
     * The first argument, default 9, is how many of the fourteen listed codes to use; a count
     * above fourteen uses all of them. A non-numeric count throws from Byte.valueOf. Every line of
     * every seat gets the same ids.
     */
    protected void debugFillCards(List<String> params) {
        String numCards = getArg(params, 1, "9");
        List<String> infos = StringUtil.toStringVector("5T,8B,9B,9R,10T,10C,JT,JR,QB,QT,QR,KB,AB,2T");
        if (infos.size() > Byte.valueOf(numCards)) {
            infos = infos.subList(0, Byte.valueOf(numCards));
        }

        byte[] cardIds = new byte[infos.size()];
        {
            int i = 0;
            for (String info : infos) {
                // Each code goes through its encoded server value and then CardUtil.idBySvrId to
                // get the client id.
                byte cardId = CardUtil.idBySvrId.get(TienLenCard.create(info).getEncoded()).byteValue();
                cardIds[i++] = cardId;
            }
        }

        for (S ts : this.getSlots()) {
            PCCardSlot cardSlot = ts.getCardSlot();
            for (PCCardLine l : cardSlot.getLines()) {
                l.setCardIds(cardIds, true, false);
            }
        }
    }

    /**
     * Shows the icon, default "full_band", on every seat's card slot and on the center slot, with
     * duration 0.
     */
    protected void debugDisplayCardSlotIcon(List<String> params) {
        String icon = getArg(params, 1, "full_band");

        for (S ts : this.getSlots()) {
            PCCardSlot cardSlot = ts.getCardSlot();
            cardSlot.setIcon(icon, (byte) 0, false);
        }

        PCCardSlot cardSlot = getCenterCardSlot();
        cardSlot.setIcon(icon, (byte) 0, false);
    }

    /**
     * Sets the same title on every card line at the table, using the "award" style.
     */
    protected void debugDisplayCardLineTitle(List<String> params) {
        String title = getArg(params, 1, "Cù lũ Át, J");

        for (S ts : this.getSlots()) {
            PCCardSlot cardSlot = ts.getCardSlot();
            for (PCCardLine l : cardSlot.getLines()) {
                l.setTitle(title, "award");
            }
        }
    }

    protected void debugSetBetAmount(List<String> params) {
        // The default is a random whole number below 1,000,000 times 1000, so at most 999,999,000,
        // which fits in an int. The value is parsed with Long.valueOf, so a non-numeric argument
        // throws.
        String title = getArg(params, 1, String.valueOf((int)(Math.random() * 1000000) * 1000));

        for (S ts : this.getSlots()) {
            ts.betSlot.setBetAmount((Long.valueOf(title)), null, .3f, .15f);
        }
    }
}

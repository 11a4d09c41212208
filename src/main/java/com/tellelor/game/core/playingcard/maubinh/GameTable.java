/*
 * Runs a three-line card table on a scene2d stage: it places each seat, lays out the client's own
 * hand and lets it swap cards, and replays server-scored results. A "SHOW_PLAYER_CARD" message
 * fills one seat's lines with five, five and three cards and updates its running gold. A "DROP"
 * message dims every line and then starts showGameEnding. showGameEnding reads one comparison
 * round at a time from that same message and hands it to presentComparison, which queues
 * animateBandInfo for each seat. Only the callback that ends a round reads the next one, so the
 * message is consumed strictly in order. Each seat's MauBinhCardSlot holds the earnAmount from
 * which every award label is built.
 */
package com.tellelor.game.core.playingcard.maubinh;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.core.State;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.playingcard.tienlen.ai.TienLenCard;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.GameTable {

    /**
     * One scored line of a comparison as read from the message; bandIndex is stored zero-based
     * because one is subtracted from the value read.
     */
    static class Band {
        public final byte bandIndex;
        public final String bandName;
        public final byte bandPoint;

        Band(byte bandIndex, String bandName, byte bandPoint) {
            this.bandIndex = bandIndex;
            this.bandName = bandName;
            this.bandPoint = bandPoint;
        }
    }

    /**
     * Result of one comparison round for a single seat: its bands are shown line by line, then
     * title, subTitle and point are applied as a final award.
     */
    static class Comparision {

        public final byte slotId;

        public final String title;

        public final String subTitle;

        public final byte point;

        public final List<Band> bands;

        Comparision(byte slotId, String title, String subTitle, byte point, List<Band> bands) {
            this.slotId = slotId;
            this.title = title;
            this.subTitle = subTitle;
            this.point = point;
            this.bands = bands;
        }

    }

    public GameTable(String name, Place zone) {
        super(name, zone);
    }

    @Override
    public String getGameName() {
        return "MauBinh";
    }

    @Override
    public PCCardSlot createCardSlot(byte slotId) {
        return new MauBinhCardSlot(cs, slotId, false);
    }

    @Override
    public PCTableSlot createTableSlot(byte slotId) {
        // Every seat gets a card slot built with the value 3, which MauBinhCardSlot takes as its
        // line count.
        return new PCTableSlot(slotId, createCardSlot((byte)3)) {
            @Override
            public void updateAttrPosition(String attr, Group group) {
                // The award label is moved below the avatar, avatarHSize plus 8 pixels down; other
                // attributes keep the base placement.
                if (attr.equals("award")) {
                    group.setPosition(0, - (Player.avatarHSize + 8));
                } else {
                    super.updateAttrPosition(attr, group);
                }
            }
        };
    }

    @Override
    public void applySlotPosition(PCTableSlot tableSlot) {
        float x = tableSlot.getX();
        float y = tableSlot.getY();
        // w is a third of the width beyond App.minW; for example 300 spare pixels give 100, so
        // side seats move 100 pixels further out on wider screens.
        float w = (App.clientWidth - App.minW) / 3.0f;
        switch (tableSlot.getPlacement()) {
            case "b" :
                x = App.clientHW - (cs.hw * 5);
                y = (Player.expectedHH) + 80;
                break;
            case "t" :
                x = App.clientHW + (cs.sHW * 5);
                y = App.clientHeight - (Player.expectedHH) - 4;
                break;
            case "r" :
                x = App.clientHW + (((App.minW / 2.0f) + w) - Player.expectedHW - 8);
                y = App.clientHH + 72;
                break;
            case "l" :
                x = App.clientHW - (((App.minW / 2.0f) + w) - Player.expectedHW - 8);
                y = App.clientHH + 72;
                break;
        }
        // A placement not listed above keeps the slot's current position, since x and y start from
        // it.
        tableSlot.setPosition(x, y);
    }

    @Override
    public void updateStateButton() {
        super.updateStateButton();
        final Map<String, Actor> hBtns = getStateButtonByCommandCode();
        if (hBtns == null) {
            return;
        }
        if (ui == null) {
            return;
        }
        Actor b = hBtns.get("SUBMIT");
        if (b != null) {
            b.setSize(274.80002f, 114);
            b.setPosition(App.clientWidth - 16, 16, Align.bottomRight);
        }

        // Both buttons are 114 high, so HINT's bottom at 130 sits right on top of SUBMIT, which
        // spans 16 to 130.
        b = hBtns.get("HINT");
        if (b != null) {
            b.setSize(274.80002f, 114);
            b.setPosition(App.clientWidth - 16, 130, Align.bottomRight);
        }
    }

    @Override
    public void doCreateHandlers() {
        super.doCreateHandlers();
        App.instance.ws.registerHandler("SHOW_PLAYER_CARD", new RequestHandler() {

            @Override
            public void handle(String cmd, InboundMessage req) throws Exception {
                App.playSound("card_open");
                clearFocusedCards();
                // Fields are read in this order: slot id, card ids, bundle icon id, gold change.
                final byte svrSlotId = req.readByte();
                final byte[] frontSvrIds = CardUtil.svrIdsToIds(req.readBytes());
                final String bundleCardId = req.readAscii();
                final short earnGold = req.readShort();
                final PCTableSlot tableSlot = getSlot(svrSlotId);
                // An unknown slot id falls back to the center card slot; then the gold change is
                // still counted but no award label is set.
                final MauBinhCardSlot cardSlot = (MauBinhCardSlot) (tableSlot == null ? getCenterCardSlot() : tableSlot.getCardSlot());
                final boolean isCPlayer = isCPlayerHandLine(svrSlotId, (byte) 0);
                if (earnGold != 0) {
                    // Example: earnAmount 3 and earnGold -5 give the labels "-5" and "-2"; zero or
                    // positive values get a leading "+".
                    final String sEarnGold = (earnGold > 0 ? "+" : "") + earnGold;

                    cardSlot.earnAmount += earnGold;
                    final String tEarnGold = (cardSlot.earnAmount >= 0 ? "+" : "")
                            + cardSlot.earnAmount;
                    if (tableSlot != null) {
                        tableSlot.setAttr("award", "0", sEarnGold, tEarnGold);
                    }
                }
                cardSlot.clearCards();
                // Two lines of five cards followed by a line of three.
                for (int i = 0, posIndex = 0;
                     i < 3;
                     i++) {
                    PCCardLine line = cardSlot.getLines().get(i);
                    for (int j = 0, js = i == 2 ? 3 : 5; j < js; j++) {
                        // Cards are created face up only for the client's own seat, and only those
                        // get the click handler used for swapping.
                        PCCard card = cs.createCard(frontSvrIds[posIndex++],
                                isCPlayer);
                        if (isCPlayer) {
                            applyMouseHandlerOnCard(card);
                        }
                        line.addCard(card, -1, false);
                    }
                    line.alignElements(true);
                }
                if (!bundleCardId.isEmpty()) {
                    cardSlot.setIcon(bundleCardId, (byte) 0, true);
                }
                updateCardPosition(null, 0);
                // After positions are updated, other players' closed cards are turned face up with
                // animation.
                if (!isCPlayer) {
                    for (final PCCardLine line : cardSlot.getLines()) {
                        for (final PCCard card : line.getCards()) {
                            if (!card.isOpen()) {
                                card.changeFace(card.getId(), true, true);
                            }
                        }
                    }
                }
            }
        });
        App.instance.ws.registerHandler("DROP", new RequestHandler() {
            @Override
            public void handle(String cmd, final InboundMessage req) throws Exception {
                App.schedule(new Callback() {
                    @Override
                    public void call() throws Exception {
                        // Pause arrives in tenths of a second: a byte of 15 gives 1.5, the time
                        // each scored line stays lit.
                        float pauseDuration = req.readByte() / 10f;
                        byte nComparision = req.readByte();
                        ArrayList<PCTableSlot> slots = getSlots();
                        if (slots != null) {
                            for (PCTableSlot tableSlot : slots) {
                                for (PCCardLine line : tableSlot.getCardSlot().getLines()) {
                                    // Every line is dimmed to half brightness; animateBandInfo
                                    // lights each scored line in turn and showGameEnding restores
                                    // them all at the end.
                                    line.setCardsColor(0.5f, 0.5f, 0.5f, 1);
                                }
                            }
                        }
                        showGameEnding(req, pauseDuration, nComparision, (byte) 0);
                    }
                }, 1);
            }
        });
    }

    @Override
    public void destroyHandlers() {
        super.destroyHandlers();
        App.instance.ws.unregisterHandler("DROP");
    }

    @Override
    public boolean isCPlayerHandLine(byte svrSlotId, byte lineIndex) {
        // The line index is ignored, so every line of the client's own seat counts; a negative
        // slot id means the client has no seat.
        byte cPlayerSvrSlotId = getCPlayerSlotId();
        if (cPlayerSvrSlotId < 0) {
            return false;
        }
        return cPlayerSvrSlotId == svrSlotId;
    }

    @Override
    public void applyMouseHandlerOnCard(final PCCard card) {
        card.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                State state = getState();
                // Clicks act only during the "prepare" state, but the touch is consumed in every
                // state by returning true.
                if (state != null && state.code.equals("prepare")) {
                    clickCard(card);
                }
                return true;
            }
        });
    }

    @Override
    public void clickCard(PCCard card) {
        if (card == null) {
            return;
        }
        PCCard iterator = getFocusedCard();
        clearFocusedCards();
        if (iterator == null) {
            focusCard(card);
        } else if (iterator != card) {
            exchangeCard(iterator, card);
        }
    }

    /**
     * Swaps two cards within or between lines and animates each from where it was drawn. With no
     * parent nothing happens; a parent that is not a PCCardLine fails the cast.
     */
    public void exchangeCard(PCCard cardA, PCCard cardB) {
        if (cardA == cardB) {
            return;
        }
        // Positions are captured before the cards move so each can start from where it stood on
        // screen.
        Vector2 ppa = new Vector2(cardA.getX(), cardA.getY());
        Vector2 ppb = new Vector2(cardB.getX(), cardB.getY());
        PCCardLine pLine = (PCCardLine) cardA.getParent();
        PCCardLine nLine = (PCCardLine) cardB.getParent();
        if (pLine == null || nLine == null) {
            return;
        }
        int indexOfOldCard = pLine.getCardIndex(cardA);
        int indexOfNewCard = nLine.getCardIndex(cardB);
        if(indexOfOldCard >= indexOfNewCard) {
            nLine.addCard(cardA, indexOfNewCard, true);
            pLine.addCard(cardB, indexOfOldCard, true);
        } else {
            nLine.addCard(cardA, indexOfNewCard, true);
            pLine.addCard(cardB, indexOfOldCard, true);
        }
        // Each old position goes from its old line's space to stage space and then into the other
        // line's local space, so the card starts where it was drawn instead of jumping; both then
        // return over 0.3.
        pLine.localToStageCoordinates(ppa);
        nLine.localToStageCoordinates(ppb);
        nLine.stageToLocalCoordinates(ppa);
        pLine.stageToLocalCoordinates(ppb);
        cardA.setPosition(ppa.x, ppa.y);
        cardB.setPosition(ppb.x, ppb.y);
        cardA.animateReturn(0.3f);
        cardB.animateReturn(0.3f);
    }

    @Override
    public void fillBoardState(OutboundMessage req, Callback callback) throws Exception {
        PCTableSlot tableSlot = getSlot(getCPlayerSlotId());
        if (tableSlot == null) {
            return;
        }
        final PCCardSlot cpCardSlot = tableSlot.getCardSlot();
        req.writeByte((byte) cpCardSlot.getLines().size());
        for (final PCCardLine line : cpCardSlot.getLines()) {
            byte index = 0;
            byte[] data = new byte[line.getCards().size()];
            for (final PCCard card : line.getCards()) {
                data[index++] = card.getId();
            }
            req.write(CardUtil.idsToSvrIds(data));
        }
        if (callback != null) {
            callback.call();
        }
    }

    @Override
    protected String[] getVisibleCommandCodes() {
        return new String[]{"SUBMIT", "HINT"};
    }

    @Override
    public void matchStarted(InboundMessage req) throws Exception {
        super.matchStarted(req);
        // Resets each seat's per-match state (icon, running gold, arranging label, line titles) so
        // earnAmount sums only the new match.
        for (final PCTableSlot playerSlot : getSlots()) {
            MauBinhCardSlot cardSlot = (MauBinhCardSlot) playerSlot.getCardSlot();
            cardSlot.setIcon(null, (byte) 0, true);
            cardSlot.earnAmount = 0;
            if (playerSlot.getPlayer() != null) {
                playerSlot.setAttr("arranging", null, null, null);
            }
            for (final PCCardLine line : cardSlot.getLines()) {
                line.setTitle(null, null);
            }
        }
    }

    private void showGameEnding(final InboundMessage req,
                                final float pauseDuration, final byte nComparision, byte comparison) throws Exception {
        // Round number comparison out of nComparision; each round holds nPlayers, then per player
        // a slot id, title, subTitle, point and its bands (index, name, point). The next round is
        // read only from the callback that ends the current animation; after the last, every line
        // returns to full color.
        if(comparison < nComparision) {
            List<Comparision> comparisions = new LinkedList<>();
            byte nPlayers = req.readByte();
            for (byte i = 0; i < nPlayers; i++) {
                final byte svrSlotId = req.readByte();
                final String title = req.readAscii();
                final String subTitle = req.readAscii();
                final byte point = req.readByte();
                List<Band> bands = new LinkedList<>();
                byte nBands = req.readByte();
                for (byte j = 0; j < nBands; j++) {
                    Band band = new Band((byte) (req.readByte() - 1),
                            req.readString(),
                            req.readByte());
                    bands.add(band);
                }
                comparisions.add(new Comparision(svrSlotId, title, subTitle, point, bands));
            }
            presentComparison(comparisions, pauseDuration, new Runnable() {
                @Override
                public void run() {
                    try {
                        showGameEnding(req, pauseDuration, nComparision, (byte) (comparison + 1));
                    } catch (final Exception e) {
                        App.handleException(e);
                    }
                }
            });
        } else {
            if (getSlots() != null) {
                for (PCTableSlot tableSlot : getSlots()) {
                    for (PCCardLine tLine : tableSlot.getCardSlot().getLines()) {
                        tLine.setCardsColor(1.0f, 1.0f, 1.0f, 1.0f);
                    }
                }
            }
        }
    }

    private RunnableAction getAnimateBandInfoAction(final PCTableSlot slot,
                                                    final Comparision comparision,
                                                    final byte bandIndex,
                                                    final float pauseDuration,
                                                    final Runnable callback) {
        // Wrapping the call in an action lets the next band start only after the previous line's
        // delay has run in its sequence.
        return Actions.run(new Runnable() {
            @Override
            public void run() {
                animateBandInfo(slot, comparision, bandIndex, pauseDuration, callback);
            }
        });
    }

    private void animateBandInfo(final PCTableSlot slot,
                                 final Comparision comparision,
                                 final byte bandIndex,
                                 final float pauseDuration,
                                 final Runnable callback) {
        // Shows band bandIndex on the line with the same index, then chains itself with bandIndex
        // + 1; bands must not outnumber the slot's lines, or lines.get(bandIndex) fails.
        List<Band> bands = comparision.bands;
        MauBinhCardSlot cardSlot = (MauBinhCardSlot) slot.getCardSlot();
        LinkedList<PCCardLine> lines = cardSlot.getLines();

        if (bandIndex < bands.size()) {
            if (bandIndex == 0) {
                cardSlot.setIcon(null, (byte) 0, true);
            }
            Band band = bands.get(bandIndex);

            // Example: earnAmount 2 and bandPoint -1 give "+2", "-1" and "+1"; the award label
            // shows the old value, the change and the new value.
            String oldEarnAmount = ((cardSlot.earnAmount >= 0) ? "+" : "") + cardSlot.earnAmount;
            String subTitle = (band.bandPoint >= 0 ? "+" : "") + band.bandPoint;
            cardSlot.earnAmount += band.bandPoint;
            String newEarnAmount = ((cardSlot.earnAmount >= 0) ? "+" : "") + cardSlot.earnAmount;
            slot.setAttr("award", oldEarnAmount, subTitle, newEarnAmount);
            final PCCardLine selectedCardLine = lines.get(bandIndex);
            selectedCardLine.setTitle(band.bandName, "award");
            SequenceAction sa = new SequenceAction();
            // The title icon snaps to zero size; only a positive band enlarges it and bounces it
            // back to normal size over 0.75 seconds, so a zero or negative band leaves it at zero
            // scale.
            sa.addAction(Actions.scaleTo(0, 0));
            if (band.bandPoint > 0) {
                sa.addAction(Actions.scaleTo(4, 4));
                sa.addAction(Actions.scaleTo(1, 1, 0.75f, Interpolation.bounceOut));
            }

            selectedCardLine.getTitleIcon().addAction(sa);

            // The line is lit and raised, held for pauseDuration, then dimmed, put back in z-order
            // and its title cleared before the next band starts.
            selectedCardLine.addAction(Actions.sequence(
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            selectedCardLine.setCardsColor(1.0f, 1.0f, 1.0f, 1.0f);
                            selectedCardLine.toFront();
                        }
                    }),
                    Actions.delay(pauseDuration),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            selectedCardLine.setCardsColor(0.5f, 0.5f, 0.5f, 1);
                            selectedCardLine.resetZIndex();
                            selectedCardLine.setTitle("", "");
                        }
                    }),
                    getAnimateBandInfoAction(slot, comparision, (byte)(bandIndex + 1), pauseDuration, callback)
            ));
        } else {
            //Final action when end animate.
            for (byte i = 0; i < lines.size(); i++) {
                SequenceAction action = new SequenceAction();
                if (i == 0) {
                    action.addAction(Actions.delay(1));
                    if (comparision.title != null && !comparision.title.isEmpty()) {
                        cardSlot.setIcon(comparision.title, (byte) 0, true);
                        String oldEarnAmount = ((cardSlot.earnAmount >= 0) ? "+" : "") + cardSlot.earnAmount;
                        String subTitle = comparision.subTitle;
                        cardSlot.earnAmount += comparision.point;
                        String newEarnAmount = ((cardSlot.earnAmount >= 0) ? "+" : "") + cardSlot.earnAmount;
                        slot.setAttr("award", oldEarnAmount, subTitle, newEarnAmount);
                        action.addAction(Actions.delay(1));
                    }
                    if (callback != null) {
                        // This callback is set only for the first seat with a comparison, and it
                        // starts the next round.
                        action.addAction(Actions.run(callback));
                    }
                }
                lines.get(i).addAction(action);
            }
        }
    }
    
    private void presentComparison(List<Comparision> comparisions, final float pauseDuration, Runnable callback) {
        // Queues each seat's comparisons on its card slot. The callback goes to the first
        // comparison of the first seat that has one and is passed on to later seats until it is
        // used; if no comparison matches any seat, it is never run.
        ArrayList<PCTableSlot> tableSlots = getSlots();
        if (tableSlots == null) {
            return;
        }
        for (final PCTableSlot tableSlot : tableSlots) {
            SequenceAction spreadActions = new SequenceAction();
            Runnable endTurnCallback = callback;
            for (Comparision comparision : comparisions) {
                if (comparision.slotId != tableSlot.getId()) {
                    continue;
                }
                // The callback is attached to the first matching comparison only.
                spreadActions.addAction(getAnimateBandInfoAction(tableSlot,
                        comparision,
                        (byte) 0,
                        pauseDuration,
                        endTurnCallback));
                endTurnCallback = null;
            }
            tableSlot.getCardSlot().addAction(spreadActions);
            // Passes the callback on only if this seat did not use it.
            callback = endTurnCallback;
        }
    }

    @Override
    protected void debug(List<String> params) throws Exception {
        super.debug(params);
        // Commands are picked by the first parameter; unknown ones reach only the base handler.
        switch (params.get(0)) {
            case "clearCards":
                clearCards();
                break;
            case "dis":
                debugFillCards(params);
                break;
            case "displayCardSlotIcon":
                debugDisplayCardSlotIcon(params);
                break;
        }
    }

    @Override
    protected void debugFillCards(final List<String> params) {
        // Each line is filled with the first five or three labels of this fixed list, converted to
        // card ids through TienLenCard.
        final List<String> cards = StringUtil.toStringVector("5T,8B,9B,9R,10T,10C,JT,JR,QB,QT,QR,KB,AB,2T");
        for (PCTableSlot tableSlot : getSlots()) {
            int line = 0;
            for (PCCardLine pcLine : tableSlot.getCardSlot().getLines()) {
                byte[] data = new byte [line < 2 ? 5 : 3];
                for (int i = 0; i < data.length; i++) {
                    final String cardStrLabel = cards.get(i);
                    TienLenCard card = TienLenCard.create(cardStrLabel);
                    byte cardId = CardUtil.idBySvrId.get(card.getEncoded());
                    data[i] = cardId;
                }
                pcLine.setCardIds(data, true, false);
                line++;
            }
        }
    }

    @Override
    public void applyShowState(String stateColor, PCCardLine pcCardLine) {
        
    }

    @Override
    public void applyHideState(String stateColor, PCCardLine pcCardLine) {
        
    }
    
    
}

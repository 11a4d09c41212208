/*
 * A card-table base that builds the card sprite and converts card ids through CardUtil.
 * loadBoardData rebuilds every slot's lines from a board message. The MOVE handler and moveCards
 * move cards between slot lines and the center slot, where each batch of open cards gets a fresh
 * "fired" line. fillBoardState writes the player's selected cards into an outbound message. Before
 * match-start data is applied, all cards first animate back to the center.
 */
package com.tellelor.game.core.playingcard;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCTable;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.tienlen.ai.TienLenCard;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.place.Place;
import com.tellelor.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public abstract class GameTable extends PCTable<PCTableSlot> {

	public PCCard lastRemovedCard;

	/**
	 * The newest fired line in the center. Its cards are dimmed as soon as another fired line is
	 * created.
	 */
	private PCCardLine lastFiredCardLine;

	public GameTable(String name, Place place) {
		super(name, place);
	}

	@Override
	public void createUI() throws Exception {
		cs = createPlayerCardSprite();

		super.createUI();

	}

	/**
	 * Normal scale is fixed at 0.9; subclasses can override the small and tiny scales.
	 */
	public PlayingCardSprite createPlayerCardSprite() {
		return new PlayingCardSprite(App.getAtlas(), 0.9f, //normal scale
				getCardSmallScale(), // small scale
				getCardTinyScale() // tiny scale
		);
	}

	@Override
	public byte[] svrIdsToIds(byte[] svrIds) {
		return CardUtil.svrIdsToIds(svrIds);
	}

	@Override
	public byte[] idsToSvrIds(byte[] ids) {
		return CardUtil.idsToSvrIds(ids);
	}

	/**
	 * Each slot wraps a fresh card slot, which the PCTableSlot constructor attaches as a child.
	 */
	@Override
	public PCTableSlot createTableSlot(byte id) {
		PCCardSlot cardSlot = createCardSlot((byte) 4);
		return new PCTableSlot(id, cardSlot);
	}

	@Override
	public byte getClosedCardId() {
		return PlayingCardSprite.CLOSED_ID;
	}

	@Override
	public byte getNumberOfSlot() {
		// The cast throws ClassCastException if the attribute is stored as something other than a
		// String.
		String maxNumberOfSlot = (String) App.getCPlayer().getTableAttrs().get("maxNumberOfSlot");

		// A null or empty attribute gives 4 slots. Otherwise the text is parsed, so "6" gives 6,
		// and text that is not a number or does not fit in a byte throws NumberFormatException.
		return (byte) ((maxNumberOfSlot == null || maxNumberOfSlot.isEmpty()) ? 4 : Byte.valueOf(maxNumberOfSlot));
	}

	@Override
	public void loadBoardData(final InboundMessage message, final boolean animated) throws Exception {
		// Existing cards are cleared first so the message fully replaces the board. Every slot
		// except the bottom one is then hidden while playing and shown otherwise.
		clearCards();

		for (PCTableSlot tableSlot : getSlots()) {
			PCCardSlot cardSlot = tableSlot.getCardSlot();
			cardSlot.setIcon(null, (byte) 0, true);

			if (cardSlot.getPlacement().equals("b")) {
				// slot_bottom

			} else {
				if (isPlaying()) {
					applyHideState(cardSlot.getPlacement(), (PCCardLine) cardSlot.getLines().getFirst());
				} else {
					applyShowState(cardSlot.getPlacement(), (PCCardLine) cardSlot.getLines().getFirst());
				}
			}
		}

		final List<PCTableSlot> slotsAffected = new LinkedList<>();

		getCPlayerSlotId();
		// Message layout: player count, then per player a slot id, a line count, and per line a
		// 1-based line index and a card count.
		byte totalPlayer = message.readByte();
		for (byte pIdx = 0; pIdx < totalPlayer; pIdx++) {

			byte sId = message.readByte();

			PCTableSlot tableSlot = getSlot(sId);
			if (tableSlot != null) {
				slotsAffected.add(tableSlot);
			}

			// A slot id with no matching slot is treated as the center slot.
			PCCardSlot cardSlot = (tableSlot == null ? getCenterCardSlot() : tableSlot.getCardSlot());

			byte lineCount = message.readByte();
			for (byte clIdx = 0; clIdx < lineCount; clIdx++) {
				byte lIdx = (byte) (message.readByte() - 1);

				PCCardLine cardLine = cardSlot.getCardLine(lIdx);

				byte cardCount = message.readByte();

				// A negative count means a list of server card ids follows. A non-negative count
				// only says how many face-down cards to create.
				if (cardCount < 0) {
					byte[] cardIds = svrIdsToIds(message.readBytes());
					List<PCCard> collectedCards = new LinkedList<>();
					for (byte cId : cardIds) {

						// Cards are created open in the center, when not animating, or when the id
						// is the closed id. So in an animated load, a player's face cards start
						// closed and are flipped after they move.
						final PCCard card = cs.createCard(cId, //
								cardSlot == getCenterCardSlot() || !animated //
										|| cId == getClosedCardId());// open or closed card

						// Open center cards are gathered into one new fired line. Face-down center
						// cards and all other slots' cards go to the line read from the message,
						// if that line exists.
						if (cardSlot == getCenterCardSlot() && cId != getClosedCardId()) {
							// center line ma loai ca khong phai card back
							collectedCards.add(card);
						} else {
							// Only cards in the current player's hand line get mouse handlers.
							if (isCPlayerHandLine(sId, lIdx)) {
								applyMouseHandlerOnCard(card);
							}

							if (cardLine != null) {
								cardLine.addCard(card, -1, false);
							}
						}
					}
					if (collectedCards.size() > 0) {
						// For the center slot the line index is ignored, and a new fired line is
						// created, sized to the gathered count.
						PCCardLine firedLine = determineTargetCardLine(getCenterCardSlot(), (byte) 1, (byte) collectedCards.size());

						if (firedLine != null) {
							for (PCCard c : collectedCards) {
								firedLine.addCard(c, -1, false);
							}
							firedLine.alignElements(true);
						}

					}
				} else {
					for (byte cIdx = 0; cIdx < cardCount; cIdx++) {
						final PCCard card = cs.createCard(getClosedCardId(), true); // open or closed card

						if (isCPlayerHandLine(sId, lIdx)) {
							applyMouseHandlerOnCard(card);
						}

						if (cardLine != null) {
							cardLine.addCard(card, -1, false);
						}
					}
				}

				if (cardLine != null) {
					// Alignment here is not animated; updateCardPosition below does the animated
					// move.
					cardLine.alignElements(false);
				}
			}
		}

		if (animated) {
			for (byte cpIdx = 0; cpIdx < slotsAffected.size(); cpIdx++) {
				final PCTableSlot t = slotsAffected.get(cpIdx);

				for (PCCardLine cardLine : t.getCardSlot().getLines()) {
					// The stage point (App.clientHW, App.clientHH) is converted into this line's
					// local space so every card starts from that spot.
					Vector2 newOrigin = cardLine.stageToLocalCoordinates(new Vector2(App.clientHW, App.clientHH));

					for (PCCard card : cardLine.getCards()) {
						card.setPosition(newOrigin.x, newOrigin.y, Align.center);
						// Dividing by the line's own scale makes each card appear on screen at the
						// sprite's small scale before it moves to its place.
						card.setScale(cs.sScale / cardLine.getScaleX());
					}
				}
			}
		}

		// A duration of 0 makes cards snap into place when the load is not animated.
		updateCardPosition(null, animated ? moveDuration : 0);

		if (animated) {
			for (PCTableSlot t : slotsAffected) {
				for (PCCardLine cardLine : t.getCardSlot().getLines()) {
					for (PCCard card : cardLine.getCards()) {
						if (!card.isOpen()) {
							card.changeFace(card.getId(), true, true);
						}
					}
				}
			}
		}

	}

	@Override
	public void doCreateHandlers() {
		super.doCreateHandlers();

		// Handles a server card move. Both line numbers arrive 1-based and are made 0-based.
		App.instance.ws.registerHandler("MOVE", new RequestHandler() {

			@Override
			public void handle(String handle, InboundMessage message) throws Exception {

				byte[] cardIds = svrIdsToIds(message.readBytes());

				byte fromSlotId = message.readByte();
				byte fromLine = (byte) (message.readByte() - 1);
				byte toSlotId = message.readByte();
				byte toLine = (byte) (message.readByte() - 1);
				byte toIndex = message.readByte();

				final byte cPlayerSlotId = getCPlayerSlotId();

				if (cPlayerSlotId == fromSlotId && toLine == 1 && fromLine == 3) {
					App.playSound("eat_lost");
				} else if (cPlayerSlotId == toSlotId && toLine == 1 && fromLine == 3) {
					App.playSound("eat_win");
				}

				// Since && binds tighter than ||, the drop sound plays after 0.15 s when the
				// target is the center (negative slot id) or when cards change lines within one
				// slot. Every other move plays "card_take" at once.
				if (toSlotId < 0 || fromSlotId == toSlotId && fromLine != toLine) {
					App.schedule(new Runnable() {

						@Override
						public void run() {
							App.playSound("card_drop");
						}
					}, 0.15f);
				} else {
					App.playSound("card_take");
				}

				// A duration of -1 makes moveCards fall back to moveDuration.
				moveCards(cardIds, fromSlotId, fromLine, toSlotId, toLine, toIndex, -1);
				updateStateButton();
			}
		});
	}

	@Override
	public void destroyHandlers() {
		super.destroyHandlers();

		// Removes the MOVE handler registered in doCreateHandlers.
		App.instance.ws.unregisterHandler("MOVE");
	}

	/**
	 * For the center slot this creates and adds a new fired line on every call. Otherwise it
	 * returns the existing line at lIdx.
	 */
	public PCCardLine determineTargetCardLine(PCCardSlot cardSlot, byte lIdx, byte cardCount) {
		return (cardSlot == getCenterCardSlot()) ? createFiredCardLine(cardCount) : (PCCardLine) cardSlot.getLines().get(lIdx);
	}

	public PCCardLine createFiredCardLine(byte cardCount) {
		PCCardLine cl = new PCCardLine(cs);
		// The width grows by 0.8 card widths per extra card and is capped at 360. With cs.w = 100,
		// 5 cards give 320 and 6 cards give 400, which is capped to 360; a single card gives 0.
		final float overlap = (cardCount - 1) * cs.w * 0.8f;
		cl.setScale(0.85f, 0.85f);
		cl.update(Math.min((int) overlap, 360), 0, cs.w, 0, 1, false, false, true);

		// The line is offset randomly by a rounded x in [-64, 64] and y in [-32, 32].
		float newX = Math.round((Math.random() * 128 - 64));
		float newY = Math.round((Math.random() * 64 - 32));

		cl.setPosition(newX, newY);

		getCenterCardSlot().addCardLine(cl);

		// The previous fired line's cards are tinted to half brightness, so only the newest play
		// appears at full color.
		if (lastFiredCardLine != null) {
			for (PCCard cc : lastFiredCardLine.getCards()) {
				cc.getColor().set(0.5f, 0.5f, 0.5f, 1);
			}
		}

		return lastFiredCardLine = cl;
	}

	/**
	 * @param duration
	 *            if < 0, moveDuration is used
	 */
	public void moveCards(byte[] cardIds, byte fromPlayer, byte fromLine, byte toPlayer, byte toLine, byte toIndex, float duration) {
		// A null or empty id array does nothing.
		if (cardIds == null || cardIds.length == 0) {
			return;
		}

		if (duration < 0) {
			duration = moveDuration;
		}

		PCTableSlot fromSlot = getSlot(fromPlayer);
		PCTableSlot toSlot = getSlot(toPlayer);

		final PCCardSlot fromCardSlot = (fromSlot == null ? getCenterCardSlot() : fromSlot.getCardSlot());
		final PCCardSlot toCardSlot = (toSlot == null ? getCenterCardSlot() : toSlot.getCardSlot());

		final PCCardLine fromCardLine = fromCardSlot.getCardLine(fromLine);

		// co the la firedCardLine
		final PCCardLine toCardLine = determineTargetCardLine(toCardSlot, toLine, (byte) cardIds.length);

		final byte cPlayerSlotId = getCPlayerSlotId();

		List<PCCard> movedCards = new LinkedList<>();
		for (byte cId : cardIds) {
			PCCard card = findCard(fromCardSlot, cId);

			// If the card is not in the source slot, a face-down card in the source line is turned
			// into this id. If there is none, a new card is added to the source line (at the end
			// in the center, at index 0 elsewhere) so it has a starting position.
			if (card == null) {
				card = fromCardLine.findCard(getClosedCardId());
				if (card != null) {
					// neu ton tai card back thi dung lai
					card.changeFace(cId, true, false);
				} else {
					card = cs.createCard(cId, true); // open or closed card
					fromCardLine.addCard(card, fromCardSlot == getCenterCardSlot() ? -1 : 0, false);
				}
			}

			// Selection, suggestion, highlight and ignore flags are reset so the card arrives in a
			// neutral state.
			card.setState(PCCard.STATE_CENTER);
			card.setSuggested(false);
			card.setHighlight(false);
			card.setIgnored(false);

			movedCards.add(card);

			prepareMove(fromPlayer, fromLine, toPlayer, toLine, toCardLine, card);

			if (cPlayerSlotId >= 0 && toPlayer == cPlayerSlotId && toLine == 0) {
				applyMouseHandlerOnCard(card);
			}

			if (fromPlayer == toPlayer && toLine == 3) {
				lastRemovedCard = card;
			}
		}

		// Cards are added only after all have been prepared, in the order of cardIds.
		for (PCCard c : movedCards) {
			toCardLine.doAdd(c, toIndex, true);
		}

		toCardLine.alignElements(false);
		toCardLine.animateReturn(duration);
		// If source and target are the same line, only one return animation runs. Otherwise the
		// source line closes its gaps in a quarter of the time.
		if (fromCardLine != toCardLine) {
			fromCardLine.animateReturn(duration / 4);
		}

	}

	/**
	 * Removes the card's mouse handler before handing the card to the target line's prepareAdd.
	 */
	public void prepareMove(byte fromPlayer, byte fromLine, byte toPlayer, byte toLine, PCCardLine toCardLine, PCCard card) {
		removeMouseHandlerOnCard(card);

		toCardLine.prepareAdd(card);
	}

	@Override
	public void fillBoardState(OutboundMessage message, @SuppressWarnings("rawtypes") final Callback callback) throws Exception {

		PCTableSlot currentSlot = getSlot(getCPlayerSlotId());
		// Without a seat, nothing is written and the parent's fillBoardState is not called.
		if (currentSlot == null)
			return;

		PCCardLine cardLine = (PCCardLine) currentSlot.getCardSlot().getLines().getFirst();

		LinkedList<Byte> ids = new LinkedList<>();
		for (PCCard item : cardLine.getCards()) {
			// A card is sent if it is suggested or raised. If the line holds at most one card,
			// that card is sent regardless.
			if (item.isSuggested() || item.getState() == PCCard.STATE_UP || cardLine.getCards().size() <= 1) {
				ids.add(item.getId());
			}
		}

		// With nothing selected, the player is alerted and the parent is not called.
		if (ids.size() <= 0) {
			App.alert(App.getString("PLAYING_CARD.NO_CARD_SELECTED"), 0);
			return;
		}

		byte[] list = new byte[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			list[i] = ids.get(i);
		}

		byte[] cards = idsToSvrIds(list);
		// In state mode 1 only the first selected card is written. Otherwise all of them are
		// written.
		if (getState() != null && getState().mode == 1) {
			message.writeByte(cards[0]);
		} else {
			message.write(cards);
		}

		super.fillBoardState(message, callback);
	}

	/**
	 * Moves every slot's first-line cards and the center cards to the center line's origin, face
	 * down.
	 */
	public void animateCollectCard(Runnable callback) throws Exception {

		PCCardLine cardLine = (PCCardLine) getCenterCardSlot().getLines().getFirst();
		Vector2 centerCoord = cardLine.localToStageCoordinates(new Vector2(0, 0));

		for (PCTableSlot tableSlot : getSlots()) {
			cardLine = (PCCardLine) tableSlot.getCardSlot().getLines().getFirst();
			// The center line's stage origin is converted into each slot line's local space so all
			// cards converge on one point.
			Vector2 newCoord = cardLine.stageToLocalCoordinates(new Vector2(centerCoord));

			for (PCCard card : cardLine.getCards()) {
				card.targetX = newCoord.x;
				card.targetY = newCoord.y;
				card.targetR = 0;

				card.changeFace(card.getId(), false, true);
				// The callback is passed only to the first animated card and then cleared, so it
				// runs once.
				card.animateReturn(moveDuration, callback);

				callback = null;
			}
		}

		cardLine = (PCCardLine) getCenterCardSlot().getLines().getFirst();
		for (PCCard card : cardLine.getCards()) {
			card.targetX = 0;
			card.targetY = 0;
			card.targetR = 0;

			card.changeFace(card.getId(), false, true);
			card.animateReturn(moveDuration, callback);

			callback = null;
		}

		// If no card was animated, the callback runs at once.
		if (callback != null) {
			callback.run();
		}

	}

	@Override
	protected void loadMatchStartedData(final InboundMessage message) throws Exception {
		// With no slots, the parent's match-start handling is not run.
		if (getSlots() == null) {
			return;
		}

		// The parent's match-start data is applied only after the collect animation completes.
		// Runnable cannot throw checked exceptions, so errors are passed to App.handleException.
		animateCollectCard(new Runnable() {

			@Override
			public void run() {
				try {
					GameTable.super.loadMatchStartedData(message);

				} catch (Exception e) {
					App.handleException(e);
				}

			}
		});
	}

	@Override
	protected void debug(List<String> sCommands) throws Exception {
		super.debug(sCommands);

		// Runs after the parent's debug handling, matching only the first token.
		switch (sCommands.get(0)) {
		case "fireCards":
			debugFireCards(sCommands);
			break;

		case "animateCollectCard":
			animateCollectCard(null);
			break;

		}
	}

	protected void debugFireCards(List<String> sCommands) {
		// Defaults to 9 cards when no count argument is given.
		String sCardCount = getArg(sCommands, 1, "9");

		List<String> sCards = StringUtil.toStringVector("5T,8B,9B,9R,10T,10C,JT,JR,QB,QT,QR,KB,AB,2T");
		byte count = Byte.valueOf(sCardCount);
		// Keeps the first count codes from the fixed list of 14.
		if (sCards.size() > count) {
			sCards = sCards.subList(0, Byte.valueOf(sCardCount));
		}

		byte[] ids = new byte[sCards.size()];
		int i = 0;

		for (String human : sCards) {
			TienLenCard c = TienLenCard.create(human);
			// Each code goes through TienLenCard's encoding and then idBySvrId to become a client
			// id.
			ids[i++] = CardUtil.idBySvrId.get(c.getEncoded());
		}

		// The fired line is sized by the requested count, even when the list holds fewer cards.
		PCCardLine firedLine = createFiredCardLine(Byte.valueOf(sCardCount));
		firedLine.setCardIds(ids, true, false);
	}

	/**
	 * Subclasses may override both scales passed to the card sprite.
	 */
	public float getCardSmallScale() {
		return 0.63f;
	}

	public float getCardTinyScale() {
		return 0.45f;
	}
}

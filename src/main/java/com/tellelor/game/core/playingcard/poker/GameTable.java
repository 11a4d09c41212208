/*
 * Drives a six-seat poker table on top of the shared playing-card table: it builds the pot stack,
 * deal cursor and buy-in button, lays out the seats and action buttons, and registers server
 * message handlers that update seat icons, bet stacks, balances and card animations. Board
 * snapshots from loadBoardData set the card lines, bet stacks, dealer cursor, maxBetAmount and
 * availableAmount. RAISE messages raise maxBetAmount further, and loadMatchStartedData resets it
 * to zero. fillBoardState uses these values with rate to cap the bet dialog. createUI must run
 * before layoutUI, because layoutUI positions the actors that createUI creates.
 */
package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.core.BetSlot;
import com.tellelor.game.core.BuyInDialog;
import com.tellelor.game.core.Zone;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCTable;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.Player;
import com.tellelor.game.ui.VHSkin;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.GameTable {
	/**
	 * Size of one action button and the gap used by updateStateButton, showBetDialog and the
	 * buy-in button, so the bet dialog lines up with the RAISE button slot.
	 */
	public static final float buttonWidth = 172;
	public static final float buttonHeight = 60;
	public static final float buttonPadding = 16;

	private Button buyInButton;
	
	private VisImage dealCursor;
	private VisImage startImmediateArrow;

	private PokerBetDialog betDialog = null;
	/**
	 * Table-wide pot stack; getBetSlot returns it for any negative slot id in DIVIDE_CHIP, and
	 * loadBoardData fills it with the sum of the seats' round bets.
	 */
	private BetSlot potBetSlot = new BetSlot(App.getCPlayer().getCurrency());

	/**
	 * Highest total bet seen this match, zeroed in loadMatchStartedData, raised by RAISE messages
	 * and board snapshots, and subtracted from availableAmount to cap a raise.
	 */
	private long maxBetAmount = 0;
	/**
	 * The local player's totalOffer from the latest board snapshot; it stays 0 until a snapshot
	 * lists the local player's seat.
	 */
	private long availableAmount = 0;
	/**
	 * Bet unit for this table, looked up once at construction from the zone's betAmounts by the
	 * player's table bet id; bet dialogs step and floor by it.
	 */
	private int rate = findPlace(Zone.class).betAmounts.get(App.getCPlayer().getTableBetAmtId()).intValue();

	/**
	 * Last amount chosen in the bet dialog, reused as the next dialog's starting value after
	 * clamping in showBetDialog.
	 */
	private long lastBetAmount = rate;

	public GameTable(String clientVersion, Place place) {
		super(clientVersion, place);
	}

	@Override
	protected Texture loadBgTexture() {
		return App.loadInternalTexture("poker_bg.jpg");
	}
	
	@Override
	public void createUI() throws Exception {
		super.createUI();
		Group ui = this.ui;
		if (ui == null)
			return;

		ui.addActor(potBetSlot);
		
		dealCursor = new VisImage(App.getDrawable("deal_cursor"));
		dealCursor.setTouchable(Touchable.disabled);
		ui.addActor(dealCursor);
		
		// The header button lets the player open the buy-in prompt at any time; the server can
		// also open it with REQUEST_BUY_IN.
		buyInButton = App.createHeaderButton("ic_buy_in", new Callback() {
			@Override
			public void call() {
				requestBuyIn();
			}
		});
		ui.addActor(buyInButton);
	}

	/**
	 * Computes the allowed buy-in range and opens the dialog only when the capped balance exceeds
	 * the entry amount. The chosen amount and auto flag go to the server as SET_BUY_IN_AMOUNT (a
	 * long, then 1 or 0 as a byte); a null result means the dialog was dismissed, and nothing is
	 * sent.
	 */
	protected void requestBuyIn() {
		ArgCallback<BuyInDialog.Result> callback = new ArgCallback<BuyInDialog.Result>() {
			@Override
			public void call(BuyInDialog.Result result) throws Exception {
				if (result == null)
					return;

				OutboundMessage o = new OutboundMessage("SET_BUY_IN_AMOUNT");
				o.writeLong(result.amount);
				o.writeByte((byte) (result.auto ? 1 : 0));
				
				App.send(o, new DefaultResponseHandler(), true, true);
			}
		};

		Zone zone = findPlace(Zone.class);
		CPlayer cPlayer = App.getCPlayer();

		int currency = cPlayer.getCurrency();
		long balance = currency == App.CURRENCY_CHIP ? cPlayer.getChipBalance() : cPlayer.getStarBalance();
		int betAmt = zone.betAmounts.get(cPlayer.getTableBetAmtId()).intValue();
		// Example: betAmt 100 and entranceRate 20 give startBalance 2000.
		long startBalance = (long) (betAmt * zone.entranceRate);
		// The table attribute maxBet is a multiplier of the bet unit. With maxBet "50" and betAmt
		// 100 the ceiling is 5000.
		long maxBalance = Integer.valueOf((String) cPlayer.getTableAttrs().get("maxBet")) * betAmt;
		
		// Clamps the buy-in ceiling. A balance of 8000 becomes 5000 in the example, so the dialog
		// offers 2000 to 5000; a balance of 1500 is not above 2000, so no dialog opens.
		balance = Math.min(maxBalance, balance);

		if (balance > startBalance)
			BuyInDialog.prompt(App.getString("ZONENAME." + zone.getId()), (byte) currency, betAmt, startBalance, balance, callback);
	}

	@Override
	public void layoutUI(boolean animate) throws Exception {
		super.layoutUI(animate);

		// Offsets are measured from the client's half width and half height, so the pot, cursor
		// and centre cards stay centred on any screen size.
		potBetSlot.setPosition(App.clientHW + 24, App.clientHH + 180);
		dealCursor.setPosition(App.clientHW + 8, App.clientHH - 16, Align.center);
		
		buyInButton.setPosition(buttonPadding, buttonPadding, Align.bottomLeft);
		if (getCenterCardSlot() != null)
			getCenterCardSlot().setPosition(App.clientHW + 20, App.clientHH + 16, Align.center);
	}

	@Override
	public float getCardSmallScale() {
		return 0.7f;
	}

	@Override
	public float getCardTinyScale() {
		// Tiny cards are half the small scale, so 0.35.
		return getCardSmallScale() / 2;
	}

	@Override
	public PCCardSlot createCardSlot(byte id) {
		return new PokerCardSlot(cs, id, true);
	}

	@Override
	public PCCardSlot createCenterCardSlot() {
		// The shared centre slot is built with id 2, and each seat's own card slot with id 1 (see
		// createTableSlot).
		return createCardSlot((byte) 2);
	}

	@Override
	public PCTableSlot createTableSlot(byte id) {
		return new PCTableSlot(id, createCardSlot((byte) 1)) {
			@Override
			public void setPlacement(String placement) {
				super.setPlacement(placement);
				PCCardLine pcCardLine = (getCardSlot().getLines().getFirst());
				// Places each seat's bet stack relative to the seat for its placement. Bottom
				// seats offset from the avatar size; side and top seats offset from the first card
				// line's x and the small card half size. For "b" the stack sits avatarHSize+72 to
				// the right and avatarHSize+8 up; any unlisted placement falls back to just left
				// of and below the card line.
				switch (getPlacement()) {
				case "b":
					setBetPosition(Player.avatarHSize + 72, Player.avatarHSize + 8);
					break;
				case "br":
					setBetPosition(-Player.avatarHSize - 72, Player.avatarHSize + 8);
					break;
				case "l":
					setBetPosition(pcCardLine.getX() + (cs.sHW / 2) + 20, -cs.sHH + 20);
					break;
				case "tl":
					setBetPosition(pcCardLine.getX() + (cs.sHW / 2) + 20, -cs.sHH - 32);
					break;
				case "r":
					setBetPosition(pcCardLine.getX() - (cs.sHW / 2) + 20, -cs.sHH + 20);
					break;
				case "tr":
					setBetPosition(pcCardLine.getX() - (cs.sHW / 2) - 10, -cs.sHH - 32);
					break;

				default:
					setBetPosition(pcCardLine.getX() - (cs.sHW / 2), -cs.sHH);
					break;
				}
			}
		};
	}

	@Override
	public void hideMatchCountdown() {
		// The title serves as the shown flag; the arrow is created together with it, so both are
		// removed and nulled together.
		if (startImmediateTitle == null)
			return;

		startImmediateArrow.remove();
		startImmediateTitle.remove();
		
		startImmediateTitle = null;
		startImmediateArrow = null;
	}

	@Override
	public void showMatchCountdown(long remain) {
		// Clears any existing countdown first, so repeated calls never stack duplicate READY
		// labels or arrows.
		hideMatchCountdown();
		
		Group ui = this.ui;
		if (ui == null)
			return;

		startImmediateTitle = new VisLabel(App.getString("READY"),
				new VHSkin.LabelStyle().font(VisUI.getSkin().getFont("b-x-large")).background(App.getDrawable("btn_ingame")));
		// Tapping READY sends SET_READY; when the server replies, the inherited start-immediate
		// button is removed if one is still shown.
		App.addClickCallback(startImmediateTitle, new Callback() {
			@Override
			public void call() {
				App.send(new OutboundMessage("SET_READY"), new ResponseProcessor() {
					@Override
					public void process(InboundMessage i) {
						if (startImmediateButton != null) {
							startImmediateButton.remove();
							startImmediateButton = null;
						}
					}
				}, true, true);
			}
		});
		
		float startImmediateY = App.clientHH + 104;
		startImmediateTitle.setPosition(App.clientHW, startImmediateY, Align.center);
		ui.addActor(startImmediateTitle);
		
		startImmediateArrow = new VisImage("ic_arrow_down");
		startImmediateArrow.setPosition(App.clientHW, startImmediateY + 48, Align.center);
		// The arrow bobs forever, 12 px up then back down over 0.25 s each way, until
		// hideMatchCountdown removes it.
		startImmediateArrow.addAction(Actions.forever(Actions.sequence(Actions.moveBy(0, +12, 0.25f), Actions.moveBy(0, -12, 0.25f))));
		ui.addActor(startImmediateArrow);
		
		// The remaining countdown time is shown as the local player's turn timer; nothing is shown
		// if the player has no seat.
		PCTableSlot slot = getSlotByPlayerId(App.getCPlayer().getId());
		if (slot != null)
			((PCTableSlot) slot).setTurnDuration(remain);
	}

	/**
	 * Always makes RAISE visible again, even when no dialog is open, so the button reappears after
	 * any bet dialog closes.
	 */
	public void hideBetDialog() {
		Map<String, Actor> buttons = getStateButtonByCommandCode();
		if (buttons != null) {
			Actor button = buttons.get("RAISE");
			if (button != null)
				button.setVisible(true);
		}
		
		if (betDialog == null)
			return;

		betDialog.remove();
		betDialog = null;
	}

	@Override
	public void updateStateButton() {
		super.updateStateButton();

		// Rebuilding the buttons closes any open bet dialog, which also restores RAISE.
		hideBetDialog();

		Map<String, Actor> stateButtons = getStateButtonByCommandCode();
		if (stateButtons == null)
			return;

		if (ui == null)
			return;

		// A negative slot id means the local player is not seated, so the inherited buttons keep
		// their default layout.
		if (getCPlayerSlotId() < 0)
			return;

		// check/call
		Actor actor = stateButtons.get("CALL");
		// Buttons are right-aligned along the bottom edge, where the n-th slot's right edge is
		// clientWidth - 16 - n*(172+16). SPREAD takes n=0 (clientWidth-16), RAISE n=1
		// (clientWidth-204), CALL or CHECK n=2 (clientWidth-392) and FOLD or OPEN n=3
		// (clientWidth-580). CALL and CHECK share a slot, as do FOLD and OPEN.
		if (actor == null)
			actor = stateButtons.get("CHECK");
		if (actor != null) {
			actor.setSize(buttonWidth, buttonHeight);
			actor.setPosition(App.clientWidth - buttonPadding - (buttonWidth * 2 + buttonPadding * 2), buttonPadding, Align.bottomRight);
		}

		// fold/open
		actor = stateButtons.get("FOLD");
		if (actor == null)
			actor = stateButtons.get("OPEN");
		if (actor != null) {
			actor.setSize(buttonWidth, buttonHeight);
			actor.setPosition(App.clientWidth - buttonPadding - (buttonWidth * 3 + buttonPadding * 3), buttonPadding, Align.bottomRight);
		}

		// bet
		actor = stateButtons.get("RAISE");
		if (actor != null) {
			actor.setSize(buttonWidth, buttonHeight);
			actor.setPosition(App.clientWidth - buttonPadding - (buttonWidth * 1 + buttonPadding * 1), buttonPadding, Align.bottomRight);
		}

		// spread
		actor = stateButtons.get("SPREAD");
		if (actor != null) {
			actor.setSize(buttonWidth, buttonHeight);
			actor.setPosition(App.clientWidth - buttonPadding - (buttonWidth * 0 + buttonPadding * 0), buttonPadding, Align.bottomRight);
		}
	}

	@Override
	protected void showSlotEnding(PCTableSlot slot, byte i, long amount) {
		// Clears the seat's action icon for every ending. Win effects and the inherited ending
		// display run only for seats that won a positive amount.
		slot.getCardSlot().setIcon(null, (byte) 1, false);
		if (amount > 0) {
			Player player = slot.getPlayer();
			if (player != null)
				player.highlightWinPlayer("effects/player_win_poker.p", 2);
			
			super.showSlotEnding(slot, i, amount);
		}
	}

	@Override
	public String getStateButtonStyle(byte i, String commandCode) {
		// Only a null command keeps the inherited style; every real command gets the blue button.
		if(commandCode == null)
			return super.getStateButtonStyle(i, commandCode);
		return "btn_blue";
	}

	@Override
	protected String[] getVisibleCommandCodes() {
		return new String[] { "FOLD", "CALL", "RAISE", "SPREAD", "OPEN", "CHECK", };
	}
	
	@Override
	public void doCreateHandlers() {
		super.doCreateHandlers();
		
		// Handlers registered here are removed by name in destroyHandlers.
		App.instance.ws.registerHandler("REQUEST_BUY_IN", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage i) {
				requestBuyIn();
			}
		});

		// Reveals a seat's hand: seat id, card ids, highlight ids, a string, band type and win
		// flag, read in that order. Effects wait until the move animation plus 0.5 s has passed.
		App.instance.ws.registerHandler("SHOW_PLAYER_CARD", new RequestHandler() {
			@Override
			public void handle(String command, final InboundMessage i) throws Exception {
				App.playSound("card_open");

				PCTableSlot openSlot = getSlot(i.readByte());
				if (openSlot == null)
					return;
				PokerCardSlot cardSlot = (PokerCardSlot) openSlot.getCardSlot();
				cardSlot.setIcon(null, (byte) 1, false);

				final byte[] cardIds = CardUtil.svrIdsToIds(i.readBytes());
				final byte[] highlightCardIds = CardUtil.svrIdsToIds(i.readBytes());
				i.readString();
				// Band type drives the effects: 0 or more dims the seat's cards; above 0 also
				// shows the matching poker_band image when the hand wins.
				final byte bandType = (byte) i.readByte();
				final boolean win = i.readByte() == 1;

				final PCCardLine cardLine = cardSlot.getLines().getFirst();
				cardLine.setCardIds(cardIds, true, true);

				App.schedule(new Runnable() {
					public void run() {
						if (bandType >= 0)
							for (PCCard card : cardLine.getCards())
								card.setColor(0.5f, 0.5f, 0.5f, 1f);

						// On a win, both the seat's cards and the centre line are dimmed, then
						// highlightCards restores and lifts only the cards in the winning
						// combination. The seat's line grows to cs.sScale for 3 s and then returns
						// to its previous scale.
						if (win) {
							for (PCCard card : getCenterCardSlot().getCardLine((byte) 1).getCards())
								card.setColor(0.5f, 0.5f, 0.5f, 1f);

							highlightCards(cardLine, highlightCardIds);
							float scaleX = cardLine.getScaleX();
							cardLine.addAction(Actions.sequence(
									Actions.scaleTo(cs.sScale, cs.sScale, 0.5f), 
									Actions.delay(3f), 
									Actions.scaleTo(scaleX, scaleX, 0.5f)));
							
							highlightCards(getCenterCardSlot().getCardLine((byte) 1), highlightCardIds);

							Group ui = GameTable.this.ui;
							// The ui check comes after highlighting, so card effects still run
							// when no UI group is present; only the band image is skipped.
							if (ui == null)
								return;
							
							if (bandType > 0)
								try {
									VisImage comboImage = new VisImage("poker_band@" + bandType);
									comboImage.setOrigin(Align.center);
									comboImage.setPosition(App.clientHW, App.clientHH - 48, Align.center);
									// The band image pops from scale 0 to 1 in 0.5 s, holds 4 s,
									// fades out over 0.5 s, and then removes itself.
									comboImage.addAction(Actions.sequence(
											Actions.scaleTo(0, 0), 
											Actions.scaleTo(1, 1, 0.5f),
											Actions.delay(4f), 
											Actions.alpha(0, 0.5f), 
											Actions.removeActor()));

									ui.addActor(comboImage);
								} catch (Exception e) {
									// A failure to build the band image is passed to the app's
									// exception handler, so the rest of the reveal is not
									// interrupted.
									App.handleException(e);
								}
						}
					}
				}, PCTable.moveDuration + 0.5f);
			}
		});
		
		App.instance.ws.registerHandler("FOLD", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage i) throws Exception {
				// The drop sound is delayed 0.5 s and plays even when the seat id does not
				// resolve.
				App.schedule(new Runnable() {
					@Override
					public void run() {
						App.playSound("card_drop");
					}
				}, 0.5f);

				PCTableSlot turnSlot = getSlot(i.readByte());
				if (turnSlot == null)
					return;
				
				PCCardSlot cardSlot = turnSlot.getCardSlot();
				Player player = turnSlot.getPlayer();

				// Only other players' cards fly to the centre line; the local player's cards stay
				// in place, and every folding seat gets the fold icon and a faded avatar.
				if (player.getPlayerId() != App.getCPlayer().getId())
					cardSlot.animateFold(getCenterCardSlot().getLines().getFirst());
				cardSlot.setIcon("fold", (byte) 1, true);
				player.fade();
			}
		});

		App.instance.ws.registerHandler("RAISE", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage i) throws Exception {
				// Field order is seat id, effect text, the seat's new bet total, then the chips
				// added by this action.
				byte tableSlotId = i.readByte();
				String actFxText = i.readAscii();
				long betAmount = i.readLong();
				long offer = i.readLong();
				
				PCTableSlot turnSlot = getSlot(tableSlotId);
				if (turnSlot == null)
					return;

				PCCardSlot cardSlot = turnSlot.getCardSlot();
				// "allin" always shows the all-in icon. Otherwise a bet above maxBetAmount becomes
				// the new maximum and shows "raise" only when the text says raise; a bet at or
				// below the maximum shows "call". Example: with a maximum of 200, a raise to 400
				// shows raise and sets the maximum to 400, and a later 400 shows call.
				if (actFxText.equalsIgnoreCase("allin"))
					cardSlot.setIcon("all_in", (byte) 1, true);
				else {
					if (betAmount > maxBetAmount) {
						if (actFxText.equalsIgnoreCase("raise"))
							cardSlot.setIcon("raise", (byte) 1, true);
						maxBetAmount = betAmount;
					} else
						cardSlot.setIcon("call", (byte) 1, true);
				}

				// offer is taken from the player's balance in the local player's currency and
				// added to the seat's bet stack.
				Player player = turnSlot.getPlayer();
				if (player != null) {
					if (App.getCPlayer().getCurrency() == App.CURRENCY_CHIP)
						player.setChipBalance(player.getChipBalance() - offer);
					else
						player.setStarBalance(player.getStarBalance() - offer);
				}

				// The seat stack grows by the offer rather than being set to betAmount, so it
				// accumulates each chip movement in this round.
				turnSlot.betSlot.setBetAmount(turnSlot.betSlot.betAmount + offer, null, 0.3f, 0.05f);
			}
		});

		App.instance.ws.registerHandler("CHECK", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage i) throws Exception {
				PCTableSlot turnSlot = getSlot(i.readByte());
				if (turnSlot == null)
					return;
				turnSlot.getCardSlot().setIcon("check", (byte) 1, true);
			}
		});

		App.instance.ws.registerHandler("DEAL", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage i) throws Exception {
				Group ui = GameTable.this.ui;
				if (ui == null)
					return;

				App.playSound("card_take");

				// deal all cards to center deck
				PCCardLine centerLine = getCenterCardSlot().getCardLine((byte) 1);
				// Converts the point 128 px above the screen centre into the centre line's local
				// space, so new cards start stacked there before sliding into their slots.
				Vector2 centerPos = centerLine
						.stageToLocalCoordinates(ui.localToStageCoordinates(new Vector2(App.clientHW, App.clientHH + 128)));

				byte[] cardIds = CardUtil.svrIdsToIds(i.readBytes());
				final List<PCCard> newCards = new LinkedList<PCCard>();

				// New cards are added hidden, then placed at the deck point and sized to the small
				// card scale divided by the line's own scale, so they look small-card size on
				// screen.
				for (byte cardId : cardIds) {
					final PCCard card = cs.createCard(cardId, false);
					centerLine.addCard(card, -1, false);
					card.setPosition(centerPos.x, centerPos.y, Align.center);
					card.setScale(cs.sScale / centerLine.getScaleX());
					newCards.add(card);
				}
				centerLine.alignElements(false);

				// Cards already on the line slide to their realigned positions, because
				// alignElements moved their targets to make room.
				for (final PCCard card : centerLine.getCards())
					if (!newCards.contains(card))
						card.animateReturn(PCTable.moveDuration);

				// animateReturn new card
				float delay = 0;
				// New cards slide in one after another, 0.5 s apart. With three cards they start
				// at 0, 0.5 and 1.0 s, delay ends at 1.5, and all three flip face up at 2.0 s.
				for (final PCCard card : newCards) {
					App.schedule(new Runnable() {
						@Override
						public void run() {
							card.animateReturn(0.5f);
						}
					}, delay);
					delay += 0.5f;
				}

				// open cards
				App.schedule(new Runnable() {
					@Override
					public void run() {
						for (PCCard card : newCards)
							card.changeFace(card.getId(), true, true);
					}
				}, delay + 0.5f);
			}
		});
		
		App.instance.ws.registerHandler("DIVIDE_CHIP", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage i) throws Exception {
				// Each record holds two slot ids and an amount; a negative id means the pot. Zero
				// amounts and unresolved slots are skipped.
				byte count = i.readByte();
				for (byte index = 0; index < count; ++index) {
					byte dstSlotId = i.readByte();
					byte srcSlotId = i.readByte();
					long amount = i.readLong();
					if (amount == 0)
						continue;

					BetSlot dstBetSlot = getBetSlot(dstSlotId);
					BetSlot srcBetSlot = getBetSlot(srcSlotId);
					if (dstBetSlot == null || srcBetSlot == null)
						continue;
					
					// The slot read first loses the amount and the slot read second gains it. Both
					// calls receive the first slot's stage origin, and the gaining stack animates
					// over 0.45 s.
					Vector2 dstPos = dstBetSlot.localToStageCoordinates(new Vector2(0, 0));
					srcBetSlot.setBetAmount(srcBetSlot.betAmount + amount, dstPos, 0.45f, 0.05f);
					dstBetSlot.setBetAmount(dstBetSlot.betAmount - amount, dstPos, 0, 0.05f);
				}
			}
		});
	}

	/**
	 * A negative id maps to the pot stack; any other id goes through getSlot to that seat's stack.
	 */
	private BetSlot getBetSlot(byte slotId) {
		if (slotId < 0)
			return potBetSlot;
		return getSlot(slotId).betSlot;
	}

	@Override
	public void destroyHandlers() {
		super.destroyHandlers();

		App.instance.ws.unregisterHandler("REQUEST_BUY_IN");
		App.instance.ws.unregisterHandler("FOLD");
		App.instance.ws.unregisterHandler("RAISE");
		App.instance.ws.unregisterHandler("CHECK");
		App.instance.ws.unregisterHandler("DEAL");
		App.instance.ws.unregisterHandler("DIVIDE_CHIP");
	}

	@Override
	protected String translateStateCommand(String command) {
		// Maps the poker action buttons to their request command names; SPREAD and any other code
		// fall through to the inherited mapping.
		switch (command) {
		case "FOLD":
			return "FOLD_REQ";
			
		case "RAISE":
			return "RAISE_REQ";
			
		case "CHECK":
			return "CHECK_REQ";
			
		case "CALL":
			return "CALL_REQ";
			
		case "OPEN":
			return "OPEN_REQ";
		}
		
		return super.translateStateCommand(command);
	}

	/**
	 * Finds the cards in the line whose ids appear in cardIds (the inner break stops a card from
	 * being added twice for duplicate ids). It restores their full colour and moves each to the
	 * position from targetX and targetY, less half the drawable's minimum size, raised 16 px, over
	 * 0.2 s.
	 */
	public void highlightCards(PCCardLine line, byte[] cardIds) {
		List<PCCard> highlightCards = new LinkedList<PCCard>();
		for (PCCard card : line.getCards())
			for (byte id : cardIds)
				if (id == card.getId()) {
					highlightCards.add(card);
					break;
				}
		
		for (PCCard card : highlightCards) {
			card.setColor(1, 1, 1, 1);
			float y = card.targetY;
			card.addAction(Actions.moveTo(card.targetX - card.getDrawable().getMinWidth() / 2, 
					y - card.getDrawable().getMinHeight() / 2 + 16, 0.2f));
		}
	}

	@Override
	public void loadBoardData(InboundMessage i, boolean deal) throws Exception {
		// Rebuilds the whole board from a snapshot. First every seat is reset: icons, band name,
		// attributes and bet stack cleared. Non-bottom seats get the hide or show state depending
		// on whether a match is playing.
		clearCards();
		
		for (PCTableSlot slot : getSlots()) {
			PCCardSlot cardSlot = slot.getCardSlot();
			cardSlot.setIcon(null, (byte) 0, true);
			((PokerCardSlot) cardSlot).setBandName(null);
			slot.setAttr(null, null, null, null);
			slot.betSlot.setBetAmount(0, null, 0.3f, 0);
			
			if (!cardSlot.getPlacement().equals("b"))
				if (isPlaying())
					applyHideState(cardSlot.getPlacement(), cardSlot.getLines().getFirst());
				else
					applyShowState(cardSlot.getPlacement(), cardSlot.getLines().getFirst());
		}

		// draw cards
		List<PCTableSlot> playerSlots = new LinkedList<PCTableSlot>();

		getCPlayerSlotId();
		// The snapshot begins with a pot amount and the number of card-slot records that follow.
		long potChipAmount = i.readLong();
		byte slotCount = i.readByte();
		long totalBetAmount = 0;
		for (byte index = 0; index < slotCount; ++index) {
			PCTableSlot slot = getSlot(i.readByte());
			if (slot != null)
				playerSlots.add(slot);
			
			// A record whose seat id does not resolve is read into the centre slot, so community
			// cards travel in the same record format.
			PCCardSlot cardSlot = slot == null ? getCenterCardSlot() : slot.getCardSlot();

			byte lineCount = i.readByte();
			// The centre slot's cards go into its second line (index 1), and a seat's cards into
			// its first. Every line record in the entry is added to that same line.
			PCCardLine line = cardSlot.getLines().get(cardSlot == getCenterCardSlot() ? 1 : 0);
			for (byte lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
				byte lineType = i.readByte();
				byte lineCardCount = i.readByte();
				// A negative count means real card ids follow; otherwise the count is how many
				// closed placeholder cards to add.
				if (lineCardCount < 0) {
					byte[] lineCardIds = CardUtil.svrIdsToIds(i.readBytes());
					for (byte lineCardId : lineCardIds) {
						// A dealt seat card with a real id starts closed and is flipped later in
						// the deal animation. Centre cards, placeholder ids and all cards outside
						// a deal are created open.
						boolean open = cardSlot != getCenterCardSlot() && deal && lineCardId != getClosedCardId() ? false : true;
						PCCard card = cs.createCard(lineCardId, open);
						line.addCard(card, -1, false);
					}
				} else
					for (byte lineCardIndex = 0; lineCardIndex < lineCardCount; ++lineCardIndex)
						line.addCard(cs.createCard(getClosedCardId(), true), -1, false);
				line.alignElements(false);
			}

			if (slot != null) {
				// Seat stacks show bets from earlier rounds (totalBet - roundBet), while this
				// round's bets are summed into the pot. Example: totalBet 300 and roundBet 100
				// leave 200 on the seat and add 100 to the pot.
				long totalOffer = i.readLong();
				long totalBet = i.readLong();
				long roundBet = i.readLong();
				totalBetAmount += roundBet;

				if (maxBetAmount < totalBet)
					maxBetAmount = totalBet;

				slot.betSlot.setBetAmount(totalBet - roundBet, null, 0.3f, 0.05f);

				Player player = slot.getPlayer();
				if (player != null && player.getPlayerId() == App.getCPlayer().getId())
					availableAmount = totalOffer;
			}
		}
		
		// The pot is set directly without animation, so a snapshot replaces the previous pot
		// rather than adding to it.
		potBetSlot.setBetAmount(totalBetAmount, null, 0, 0);
		
		// The zone and bet-value ids come before the dealer seat id in the message, so they are
		// read to keep the position in step.
		byte zoneId = i.readByte();
		byte betValId = i.readByte();
		byte dealSlotId = i.readByte();

		float delay = 0;
		// Moves the dealer marker with animation only during a deal; otherwise it jumps with
		// duration 0.
		moveDealCursor(dealSlotId, deal ? PCTable.moveDuration : 0);

		if (deal) {
			// animateReturn new card
			for (byte playerIndex = 0; playerIndex < playerSlots.size(); ++playerIndex) {
				PCTableSlot slot = playerSlots.get(playerIndex);
				float cardDelay = playerIndex * 0.5f;

				int cardIndex = 0;
				for (PCCardLine line : slot.getCardSlot().getLines()) {
					Vector2 centerPos = line.stageToLocalCoordinates(new Vector2(App.clientHW, App.clientHH + 128));

					int count = line.getCards().size();
					for (final PCCard card : line.getCards()) {
						card.setPosition(centerPos.x, centerPos.y, Align.center);
						card.setScale(cs.sScale / line.getScaleX());

						// Stagger formula: the card index across all of the seat's lines times 0.5
						// times the cards in the current line, plus 0.5 s per seat. With two cards
						// per seat, seat 0 gets 0 and 1.0 s, seat 1 gets 0.5 and 1.5 s, and seat 2
						// gets 1.0 and 2.0 s, so cards alternate between seats. delay keeps the
						// latest start.
						float cardTime = cardIndex * 0.5f * count + cardDelay;
						App.schedule(new Runnable() {
							@Override
							public void run() {
								card.animateReturn(0.5f);
							}
						}, cardTime);
						delay = Math.max(cardTime, delay);

						++cardIndex;
					}
				}
			}

			// animateReturn new card
			for (PCCardLine line : getCenterCardSlot().getLines()) {
				for (PCCard card : line.getCards())
					card.animateReturn(PCTable.moveDuration);
			}
		} else
			updateCardPosition(null, 0);

		// Half a second after the last card starts moving, every still-closed seat card is flipped
		// face up.
		if (deal)
			App.schedule(new Runnable() {
				@Override
				public void run() {
					for (PCTableSlot slot : playerSlots) {
						for (PCCardLine line : slot.getCardSlot().getLines()) {
							for (PCCard card : line.getCards())
								if (!card.isOpen())
									card.changeFace(card.getId(), true, true);
						}
					}
				}
			}, delay + 0.5f);
	}

	@Override
	protected void loadMatchStartedData(InboundMessage i) throws Exception {
		// Cleared before delegating, so bets in the new match are compared against zero rather
		// than the previous match's maximum.
		maxBetAmount = 0;
		super.loadMatchStartedData(i);
	}

	@Override
	public void fillBoardState(OutboundMessage o, final Callback callback) {
		hideBetDialog();
		
		Map<String, Actor> buttons = getStateButtonByCommandCode();
		if (buttons != null) {
			Actor button = buttons.get("RAISE");
			if (button != null)
				button.setVisible(false);
		}

		// The raise cap in whole bet units: (availableAmount - maxBetAmount) / rate, rounded down.
		// Example: 5000 available, maximum 1200, rate 100 gives 38 units, offered as at most 3800.
		// With 1250 available the result is 0, so an alert is shown and the callback is never
		// called.
		long curBetAmount = (availableAmount - maxBetAmount) / rate;
		if (curBetAmount <= 0) {
			App.alert(App.getString("MAX_BET_AMT_REACHED"), 0);
			return;
		}
		
		Actor button = getStateButtonByCommandCode().get("RAISE");
		button.setVisible(false);
		
		// The chosen amount is written into the outbound message and kept as lastBetAmount, and
		// only then is the caller's callback run. A null result leaves the message untouched.
		showBetDialog(curBetAmount * rate, new ArgCallback<Long>() {
			@Override
			public void call(Long betAmt) throws Exception {
				if (betAmt == null)
					return;
				
				hideBetDialog();
				lastBetAmount = betAmt;

				o.writeLong(betAmt);
				if (callback != null)
					callback.call();
			}
		});
	}

	private void showBetDialog(long maxBetAmount, ArgCallback<Long> callback) {
		Group ui = this.ui;
		if (ui == null)
			return;

		// Clamps the starting value into the range from rate to the cap: 50 with rate 100 becomes
		// 100, and 5000 with cap 3800 becomes 3800.
		if (lastBetAmount < rate)
			lastBetAmount = rate;
		if (lastBetAmount > maxBetAmount)
			lastBetAmount = maxBetAmount;
		
		betDialog = new PokerBetDialog(lastBetAmount, rate, maxBetAmount, rate, callback);

		// Positioned in the RAISE button's slot (n=1); the button is hidden while the dialog is
		// shown.
		betDialog.setPosition(App.clientWidth - buttonPadding - (buttonWidth * 1 + buttonPadding * 1), buttonPadding, Align.bottomRight);
		ui.addActor(betDialog);
	}

	@Override
	public Map<Byte, String> getSlotPlacementByIndex() {
		// A LinkedHashMap keeps seat indexes in insertion order, from the bottom seat b at index 0
		// around to l at index 5.
		Map<Byte, String> placeByIndex = new LinkedHashMap<>();
		placeByIndex.put((byte) 0, "b");
		placeByIndex.put((byte) 1, "br");
		placeByIndex.put((byte) 2, "r");
		placeByIndex.put((byte) 3, "tr");
		placeByIndex.put((byte) 4, "tl");
		placeByIndex.put((byte) 5, "l");
		return placeByIndex;
	}

	@Override
	public void applySlotPosition(PCTableSlot slot) {
		float x = 0, y = 0;
		// Fixed seat anchors relative to the screen centre, with r and l mirrored at ±512; an
		// unlisted placement leaves the seat at (0, 0).
		switch (slot.getPlacement()) {
		case "l":
			x = App.clientHW - 512;
			y = App.clientHH + 19;
			break;
		case "tl":
			x = App.clientHW - 307;
			y = App.clientHH + 260;
			break;
		case "r":
			x = App.clientHW + 512;
			y = App.clientHH + 19;
			break;
		case "tr":
			x = App.clientHW + 325;
			y = App.clientHH + 260;
			break;

		case "b":
			x = App.clientHW - 200;
			y = App.clientHH - 185;
			break;
			
		case "br":
			y = App.clientHH - 185;
			x = App.clientHW + 260;
			break;
		}
		slot.setPosition(x, y);
	}

	public void moveDealCursor(byte slotId, float duration) {
		PCTableSlot slot = getSlot(slotId);
		float x, y;

		// An unknown seat id sends the cursor to the table centre, the same point layoutUI uses.
		// Otherwise it goes 40 px left of and 38 px below the seat origin.
		if (slot == null) {
			x = App.clientHW + 8;
			y = App.clientHH - 16;
		} else {
			x = slot.getX() - 40;
			y = slot.getY() - 38;
		}
		// moveTo positions the bottom-left corner, so half the cursor's size is subtracted to
		// centre it on the target point.
		dealCursor.addAction(Actions.moveTo(x - dealCursor.getWidth() / 2, y - dealCursor.getHeight() / 2, duration));
	}

	@Override
	public void handleBalanceChange(byte slotId, long chipBalance, long starBalance, long chipHoldBalance, long starHoldBalance) {
		PCTableSlot slot = getSlot(slotId);
		if(slot == null || slot.getPlayer() == null)
			return ;
		
		// The seat's avatar shows the hold balances. Only for the local player are all four values
		// also copied into the app's player record.
		slot.getPlayer().setChipBalance(chipHoldBalance);
		slot.getPlayer().setStarBalance(starHoldBalance);
		
		if (slot.getPlayer().getPlayerId() == App.getCPlayer().getId()) {
			App.getCPlayer().setChipBalance(chipBalance);
			App.getCPlayer().setStarBalance(starBalance);
			App.getCPlayer().setChipHoldBalance(chipHoldBalance);
			App.getCPlayer().setStarHoldBalance(starHoldBalance);
		}
	}

	@Override
	public byte getNumberOfSlot() {
		// Matches the six placements in getSlotPlacementByIndex.
		return 6;
	}

	@Override
	protected void debug(List<String> subCmd) throws Exception {
		super.debug(subCmd);
		switch (subCmd.get(0)) {
		case "raise":
			debugRaise();
			break;
		}
	}

	protected void debugRaise() {
		// Opens a bet dialog capped at 1000 that closes on any result without sending anything.
		showBetDialog(1000, new ArgCallback<Long>() {
			@Override
			public void call(Long betAmt) {
				hideBetDialog();
			}
		});		
	}
	
	@Override
	public void applyHideState(String placement, PCCardLine cardLine) {
	}

	@Override
	public void applyShowState(String placement, PCCardLine cardLine) {
	}

	@Override
	public String getGameName() {
		return "Poker";
	}
}

/*
 * Runs the client side of a game table. It keeps a fixed list of seat slots, a list of watchers
 * who are not seated, a server-defined set of states whose commands become on-screen buttons, and
 * the turn and match-start countdowns. createHandlers asks for the watcher list and may switch the
 * client mode before calling load. load reads one GET_TABLE_DATA_EX reply in a fixed order
 * (states, table, match points, board, attributes) and only then registers the push handlers in
 * doCreateHandlers. Those handlers update slots, owner, turn and state. enterState rebuilds the
 * command buttons whenever the state or ownership changes. Subclasses supply the slot count, slot
 * creation, layout, board data and table attributes.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.InviteCallback;
import com.tellelor.game.callback.KickCallback;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.Place;
import com.tellelor.game.place.RemotePlace;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.Player;
import com.tellelor.game.ui.PlayerData;
import com.tellelor.game.ui.TableChatBox;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractGameTable<S extends AbstractTableSlot> extends RemotePlace {
	/**
	 * Seat id of the table owner, starting at 0. Only updatePlayer and setOwner change it, and
	 * each change triggers updateSlotPosition.
	 */
	private byte ownerSlotId = 0;
	protected Button listTablePlayerButton;
	/**
	 * Slot holding the current turn, written by setTurn. -1 means no single slot holds the turn,
	 * either because no countdown runs or because every seated slot got one at once.
	 */
	private byte currentTurnSlotId;
	/**
	 * Seat of the local player, or -1 while only watching. It is written through setCPlayerSlotId
	 * so that invite mode and layout follow it.
	 */
	private byte cPlayerSlotId;
	/**
	 * Index equals slot id. Null before createUI and after destroyUI, which is why most methods
	 * test it before use.
	 */
	private ArrayList<S> slots;
	private State state;
	/**
	 * Buttons of the current state, keyed by command code. Both button maps are discarded and
	 * rebuilt on every enterState call.
	 */
	private Map<String, Actor> stateButtonByCommandCode;
	private Map<Byte, Actor> stateButtonByPosition;
	/**
	 * State id read right after the state list. START_MATCH enters this state for a seated local
	 * player.
	 */
	private byte beginStateId;
	/**
	 * Filled by loadStateData and includes the built-in viewTable state with id 1.
	 */
	private Map<Byte, State> stateById;
	private Map<String, State> stateByCode;
	private boolean playing;
	/**
	 * True only while a match runs with the local player seated. close relies on it to turn the
	 * exit button into a play/view toggle instead of leaving.
	 */
	private boolean cplayerPlaying;
	/**
	 * False until the first load reply is fully processed. loadMatchStartedData passes it on as
	 * the fullLoading flag.
	 */
	private boolean loaded;

	/**
	 * Result alert from the last match, kept so that matchStarted can hide it if it is still open.
	 */
	private AppDialog matchResultDialog;
	
	/**
	 * Records that inactivate moved the player out of play mode, so that reactivate can switch
	 * back.
	 */
	private boolean inactivated;

	public AbstractGameTable(String id, Place parent) {
		super(id, parent);
	}
	
	@Override
	public byte getChatChannel() {
		return ChatBox.CHANNEL_TABLE;
	}

	/**
	 * Server messages carry raw slot ids such as -1, -2 or watcher ids of 4 and up. Returning null
	 * for any id outside the list, or before slots exist, lets callers simply skip those ids.
	 */
	public S getSlot(byte slotId) {
		if (slots == null || slotId < 0 || slotId >= slots.size()) return null;
		return slots.get(slotId);
	}

	/**
	 * Linear scan returning the first slot whose player has this id. Returns null when no seat
	 * matches or when slots are not created, so watchers are never found here.
	 */
	public S getSlotByPlayerId(long playerId) {
		if (slots != null) {
			for (S slot : slots) {
				if (slot.getPlayer() != null && slot.getPlayer().getPlayerId() == playerId) {
					return slot;
				}
			}
		}
		
		return null;
	}

	@Override
	public void createUI() throws Exception {
		super.createUI();
		
		Group ui = this.ui; if (ui == null) return;

		// Set directly rather than through setCPlayerSlotId, which would try to lay out slots that
		// do not exist yet.
		cPlayerSlotId = -1;
		slots = new ArrayList<S>(this.getNumberOfSlot());
		for (byte i = 0; i < this.getNumberOfSlot(); i++) {
			S slot = createTableSlot(i);
			ui.addActor(slot);
			slots.add(slot);
		}
		
		if (headline != null) {
			// The headline leaves 312 px free on the left and is pinned to the top-right corner.
			// For example, with a client width of 1280 it is 968 px wide.
			this.ui.addActor(headline); headline.setSize(App.clientWidth - 280 - 32, headline.getPrefHeight());
			headline.setPosition(App.clientWidth - 16, App.clientHeight, Align.topRight);
		}
		
		// This header button opens the watcher list. Its child actor named tablePlayerCount is the
		// label that updateTablePlayerCount later looks up.
		listTablePlayerButton = App.createHeaderButton("ic_view", showTablePlayerCallback);
		App.addButtonTip(listTablePlayerButton, "tablePlayerCount", "");
		listTablePlayerButton.setSize(64, 64);
		ui.addActor(listTablePlayerButton);
	}

	@Override
	public ChatBox createChatBox() throws Exception {
		return new TableChatBox(getChatChannel());
	}
	
	@Override
	public void showBroadcastMessage(long senderId, String senderName, String message, int channelType) throws Exception {
		super.showBroadcastMessage(senderId, senderName, message, channelType);
		
		S slot = getSlotByPlayerId(senderId);
		if (slot != null) {
			// Text after the emoticon# prefix is passed on as the emoticon code. For example,
			// "emoticon#007" shows "007". Any other message becomes a speech callout.
			if (message.startsWith("emoticon#")) {
				String emoticon = message.substring("emoticon#".length());
				slot.displayEmoticon(emoticon);
			} else {
				slot.displayCallout(message);
			}
		}
	}
	
	@Override
	public void destroyUI() {
		// Clearing slots makes later server messages find no seat through getSlot rather than
		// touching removed actors.
		super.destroyUI();
		
		slots = null;
	}

	@Override
	protected void layoutUI(boolean firstTime) throws Exception {
		// Stacks the countdown title, the countdown and the ready button with the same offsets
		// that showMatchCountdown uses, so both places must change together. Example: with
		// clientHH 360 and a ready button, the base y is 472, the countdown sits at 396 and the
		// button at 280.
		float heighestY = App.clientHH + 64;
		if (startImmediateButton != null) heighestY += 48;
		if (startImmediateTitle != null) startImmediateTitle.setPosition(App.clientHW, heighestY, Align.center);
		if (matchCountdown != null) matchCountdown.setPosition(App.clientHW, heighestY - 76, Align.center);
		if (startImmediateButton != null) startImmediateButton.setPosition(App.clientHW, heighestY - 192, Align.center);

		// Chains the header buttons left to right after the exit button, each 16 px apart and
		// vertically centred on the previous one. This only happens once createUI has made the
		// list button.
		if (listTablePlayerButton != null) {
			
			listTablePlayerButton.setPosition(exitButton.getX() + exitButton.getWidth() + 16,
					exitButton.getY() + exitButton.getHeight() / 2, Align.left);
			
			guideButton.setPosition(listTablePlayerButton.getX() + listTablePlayerButton.getWidth() + 16,
					listTablePlayerButton.getY() + listTablePlayerButton.getHeight() / 2, Align.left);
			
			chatButton.setPosition(guideButton.getX() + guideButton.getWidth() + 16,
					guideButton.getY() + guideButton.getHeight() / 2, Align.left);
			
		}

		updateSlotPosition();
		
		updateStateButton();
	}

	@Override
	public void close(Callback closeCallback, boolean forceClose) throws Exception {
		if (this.getServedCount() > 1) {
			if (!forceClose && this.getSlotByPlayerId(App.getCPlayer().getId()) != null && this.cplayerPlaying) {
				if (App.getCPlayer().getCurrentMode() == App.MODE_PLAY) {
					this.changeClientMode(App.MODE_VIEW, new Callback() {
						@Override
						public void call() {
							AbstractGameTable.this.displayNotification(App.getString("EXIT_PLAYING_TABLE"), 360);
							exitButton.clearChildren();
							exitButton.add(new VisImage("ic_exit_pr"));
						}
					});
				} else {
					this.changeClientMode(App.MODE_PLAY, new Callback() {
						@Override
						public void call() {
							AbstractGameTable.this.displayNotification(App.getString("CANCEL_EXIT_TABLE"), 360);
							exitButton.clearChildren();
							exitButton.add(new VisImage("ic_exit"));
						}
					});
				}
				return;
				
			} else if (App.getCPlayer().getCurrentMode() == App.MODE_PLAY) {
				this.changeClientMode(App.MODE_VIEW, new Callback() {
					@Override
					public void call() {
						AbstractGameTable.this.displayNotification(App.getString("CHANGED_TO_VIEW_MODE"), 360);
					}
				});
				return;
			}
		}
		super.close(closeCallback, forceClose);
	}

	/**
	 * Counts occupied seats. slots must exist, so call it only between createUI and destroyUI.
	 */
	public int getServedCount() {
		int servedCount = 0;
		for (S slot : slots) if (slot.getPlayer() != null) servedCount++;
		return servedCount;
	}
	
	public void matchStarted(InboundMessage it) throws Exception {
		playing = true;
		// Whether the local player plays is taken from the seat held when the match starts.
		cplayerPlaying = cPlayerSlotId >= 0;
		
		// A result alert left open from the previous match is closed before the new board loads.
		if (matchResultDialog != null) {
			matchResultDialog.hide();
			matchResultDialog = null;
		}
		
		loadMatchStartedData(it);
	}
	
	protected void loadMatchStartedData(InboundMessage it) throws Exception {
		// Skipped when the UI is gone. fullLoading is true only once the first full load has
		// finished.
		if (slots == null) return;
		loadBoardData(it, loaded);
	}

	public void matchFinished(InboundMessage it, List<SlotResult> slotResult, String message, long duration) {
		// Only a non-empty message produces an alert. The text goes through
		// StringUtil.stripUserContent before display, and the dialog is kept so that matchStarted
		// can close it.
		if (message != null && !message.equals("")) {
			AppDialog dialog = new AppDialog(App.getString("ALERT"), true) {
				@Override
				protected void createUI(Table dialogContent) {
					String content = StringUtil.stripUserContent(message);
					this.addButton("CANCEL", 0, null);
					UIHelper.addDialogMessage(dialogContent, content, "default");
				}
			};
			App.showDialog(dialog);
			matchResultDialog = dialog;
		}
	}
	
	/**
	 * Hook used by fireStateCommand for commands flagged fillBoardState. A subclass can write
	 * board data into the request before sending. The request is only sent if the callback is
	 * eventually called, so overrides must call it.
	 */
	public void fillBoardState(OutboundMessage request, Callback callback) throws Exception {
		if (callback != null) callback.call();
	}

	public byte getCPlayerSlotId() {
		return cPlayerSlotId;
	}

	public void setCPlayerSlotId(byte cPlayerSlotId) {
		// Returns early when the seat is unchanged. Otherwise invite mode on every slot follows
		// whether the local player is seated, and the slots are laid out again.
		if (cPlayerSlotId == this.cPlayerSlotId) return;
		
		this.cPlayerSlotId = cPlayerSlotId;
		if (slots != null) for (S slot : slots) slot.setInviteMode(this.cPlayerSlotId >= 0);
		updateSlotPosition();
	}

	public void removeAllPlayers() throws Exception {
		// Empties every seat before loadTableData refills them from a snapshot.
		if (slots != null) for (S slot : slots) slot.setPlayer(null);
	}
	
	public Player updatePlayer(byte slotId, long playerId, String fullName, boolean male,
			String avatar, short avatarId, long chipBalance, byte level, long score, long starBalance, boolean owner) throws Exception {
		// Returns null for an invalid slot id. The owner flag moves ownerSlotId, with a relayout,
		// only when it names a different seat.
		S slot = getSlot(slotId); if (slot == null) return null;
		
		if (owner && this.ownerSlotId != slotId) {
			this.ownerSlotId = slotId;
			this.updateSlotPosition();
		}
		
		// The slot method takes score, level and chip balance in a different order from this
		// method's parameters.
		Player player = slot.updatePlayer(playerId, fullName, male, avatar, avatarId, score, level, chipBalance, starBalance, owner);
		return player;
	}

	public void setOwner(byte slotId) {
		// Clears the owner mark on every seated player first, so at most one stays marked. If the
		// new seat is empty or invalid, only ownerSlotId changes.
		ownerSlotId = slotId;
		if (slots != null) for (S slot : slots) if (slot.getPlayer() != null) slot.getPlayer().setOwner(false);
		S slot = getSlot(ownerSlotId);
		if (slot != null) {
			if (slot.getPlayer() != null) slot.getPlayer().setOwner(true);
		}
		updateSlotPosition();
	}

	/**
	 * Durations are in milliseconds. A valid slot with duration 0 stops only that slot's countdown
	 * and returns early. Otherwise all countdowns stop. A positive duration starts the chosen
	 * seat's countdown and makes it the current turn; with an invalid slot, every seated player
	 * gets the same countdown and the current turn stays -1. A negative duration gives every other
	 * seated slot the absolute value. Example: setTurn(-1, -15000, 0) gives each seated slot 15000
	 * ms, with no match duration.
	 */
	public void setTurn(byte slotId, long duration, long matchDuration) {
		// Reset before every case, including the duration-0 case that returns early.
		currentTurnSlotId = -1;
		
		S selectedSlot = getSlot(slotId);
		if (selectedSlot != null && duration == 0) {
			selectedSlot.stopCountdown();
			return;
		}
		
		if (slots != null) for (S slot : slots) slot.stopCountdown();
		
		if (duration > 0) {
			if (selectedSlot != null) {
				if (selectedSlot.getPlayer() != null) {
					selectedSlot.setTurnDuration(duration);
					if (matchDuration > 0) selectedSlot.setMatchDuration(matchDuration);
				}
				currentTurnSlotId = slotId;
			} else if (slots != null) for (S slot : slots) {
				if (slot.getPlayer() == null) continue;  
				slot.setTurnDuration(duration);
				if (matchDuration > 0) slot.setMatchDuration(matchDuration);
			}
		} else if (duration < 0 && slots != null) for (S slot : slots) {
			if (slot.getPlayer() == null) continue;
			if (slot == selectedSlot) continue;
			slot.setTurnDuration(-duration);
			if (matchDuration > 0) slot.setMatchDuration(matchDuration);
		}
	}
	
	/**
	 * The fields of the reply must be read in exactly this order to match the server's layout.
	 * Push handlers are registered only at the end, so table messages arriving before this reply
	 * are not handled by them.
	 */
	private void load() throws Exception {
		OutboundMessage request = new OutboundMessage("GET_TABLE_DATA_EX");
		// The request carries one empty ASCII string as its only argument.
		request.writeAscii("");
		App.send(request, new ResponseProcessor() {
			@Override
			public void process(InboundMessage it) throws Exception {
				loadStateData(it);
				loadTableData(it);
				loadPlayerMatchPoint(it);
				loadBoardData(it, false);
				
				// Two bytes in the reply are read and discarded to reach the attribute block.
				it.readByte();
				it.readByte();
				
				Map<String, String> attrs = new LinkedHashMap<String, String>();
				// A failure while reading attributes is reported, and the player's table
				// attributes are then not replaced. The rest of the load still completes.
				try {
					byte cplayerAttrCount = it.readByte();
					for (byte i = 0; i < cplayerAttrCount; i++) {
						String attrName = it.readAscii();
						String attrValue = it.readString();
						attrs.put(attrName, attrValue);
					}
					App.getCPlayer().setTableAttrs(attrs);
				} catch (Exception e) {
					App.handleException(e);
				}
				
				updateTableAttrs();
				
				// Marked loaded before the handlers are registered, so any later START_MATCH
				// passes fullLoading as true.
				loaded = true;

				doCreateHandlers();
			}
		}, true, true);
	}

	@Override
	public void createHandlers() throws Exception {
		super.createHandlers();
		
		App.send(new OutboundMessage("LIST_TABLE_PLAYER"), new ResponseProcessor() {
			@Override
			public void process(InboundMessage it) throws Exception {
				short playerCount = it.readShort();
				for (short i = 0; i < playerCount; i++) {
					PlayerData player = new PlayerData();
					player.setPlayerId(it.readLong());
					player.setFullName(it.readString());
					player.setMale(it.readByte() == 1);
					player.setChipBalance(it.readLong());
					player.setStarBalance(it.readLong());
					player.setScore(it.readLong());
					// Level arrives as a short and is narrowed to a byte. The online flag is true
					// when the mode byte equals MODE_PLAY.
					player.setLevel((byte) it.readShort());
					player.setAvatar(it.readAscii());
					player.setAvatarId(it.readShort());
					player.setOnline(it.readByte() == App.MODE_PLAY);
					// slot ids from 4 up hold table players who are not seated
					playerEntered((byte) 4, player);
				}
				// The count label and its blink are refreshed once, after the whole list is read.
				updateTablePlayerCount();
				
				CPlayer cPlayer = App.getCPlayer();
				// If a mode switch is pending, it completes first, so the table data is loaded
				// under the final mode.
				if (cPlayer.getTargetMode() != cPlayer.getCurrentMode()) {
					changeClientMode(cPlayer.getTargetMode(), new Callback() {
						@Override
						public void call() throws Exception {
							load();
						}
					});
				} else {
					load();
				}
			}
		}, false, false);
	}
	
	/**
	 * Sends SET_CLIENT_MODE. The local mode changes only when the server replies, after which the
	 * current state is re-entered so its buttons are recreated under the new mode. The callback
	 * runs last.
	 */
	public void changeClientMode(final byte mode, final Callback callback) throws Exception {
		OutboundMessage request = new OutboundMessage("SET_CLIENT_MODE");
		request.writeByte(mode);
		App.send(request, new ResponseProcessor() {
			@Override
			public void process(InboundMessage it) throws Exception {
				App.getCPlayer().setCurrentMode(mode);
				if (state != null) {
					enterState(state);
					updateStateButton();
				}
				if (callback != null) callback.call();
			}
		}, false, true);
	}
	
	/**
	 * Registers thirteen push handlers. destroyHandlers removes the same thirteen names, so any
	 * handler added here must also be added there. Each handler reads its fields in wire order,
	 * and slot ids that getSlot rejects are ignored after being read.
	 */
	public void doCreateHandlers() {
		App.instance.ws.registerHandler("SET_PLAYER_POINT", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				byte slotId = it.readByte();
				int point = it.readInt();
				
				S slot = getSlot(slotId);
				if (slot != null) slot.setPoint(point);
			}
		});
		
		App.instance.ws.registerHandler("ANIMATE_EARNED", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				byte slotId = it.readByte();
				int increaseChip = it.readInt();
				
				S slot = getSlot(slotId);
				if (slot != null) slot.animateEarned(increaseChip);
			}
		});
		
		App.instance.ws.registerHandler("SET_PLAYER_STATUS", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				byte slotId = it.readByte();
				String status = it.readAscii();
				
				S slot = getSlot(slotId);
				if (slot != null) slot.setStatus(status);
			}
		});
		
		App.instance.ws.registerHandler("KICK_PLAYER", new RequestHandler() {
			// One byte is skipped. Calling super.close bypasses this class's close, so the
			// play/view toggle cannot keep a kicked player at the table. An alert appears only
			// when the server sent text.
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				it.readByte();
				final String content = it.readString();
				AbstractGameTable.super.close(new Callback() {
					@Override
					public void call() {
						if (content != null && !content.equals(""))
							App.alert(content, 0);
					}
				}, false);
			}
		});
		
		App.instance.ws.registerHandler("ENTER_STATE", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				// An unknown state id gives null. enterState then removes all buttons but keeps
				// the previous state.
				byte stateId = it.readByte();
				enterState(stateById.get(stateId));
				updateStateButton();
			}
		});
		
		App.instance.ws.registerHandler("SET_TURN", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				byte slotId = it.readByte();
				// Durations arrive in seconds and become milliseconds; for example, 15 becomes
				// 15000. Slot id -2 carries no match duration field, so nothing more is read for
				// it.
				short duration = it.readShort();
				
				// slot id -2 carries the match start countdown instead of a turn
				if (slotId == -2) {
					if (duration > 0) showMatchCountdown(duration * 1000); else hideMatchCountdown();
					return;
				}
				
				short matchDuration = it.readShort();
				setTurn(slotId, duration * 1000, matchDuration * 1000);
			}
		});
		
		App.instance.ws.registerHandler("SLOT_IN_TABLE_CHANGED", new RequestHandler() {
			// The field order here differs from the seat records in loadTableData. An empty full
			// name means the seat was vacated.
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				String fullName = it.readString();
				byte slotId = it.readByte();
				long point = it.readLong();
				long chipBalance = it.readLong();
				byte level = it.readByte();
				short avatarId = it.readShort();
				String avatar = it.readAscii();
				boolean male = it.readByte() == 1;
				boolean owner = it.readByte() == 1;
				long playerId = it.readLong();
				long starBalance = it.readLong();

				S slot = getSlot(slotId);
				if (slot != null) {
					// If the record names the local player, that seat becomes cPlayerSlotId. If
					// the local player's seat is vacated, the local player becomes a watcher and
					// any start countdown is hidden.
					if (App.getCPlayer().getId() == playerId) {
						setCPlayerSlotId(slotId);
					} else if (fullName.equals("")) {
						if (cPlayerSlotId >= 0 && cPlayerSlotId == slotId) {
							setCPlayerSlotId((byte) -1);
							hideMatchCountdown();
						}
					}
					
					// Example: an empty seat plays "ready". A different occupant plays
					// "door_close" and clears the seat first, with changeUI set if the newcomer is
					// owner. For the same occupant, changeUI is set only when ownership is newly
					// gained.
					boolean changeUI = false;
					if (slot.getPlayer() == null) App.playSound("ready");
					else if (slot.getPlayer().getPlayerId() != playerId) {
						App.playSound("door_close");
						slot.setPlayer(null);
						changeUI = owner;
					} else {
						changeUI = owner && !slot.getPlayer().isOwner();
					}
					
					slot.updatePlayer(playerId, fullName, male, avatar, avatarId, point, level, chipBalance, starBalance, owner);
					
					// Keeps a single owner by clearing the flag on every other seated player.
					if (owner) {
						if (slots != null) for (AbstractTableSlot it2 : slots) {
							if (it2 != slot && it2.getPlayer() != null) it2.getPlayer().setOwner(false);
						}
					}
					
					// Re-entering the current state rebuilds its buttons after an ownership
					// change.
					if (changeUI && state != null) {
						enterState(state);
						updateStateButton();
					}
				}
			}
		});
		
		App.instance.ws.registerHandler("OWNER_CHANGED", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				// Each seated player's owner flag becomes true only on the named slot. The state
				// is then re-entered so the buttons follow.
				byte slotId = it.readByte();

				if (slots != null) for (AbstractTableSlot slot : slots) {
					if (slot.getPlayer() == null) continue;
					boolean owner = slot.getId() == slotId;
					slot.getPlayer().setOwner(owner);
				}
				
				if (state != null) {
					enterState(state);
					updateStateButton();
				}
			}
		});
		
		App.instance.ws.registerHandler("START_MATCH", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				// Clears every slot's status and match duration. Match points must be read before
				// matchStarted consumes the board data that follows them in the message.
				hideMatchCountdown();
				
				if (slots != null) for (AbstractTableSlot slot : slots) {
					slot.setStatus(null);
					slot.setMatchDuration(-1);
				}
				
				App.playSound("start_match");
				loadPlayerMatchPoint(it);
				matchStarted(it);
				
				// A seated local player enters the server's begin state, and a watcher enters
				// viewTable.
				if (getCPlayerSlotId() >= 0)
					enterState(stateById.get(beginStateId));
				else
					enterState(stateByCode.get("viewTable"));
				
				updateStateButton();
			}
		});
		
		App.instance.ws.registerHandler("GAMEOVER", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				// Stays -1 when the local player's id is not among the result entries.
				byte myGrade = -1;
				
				playing = false;
				cplayerPlaying = false;
				
				List<SlotResult> slotResult = new LinkedList<SlotResult>();
				long matchPlayerId = App.getCPlayer().getId();
				// The message holds a count of result entries, each with slot id, grade and earned
				// chips, followed by a result message string and a duration long.
				byte slotsSize = it.readByte();
				
				for (byte i = 0; i < slotsSize; i++) {
					byte slotId = it.readByte();
					byte grade = it.readByte();
					long earnedChip = it.readLong();
					slotResult.add(new SlotResult(slotId, grade, earnedChip));
					S slot = getSlot(slotId);
					if (slot != null) {
						Player player = slot.getPlayer();
						if (player != null) {
							player.unfade();
							if (matchPlayerId == player.getPlayerId()) myGrade = grade;
						}
						showSlotEnding(slot, grade, earnedChip);
					}
				}
				
				String resultMessage = it.readString();
				long duration = it.readLong();
				
				matchFinished(it, slotResult, resultMessage, duration);

				// After the match, a seated player goes to waitStart and a watcher to viewTable.
				if (getCPlayerSlotId() >= 0)
					enterState(stateByCode.get("waitStart"));
				else
					enterState(stateByCode.get("viewTable"));
				updateStateButton();
				
				// grades 10, 11 and 12 are draw, win and lost; a negative grade means no seat in the match
				if (myGrade == 10)
					App.playSound("draw");
				else if (myGrade == 11)
					App.playSound("win");
				else if (myGrade == 12)
					App.playSound("lost");
				else if (myGrade == 1 || myGrade > 4)
					App.playSound("win");
				else if (myGrade < 0)
					App.playSound("completed");
				else
					App.playSound("lost");
				
				// Beyond the grades named above, grade 1 and any grade above 4 play the win sound,
				// while 0 and 2 to 4 play lost; for example, grade 3 plays lost. presentMyGrade
				// receives the raw grade, including -1.
				presentMyGrade(myGrade);
			}
		});
		
		App.instance.ws.registerHandler("CONFIG", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				// The message holds a byte count, then that many code and value pairs. They
				// replace the player's table attributes, and updateTableAttrs runs only when the
				// stored map, read back from the player, is non-empty.
				byte size = it.readByte();
				Map<String, String> configs = new LinkedHashMap<String, String>();
				for (byte i = 0; i < size; i++) {
					String code = it.readAscii(); 
					String value = it.readString();
					configs.put(code, value);
				}
				
				App.getCPlayer().setTableAttrs(configs);

				if (!App.getCPlayer().getTableAttrs().isEmpty())
					updateTableAttrs();
			}
		});
		
		App.instance.ws.registerHandler("PLAYER_ENTERED", new RequestHandler() {
			// The field order differs from LIST_TABLE_PLAYER. Avatar id and level arrive as ints
			// and are narrowed. playerEntered decides from the slot id whether this is a watcher.
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				byte slotId = it.readByte();
				PlayerData player = new PlayerData();
				player.setPlayerId(it.readLong());
				player.setFullName(it.readString());
				player.setChipBalance(it.readLong());
				player.setScore(it.readLong());
				player.setAvatar(it.readAscii());
				player.setAvatarId((short) it.readInt());
				player.setLevel((byte) it.readInt());
				player.setOnline(it.readByte() == App.MODE_PLAY);
				player.setStarBalance(it.readLong());
				playerEntered(slotId, player);
			}
		});
		
		App.instance.ws.registerHandler("PLAYER_EXITED", new RequestHandler() {
			@Override
			public void handle(String commandScope, InboundMessage it) throws Exception {
				byte slotId = it.readByte();
				long playerId = it.readLong();
				
				// Only watcher ids of 4 and up are handled. The exit callback fires only for a
				// listed player, but the count is refreshed either way.
				if (slotId >= 4) {
					if (tablePlayers.containsKey(playerId))
						handleTablePlayerExited(playerId);
					tablePlayers.remove(playerId);
					updateTablePlayerCount();
				}
			}
		});
	}

	protected void playerEntered(byte slotId, PlayerData player) throws Exception {
		// The local player's own entry only updates their balances and never enters the watcher
		// list. Entries with slot ids below 4 are otherwise ignored here.
		if (player.getPlayerId() == App.getCPlayer().getId()) {
			App.getCPlayer().setChipBalance(player.getChipBalance());
			App.getCPlayer().setStarBalance(player.getStarBalance());
		} else if (slotId >= 4) {
			// A player already listed is reported as exiting before entering again, so listeners
			// see a re-entry as a leave followed by an enter.
			if (tablePlayers.containsKey(player.getPlayerId()))
				handleTablePlayerExited(player.getPlayerId());
			handleTablePlayerEntered(player);
			tablePlayers.put(player.getPlayerId(), player);
			updateTablePlayerCount();
		}
	}
	
	protected void updateTablePlayerCount() {
		// Needs the button made in createUI. The label is hidden at zero, and the button blinks
		// three times at 0.3 s per fade, 1.8 s in all.
		VisLabel label = listTablePlayerButton.findActor("tablePlayerCount");
		label.setText(String.valueOf(tablePlayers.size()));
		label.setVisible(tablePlayers.size() > 0);
		
		listTablePlayerButton.addAction(Actions.repeat(3, Actions.sequence(Actions.alpha(0.25f, 0.3f), Actions.alpha(1f, 0.3f))));
	}
	
	protected void handleTablePlayerEntered(PlayerData player) throws Exception {
		if (tablePlayerEnteredHandler != null)
			tablePlayerEnteredHandler.call(player);
	}
	
	protected void handleTablePlayerExited(long playerId) throws Exception {
		if (tablePlayerExitedHandler != null)
			tablePlayerExitedHandler.call(playerId);
	}

	protected void showSlotEnding(S slot, byte grade, long earnedChip) {
		// The status is "grade" followed by the number, for example "grade2". The earned chips are
		// animated whether or not the status is shown.
		if (shouldShowPlayerStatusOnGameOver()) {
			slot.setStatus("grade" + grade);
		} else {
			slot.setStatus(null);
		}
		slot.animateEarned(earnedChip);
	}
	
	@Override
	public void destroyHandlers() {
		super.destroyHandlers();

		App.instance.ws.unregisterHandler("SET_PLAYER_POINT");
		App.instance.ws.unregisterHandler("ANIMATE_EARNED");
		App.instance.ws.unregisterHandler("SET_PLAYER_STATUS");
		App.instance.ws.unregisterHandler("KICK_PLAYER");
		App.instance.ws.unregisterHandler("ENTER_STATE");
		App.instance.ws.unregisterHandler("SET_TURN");
		App.instance.ws.unregisterHandler("SLOT_IN_TABLE_CHANGED");
		App.instance.ws.unregisterHandler("OWNER_CHANGED");
		App.instance.ws.unregisterHandler("START_MATCH");
		App.instance.ws.unregisterHandler("GAMEOVER");
		App.instance.ws.unregisterHandler("CONFIG");
		App.instance.ws.unregisterHandler("PLAYER_ENTERED");
		App.instance.ws.unregisterHandler("PLAYER_EXITED");
	}

	/**
	 * Builds fresh maps on every load. Each state has an id byte, an ASCII code and one more byte,
	 * then its command list. Every command is marked waitResult, and each has two flag bytes for
	 * fillBoardState and takeConfirmation.
	 */
	public void loadStateData(InboundMessage it) throws Exception {
		stateById = new HashMap<Byte, State>();
		stateByCode = new HashMap<String, State>();
		byte stateCount = it.readByte();
		for (byte i = 0; i < stateCount; i++) {
			State state = new State(it.readByte(), it.readAscii(), it.readByte());
			byte commandCount = it.readByte();
			for (byte j = 0; j < commandCount; j++) {
				StateCommand command = new StateCommand(it.readByte(), it.readAscii(), it.readString());
				command.waitResult = true;
				command.fillBoardState = it.readByte() == 1;
				command.takeConfirmation = it.readByte() == 1;
				state.commands.add(command);
			}
			stateById.put(state.id, state);
			stateByCode.put(state.code, state);
		}

		// The begin state id follows the last state in the message.
		beginStateId = it.readByte();
		
		// The built-in viewTable state with id 1 is added after the server's list, replacing any
		// server state that uses id 1 or that code. It has no commands.
		State state = new State((byte) 1, "viewTable", (byte) 1);
		stateById.put(state.id, state);
		stateByCode.put(state.code, state);
		
		// Groups each state's commands by their position field, keeping list order inside each
		// group. enterState makes one button per group.
		for (State state2 : stateById.values()) {
			state2.commandsByPosition = new HashMap<Byte, List<StateCommand>>();
			for (byte i = 0; i < state2.commands.size(); i++) {
				StateCommand command = state2.commands.get(i);
				List<StateCommand> group = state2.commandsByPosition.get(command.position);
				if (group == null) {
					group = new LinkedList<StateCommand>();
					state2.commandsByPosition.put(command.position, group);
				}
				group.add(command);
			}
		}
	}

	public void loadTableData(InboundMessage it) throws Exception {
		// The snapshot replaces every seat. A match counts as played by the local player only if
		// one is running and the snapshot seats them.
		removeAllPlayers();
		
		setCPlayerSlotId(it.readByte());
		playing = it.readByte() == 1;
		cplayerPlaying = playing && cPlayerSlotId >= 0;
		
		byte playerCount = it.readByte();
		
		for (byte i = 0; i < playerCount; i++) {
			byte slotId = it.readByte();
			long playerId = it.readLong();
			String fullName = it.readString();
			short avatarId = it.readShort();
			String avatar = it.readAscii();
			boolean male = it.readByte() == 1;
			long point = it.readLong();
			long starBalance = it.readLong();
			long chipBalance = it.readLong();
			byte level = it.readByte();
			boolean owner = it.readByte() == 1;
			
			updatePlayer(slotId, playerId, fullName, male, avatar, avatarId, 
					chipBalance, level, point, starBalance, owner);
		}

		byte slotId = it.readByte();
		// Turn and match durations arrive as seconds in shorts; for example, 20 becomes 20000 ms.
		// A non-positive turn duration leaves countdowns untouched.
		long duration = it.readShort() * 1000;
		long matchDuration = it.readShort() * 1000;

		if (duration > 0) setTurn(slotId, duration, matchDuration);
		
		// The current state comes last, and its buttons are positioned right after being created.
		byte stateId = it.readByte();
		enterState(stateById.get(stateId));
		updateStateButton();
	}
	
	public void loadPlayerMatchPoint(InboundMessage it) throws Exception {
		// Reads a byte count of slot and point pairs. Pairs for invalid slots are still read,
		// keeping the message position correct.
		byte playerMatchCount = it.readByte();
		for (byte i = 0; i < playerMatchCount; i++) {
			byte slotId = it.readByte();
			int matchPoint = it.readInt();
			
			S slot = getSlot(slotId);
			if (slot != null) slot.setPoint(matchPoint);
		}
	}

	public abstract void loadBoardData(InboundMessage it, boolean fullLoading) throws Exception;
	
	public void enterState(State nextState) {
		// Old buttons are removed from the stage, and both maps are recreated even when nextState
		// is null. A null state therefore leaves no buttons and keeps the previous state.
		if (stateButtonByCommandCode != null) for (Actor button : stateButtonByCommandCode.values()) button.remove();
		if (stateButtonByPosition != null) for (Actor button : stateButtonByPosition.values()) button.remove();

		stateButtonByCommandCode = new HashMap<String, Actor>();
		stateButtonByPosition = new HashMap<Byte, Actor>();
		
		if (nextState == null) return; this.state = nextState;
		
		// One button per position group. Callers run updateStateButton next, because positions are
		// only set there.
		for (Map.Entry<Byte, List<StateCommand>> entry : this.state.commandsByPosition.entrySet()) {
			Byte position = entry.getKey();
			List<StateCommand> commandList = entry.getValue();
			stateButtonByPosition.put(position, createStateButton(position, commandList));
		}
	}
	
	public void updateStateButton() {
		// Only positions 1 and 2 are placed, both bottom-aligned 12 px up. Position 2 sits 20 px
		// from the right edge, and position 1 sits 84 px further left. Example: with a client
		// width of 1280, their right edges are at 1260 and 1176.
		Map<Byte, Actor> stateButtonByPosition = getStateButtonByPosition();
		if (stateButtonByPosition != null) {
			Actor button = stateButtonByPosition.get((byte) 1);
			if (button != null) button.setPosition(App.clientWidth - 20 - 64 - 20, 12, Align.bottomRight);
			
			button = stateButtonByPosition.get((byte) 2);
			if (button != null) button.setPosition(App.clientWidth - 20, 12, Align.bottomRight);
		}
	}

	public Actor createStateButton(byte position, final List<StateCommand> commands) {
		// Every command gets a button registered under its code. A single-command list returns
		// that button directly. Longer lists, and empty ones, return one group button that opens a
		// chooser dialog, while the per-command buttons stay only in the map.
		for (final StateCommand command : commands) {
			Actor button = createStateButton(position, command, new Callback() {
				@Override
				public void call() throws Exception {
					fireStateCommand(command);
				}
			}, getStateButtonStyle(position, command.code));
			stateButtonByCommandCode.put(command.code, button);
			if (commands.size() == 1) return button;
		}
		
		// The group button asks getCommandTitle with both arguments null, so overrides must accept
		// nulls.
		return App.createTextButton(getCommandTitle(null, null), getStateButtonStyle(position, null), new Callback() {
			@Override
			public void call() {
				showButtonGroup(commands);
			}
		});
	}

	public Actor createStateButton(byte position, StateCommand command, Callback callback, String style) {
		// Default button is a text button titled through getCommandTitle.
		return App.createTextButton(getCommandTitle(command.code, command.name), style, callback);
	}
	
	/**
	 * A local action runs instead of sending anything. An empty code does nothing. Otherwise the
	 * message type comes from translateStateCommand, and a command with waitResult gets a
	 * DefaultResponseHandler.
	 */
	public void fireStateCommand(final StateCommand command) throws Exception {
		if (command.action != null) {
			command.action.call();
			return;
		}
		
		if (command.code.equals("")) return;
		final OutboundMessage message = new OutboundMessage(translateStateCommand(command.code));
		
		Callback sendCallback = new Callback() {
			@Override
			public void call() {
				final ResponseHandler processor = command.waitResult ? new DefaultResponseHandler() : null;
				if (command.takeConfirmation) {
					// The confirmation title comes from the COMMAND_ plus code resource. It falls
					// back to the command name when that resource is empty or is returned as the
					// key itself. The title replaces the <%p> placeholder in CONFIRM_COMMAND.
					String key = "COMMAND_" + command.code;
					String title = App.getString(key);
					if (title.equals("") || title.equals(key)) {
						title = command.name;
					}
					App.confirm(StringUtil.replaceAll(App.getString("CONFIRM_COMMAND"), "<%p>", title),
							"OK", "CANCEL", new Callback() {
								@Override
								public void call() {
									App.send(message, processor, true, true);
								}
							});
				} else {
					App.send(message, processor, true, true);
				}
			}
		};
		
		// Commands flagged fillBoardState hand the send step to fillBoardState, which must call it
		// back.
		if (command.fillBoardState) {
			fillBoardState(message, sendCallback);
		} else {
			sendCallback.call();
		}
	}

	/**
	 * Default title is the server-given name. The code is ignored.
	 */
	public String getCommandTitle(String code, String name) {
		return name;
	}
	
	public void showButtonGroup(final List<StateCommand> commands) {
		// Shows one 192 by 60 button per command. Each hides the dialog before firing its command.
		App.showDialog(new AppDialog(App.getString("SELECT_COMMAND"), true) {
			@Override
			protected void createUI(Table dialogContent) {
				for (final StateCommand command : commands) {
					final VisTextButton button = App.createTextButton(command.name, "btn_blue", new Callback() {
						@Override
						public void call() throws Exception {
							hide();
							fireStateCommand(command);
						}
					});
					getContentTable().add(button).size(192, 60).row();
				}
			}
		});
	}

	public String getStateButtonStyle(byte position, String code) {
		return "ingame";
	}

	public boolean currentPlayerIsTableOwner() {
		// False when the local player is not seated or the seat's player is not marked owner.
		S slot = getSlotByPlayerId(App.getCPlayer().getId());
		return slot != null && slot.getPlayer() != null && slot.getPlayer().isOwner();
	}
	
	@Override
	public void handleBalanceChange(byte slotId,
			long chipBalance, long starBalance, long chipHoldBalance, long starHoldBalance) {
		
		super.handleBalanceChange(slotId, chipBalance, starBalance, chipHoldBalance, starHoldBalance);
		
		S slot = getSlot(slotId);
		if (slot != null && slot.getPlayer() != null) {
			slot.getPlayer().setChipBalance(chipBalance);
			slot.getPlayer().setStarBalance(starBalance);
			if (slot.getPlayer().getPlayerId() == App.getCPlayer().getId()) {
				App.getCPlayer().setChipBalance(chipBalance);
				App.getCPlayer().setStarBalance(starBalance);
				App.getCPlayer().setChipHoldBalance(chipHoldBalance);
				App.getCPlayer().setStarHoldBalance(starHoldBalance);
			}
		}
	}

	/**
	 * Hook called after the game-over sound. It receives -1 when the local player had no result
	 * entry. Does nothing by default.
	 */
	protected void presentMyGrade(byte myGrade) {
	}
	
	/**
	 * Default true, so showSlotEnding sets a grade status on each slot.
	 */
	public boolean shouldShowPlayerStatusOnGameOver() {
		return true;
	}
	
	/**
	 * Maps a state command code to the outbound message type. The default keeps the code as is.
	 */
	protected String translateStateCommand(String code) {
		return code;
	}
	
	public abstract void updateSlotPosition();
	public abstract void updateTableAttrs();
	public abstract byte getNumberOfSlot();
	/**
	 * Called once per slot by createUI, with positions from 0 up to getNumberOfSlot minus one.
	 */
	public abstract S createTableSlot(byte slotPosition);

	@Override
	public String getHeadLineChannel() {
		return null;
	}

	/**
	 * Null while no match-start countdown is shown. layoutUI repositions whichever of these exist.
	 */
	public MatchStartCountdown matchCountdown = null;
	public VisTextButton startImmediateButton = null;
	public VisLabel startImmediateTitle = null;
	
	public void hideMatchCountdown() {
		// Removing the countdown also removes the title and the ready button through the remove
		// override in showMatchCountdown.
		if (ui == null) return;
		
		if (matchCountdown != null) matchCountdown.remove();
		matchCountdown = null;
	}
	
	/**
	 * expiredIn is in milliseconds. Any earlier countdown is hidden first, so only one is ever
	 * shown.
	 */
	public void showMatchCountdown(long expiredIn) {
		final Group ui = this.ui; if (ui == null) return;
		
		this.hideMatchCountdown();
		
		startImmediateTitle = new VisLabel(App.getString("MATCH_CD_TITLE"),
				new VHSkin.LabelStyle().fontColor(new Color(-290247425)).font(VisUI.getSkin().getFont("b-xx-large")));
		
		// Removing the countdown in any way also removes and clears the title and the ready
		// button, so none of them is left behind.
		matchCountdown = new MatchStartCountdown(expiredIn) {
			@Override
			public boolean remove() {
				if (startImmediateButton != null) {
					startImmediateButton.remove();
					startImmediateButton = null;
				}
				
				if (startImmediateTitle != null) {
					startImmediateTitle.remove();
					startImmediateTitle = null;
				}
				
				return super.remove();
			}
		};
		
		// Only a seated local player gets the ready button. Pressing it sends SET_READY, and the
		// button is removed once the server replies.
		S slot = getSlotByPlayerId(App.getCPlayer().getId());
		if (slot != null && slot.getPlayer() != null) {
			startImmediateButton = App.createTextButton(App.getString("READY"), "btn_ready",
					new Callback() {
						@Override
						public void call() {
							App.send(new OutboundMessage("SET_READY"), new ResponseProcessor() {
								@Override
								public void process(InboundMessage it) {
									if (startImmediateButton != null) {
										startImmediateButton.remove();
										startImmediateButton = null;
									}
								}
							}, true, true);
						}
					});
		} else {
			startImmediateButton = null;
		}
		
		// Same stacking as layoutUI: the base rises 48 px when there is a ready button.
		float baseY = App.clientHH + 64;
		if (startImmediateButton != null) baseY += 48;
		
		startImmediateTitle.setPosition(App.clientHW, baseY, Align.center);
		matchCountdown.setPosition(App.clientHW, baseY - 76, Align.center);
		
		ui.addActor(startImmediateTitle);
		ui.addActor(matchCountdown);
		
		if (startImmediateButton != null) {
			startImmediateButton.setPosition(App.clientHW, baseY - 192, Align.center);
			ui.addActor(startImmediateButton);
		}
	}
	
	public Map<Byte, Actor> getStateButtonByPosition() { return stateButtonByPosition; }
	public byte getOwnerSlotId() { return ownerSlotId; }
	public ArrayList<S> getSlots() { return slots; }
	public State getState() { return state; }
	public Map<String, Actor> getStateButtonByCommandCode() { return stateButtonByCommandCode; }
	public boolean isPlaying() { return playing; }
	public boolean isLoaded() { return loaded; }
	
	/**
	 * Optional listeners for watcher entry and exit. When null, nothing is called.
	 */
	private ArgCallback<PlayerData> tablePlayerEnteredHandler;
	private ArgCallback<Long> tablePlayerExitedHandler;
	
	public ArgCallback<PlayerData> getTablePlayerEnteredHandler() {
		return tablePlayerEnteredHandler;
	}
	public void setTablePlayerEnteredHandler(ArgCallback<PlayerData> tablePlayerEnteredHandler) {
		this.tablePlayerEnteredHandler = tablePlayerEnteredHandler;
	}
	public ArgCallback<Long> getTablePlayerExitedHandler() {
		return tablePlayerExitedHandler;
	}
	public void setTablePlayerExitedHandler(ArgCallback<Long> tablePlayerExitedHandler) {
		this.tablePlayerExitedHandler = tablePlayerExitedHandler;
	}
	
	/**
	 * Used by the TABLE_CONFIG menu item added in fillMenuItem.
	 */
	private Callback showConfigCallback = new Callback() {
		@Override
		public void call() {
			findPlace(Zone.class).tb.showConfigurationForm(AbstractGameTable.this);
		}
	};
	
	private Callback showTablePlayerCallback = new Callback() {
		@Override
		public void call() {
			ListTablePlayerDialog.show(App.getString("TABLE_PLAYER.TITLE"));
		}
	};
	
	/**
	 * Watchers keyed by player id, in entry order. The getter hands out this live map, not a copy.
	 */
	private LinkedHashMap<Long, PlayerData> tablePlayers = new LinkedHashMap<Long, PlayerData>();
	
	public LinkedHashMap<Long, PlayerData> getTablePlayers() {
		return tablePlayers;
	}

	@Override
	public void fillPlayerProfileContextButton(Group buttonContainer,
			long playerId, String playerName) {
		
		super.fillPlayerProfileContextButton(buttonContainer, playerId, playerName);
		
		// Nothing is added to the local player's own profile.
		if (App.getCPlayer().getId() == playerId) return;
		// Players neither watching nor seated can be invited. Those at the table can be kicked,
		// and only by the owner.
		if (!tablePlayers.containsKey(playerId) && getSlotByPlayerId(playerId) == null)
			buttonContainer.addActor(App.createTextButton(App.getString("INVITE"), "btn_white_gray", new InviteCallback(playerId)));
		else if (currentPlayerIsTableOwner())
			buttonContainer.addActor(App.createTextButton(App.getString("KICK"), "btn_white_gray", new KickCallback(playerId)));
	}
	
	@Override
	public void fillMenuItem(Table contentContainer) {
		super.fillMenuItem(contentContainer);
		
		addMenuItem(contentContainer, "ic_table_config", App.getString("TABLE_CONFIG"), showConfigCallback, true);
	}

	public byte getCurrentTurnSlotId() {
		return currentTurnSlotId;
	}
	
	/**
	 * The >= 0 test stops a watcher (-1) from matching a turn value of -1.
	 */
	public boolean isCPlayerTurn() {
		return currentTurnSlotId >= 0 && currentTurnSlotId == getCPlayerSlotId();
	}
	
	@Override
	public void inactivate() {
		if (App.getCPlayer().getCurrentMode() == App.MODE_PLAY) {
			boolean exit = false;
			try {
				if (getCPlayerSlotId() >= 0) {
					int servedCount = 0;
					if (slots != null) {
						for (S slot : slots) {
							if (slot.getPlayer() != null) servedCount++;
						}
					}
					
					exit = servedCount == 1;
				}
				
				if (exit)
					close(null, false);
				else
					changeClientMode(App.MODE_VIEW, null);
			} catch (Exception e) {
				App.handleException(e);
			}
			inactivated = true;
		} else {
			inactivated = false;
		}
	}
	
	@Override
	public void reactivate() {
		if (App.instance.ws == null) return;
		try {
			load();
		} catch (Exception e) {
			App.handleException(e);
		}
		if (inactivated) {
			try {
				changeClientMode(App.MODE_PLAY, null);
			} catch (Exception e) {
				App.handleException(e);
			}
		}
	}

	@Override
	protected void debug(List<String> tokens) throws Exception {
		super.debug(tokens);
		
		String command = tokens.get(0);
		switch (command) {
		case "fillSlot": debugFillSlot(tokens); break;
		case "animatedEarned": debugAnimatedEarned(tokens); break;
		case "displayCallout": debugDisplayCallout(tokens); break;
		case "displayEmoticon": debugDisplayEmoticon(tokens); break;
		case "setSlotAttr": debugSetSlotAttr(tokens); break;
		case "enterState": debugEnterState(tokens); break;
		case "presentMyGrade": debugPresentMyGrade(tokens); break;
		case "matchCountDown": debugMatchCountDown(tokens); break;
		}
	}

	/**
	 * Fills each empty seat with a sample player with id 0. Unless given, the avatar id is random
	 * from 1 to 20 and the money is random from 1 to 500000. A parse failure is printed for each
	 * slot.
	 */
	protected void debugFillSlot(List<String> tokens) {
		final String playerName = getArg(tokens, 1, "SamplePlayer");
		final String playerAvatarId = getArg(tokens, 2, String.valueOf((int) (Math.random() * 20 + 1)));
		final String money = getArg(tokens, 3, String.valueOf((int) (Math.random() * 500000 + 1)));
		
		for (final S slot : this.getSlots()) {
			if (slot.getPlayer() != null) continue;
			try {
				slot.updatePlayer(0, playerName, true, "", Short.valueOf(playerAvatarId),
						1000, (byte) 1, Long.valueOf(money), Long.valueOf(money), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void debugAnimatedEarned(List<String> tokens) {
		// Unless given, the amount is random between -250000 and 249999, and every slot gets the
		// same value.
		final String randomAddition = getArg(tokens, 1, String.valueOf((int) (Math.random() * 500000 - 250000)));
		for (final S slot : this.getSlots()) {
			slot.animateEarned(Long.valueOf(randomAddition));
		}
	}
	
	protected void debugDisplayCallout(List<String> tokens) {
		// Shows the given text, or a fixed sample line, as a callout on every slot.
		final String callout = getArg(tokens, 1, "Rồi dập dìu, mùa xuân theo én về, mùa bình thường");
		for (final S slot : this.getSlots()) {
			slot.displayCallout(callout);
		}
	}
	
	protected void debugDisplayEmoticon(List<String> tokens) {
		// Unless given, the emoticon code is a random number from 0 to 29 formatted with the "000"
		// pattern.
		final String emoticon = getArg(tokens, 1, StringUtil.format((int) (Math.random() * 30), "000"));
		for (final S slot : this.getSlots()) {
			slot.displayEmoticon(emoticon);
		}
	}
	
	protected void debugSetSlotAttr(List<String> tokens) {
		// Sets the given attribute, grade1 by default, with empty values on every slot.
		final String attr = getArg(tokens, 1, "grade1");
		for (final S slot : this.getSlots()) {
			slot.setAttr(attr, "", "", "");
		}
	}
	
	protected void debugEnterState(List<String> tokens) {
		// An unknown code enters null, which removes all buttons. The buttons are not repositioned
		// here.
		final String stateCode = getArg(tokens, 1, "waitStart");
		this.enterState(stateByCode.get(stateCode));
	}
	
	protected void debugPresentMyGrade(List<String> tokens) {
		// Passes the given grade, or 1 by default, to presentMyGrade without changing any state.
		this.presentMyGrade(Byte.valueOf(getArg(tokens, 1, "1")));
	}
	
	protected void debugMatchCountDown(List<String> tokens) {
		// The argument is in seconds; the default 10 gives a 10000 ms countdown.
		this.showMatchCountdown(Long.valueOf(getArg(tokens, 1, "10")) * 1000);
	}
}

/*
 * A private-messaging dialog built from two parts: a scrolling list of conversations, one per
 * player, and a chat panel for the conversation that is selected. Server replies sent through
 * App.send arrive at loadSlot and updateSlot, which build IMSlot objects and their IMSlotWidget
 * rows and record them in slotById. Picking a row checks its button in a ButtonGroup and fires the
 * list callback, which calls chatPanel.changeSlot. While the dialog is on a stage, the static
 * instance points at it and a PM.SUBS subscription is active; PM.UNSUBS ends it when the dialog
 * leaves the stage. Incoming messages enter through messageReceived.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;
import com.tellelor.game.App;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.Player;
import com.tellelor.game.ui.PlayerData;
import com.tellelor.game.ui.PlayerListDialog;
import com.tellelor.game.ui.Shader;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class IM extends ExclusiveDialog {
	/**
	 * Set in show(Stage) and cleared in setStage(null), so it is non-null only while a dialog is
	 * on a stage.
	 */
	public static IM instance;

	/**
	 * One formatter serves the time label of every IMMessageGroup; its pattern comes from the
	 * string resources and it uses the US locale.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat(App.getString("DATE_TIME_FORMAT"), Locale.US);

	/**
	 * Slots by player id, kept in insertion order. updateSlot(IMSlot, boolean) adds entries and
	 * deleteSlot removes them; the first updateSlot overload reads it to avoid a profile request
	 * for a player it already knows.
	 */
	private final Map<Long, IMSlot> slotById = new LinkedHashMap<>();
	/**
	 * Gathers the ticked ids, or the selected conversation if none are ticked, and asks for
	 * confirmation before handing the list to deleteSlot, which empties it.
	 */
	private Button delButton = App.createHeaderButton("ic_delete", new Callback() {
		@Override
		public void call() {
			final LinkedList<Long> selectedIds = slotList.getSelectedSlotIds();
			if (selectedIds.isEmpty()) return;

			App.confirm(App.getString("IM.RECENT_MESSAGE_DELETE_CONFIRM"), "YES", "NO", new Callback() {
				@Override
				public void call() throws Exception {
					deleteSlot(selectedIds);
				}
			});
		}
	});
	/**
	 * Opens a player picker; a null pick, from a cancel, changes nothing.
	 */
	private Button addButton = App.createHeaderButton("ic_add_user", new Callback() {
		@Override
		public void call() {
			String title = App.getString("IM.PLAYER_SELECTION_TITLE");
			App.showDialog(new PlayerListDialog(title, new ArgCallback<PlayerData>() {
				@Override
				public void call(PlayerData playerData) throws Exception {
					if (playerData != null) changeSlot(playerData);
				}
			}));
		}
	});
	/**
	 * The slot the chat panel last switched to, so a click on the row that is already selected
	 * does not clear and reload the panel.
	 */
	private IMSlot currentSlot = null;
	public final IMChatPanel chatPanel = new IMChatPanel();
	/**
	 * Runs on a click of any row and from removeSlot. chatPanel.changeSlot reads the new selection
	 * itself, so currentSlot only serves as the compare value here.
	 */
	public final IMSlotList slotList = new IMSlotList(chatPanel, new VerticalGroup(), new Callback() {
		@Override
		public void call() throws Exception {
			if (currentSlot != slotList.getSelectedSlot()) {
				chatPanel.changeSlot();
				currentSlot = slotList.getSelectedSlot();
			}
		}
	});
	public final ScrollPane slotListScroll = new ScrollPane(slotList);

	/**
	 * Private, so the only way to create a dialog is the static show(PlayerData).
	 */
	private IM() {
		slotListScroll.addListener(new EventListener() {
			@Override
			public boolean handle(Event event) {
				// A scroll at exactly 100% means the user reached the bottom, so the next page is
				// requested. The listener returns false so that the scroll pane still handles the
				// event.
				if (slotListScroll.getScrollPercentY() == 1f) try {
					slotList.loadMoreSlot();
				} catch (Exception e) {
					App.handleException(e);
				}
				return false;
			}
		});
	}

	/**
	 * Show IM, optionally opening the conversation with the given player.
	 *
	 * @param openWithPlayerData player to open the conversation with, or null
	 */
	public static void show(PlayerData openWithPlayerData) throws Exception {
		final IM im = new IM();
		App.showDialog(im);

		// Runs after the dialog is shown, so the new row joins a list that already exists.
		if (openWithPlayerData != null) im.changeSlot(openWithPlayerData);
	}

	/**
	 * Looks up the row by name, which is the player id as a string. If there is no row, it builds
	 * a slot from the picked player's data with empty text, the current time and the read flag
	 * set, and puts it at the top. Checking the row's button unchecks the other rows through the
	 * ButtonGroup; the chat panel is then switched directly.
	 */
	private void changeSlot(PlayerData playerData) throws Exception {
		IMSlotWidget widget = slotList.findActor(String.valueOf(playerData.getPlayerId()));
		if (widget == null) {
			String avatar = Player.determineAvatar(playerData.getAvatar(), playerData.getAvatarId());
			IMSlot slot = new IMSlot(this, playerData.getPlayerId(), playerData.getFullName(), avatar,
					playerData.isMale(), true);
			slot.setLastContent("");
			slot.setLastTime(new Date());
			slot.setRead(true);

			widget = slotList.updateSlot(slot, true);
		}

		widget.getPlayerButton().setChecked(true);
		chatPanel.changeSlot();
	}

	/**
	 * Deletes one conversation per request. The next id is sent only from the previous id's
	 * response handler, so requests never overlap. Example: given [5, 9], it sends 5; on that
	 * reply it removes 5 and sends 9; on that reply it removes 9; the list is then empty and the
	 * chain stops.
	 */
	private void deleteSlot(final LinkedList<Long> playerIds) throws Exception {
		if (playerIds.isEmpty()) return;
		final long playerId = playerIds.removeFirst();

		OutboundMessage message = new OutboundMessage("PM.DELETE");
		message.writeByte((byte) 3);
		message.writeLong(playerId);
		App.send(message, new ResponseProcessor() {
			@Override
			public void process(InboundMessage response) throws Exception {
				slotById.remove(playerId);
				slotList.removeSlot(playerId);

				deleteSlot(playerIds);
			}
		}, false, true);
	}

	@Override
	protected void layoutUI(boolean reset) throws Exception {
		VisLabel titleLabel = new VisLabel(App.getString("IM").toUpperCase(), "window-title");
		titleLabel.setAlignment(Align.center);

		if (App.landscapeMode) {
			root.add(titleLabel).width(App.clientWidth).height(88).colspan(3).row();

			Separator separator = new Separator();
			separator.getColor().set(1, 1, 1, 0.2f);
			root.add(separator).height(1).growX().colspan(3).row();

			root.add(slotListScroll).height(App.clientHeight - 88 - 1).width(420);

			separator = new Separator();
			separator.getColor().set(1, 1, 1, 0.2f);
			root.add(separator).width(1).growY();

			root.add(chatPanel).width(App.clientWidth - 420 - 1).growY();
		} else {
			root.add(titleLabel).width(App.clientWidth).height(88).row();

			Separator separator = new Separator();
			separator.getColor().set(1, 1, 1, 0.2f);
			root.add(separator).height(1).growX().row();

			root.add(slotListScroll).height(360).growX().row();

			separator = new Separator();
			separator.getColor().set(1, 1, 1, 0.2f);
			root.add(separator).height(1).growX().row();

			root.add(chatPanel).height(App.clientHeight - 450).growX();
		}

		addActor(delButton);
		// Both buttons sit 44 below the top edge, which is the middle of the 88-pixel title row,
		// and they are 84 apart counting in from the right.
		delButton.setPosition(App.clientWidth - 52 - 84, App.clientHeight - 44, Align.center);
		addActor(addButton);
		addButton.setPosition(App.clientWidth - 52 - 84 - 84, App.clientHeight - 44, Align.center);

		// activate fetches the first page only once. layoutUI in the chat panel creates
		// chatterCell, which changeSlot needs before it can show an avatar.
		slotList.activate();
		chatPanel.layoutUI();
	}

	@Override
	public void show(Stage stage) throws Exception {
		super.show(stage);

		// Pairs with the PM.UNSUBS in setStage(null), so the subscription lasts only as long as
		// the dialog is on a stage.
		App.send(new OutboundMessage("PM.SUBS"), null, false, false);
		instance = this;
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		if (stage == null) {
			App.send(new OutboundMessage("PM.UNSUBS"), null, false, false);
			instance = null;
		}
	}

	/**
	 * The stored message is trimmed, but the list preview gets the untrimmed content. For a known
	 * conversation the read flag is true only if it is the one selected. An unknown sender gets a
	 * new row, possibly after a profile request, and the callback adds the message only once the
	 * slot exists. In both cases the row moves to the top.
	 */
	public void messageReceived(long playerId, String fullName, String content) throws Exception {
		final IMMessage message = new IMMessage(playerId, fullName, content.trim(), new Date());
		final IMSlot slot = slotList.getSlot(playerId);
		final ArgCallback<IMSlot> callback = new ArgCallback<IMSlot>() {
			@Override
			public void call(IMSlot slot) throws Exception {
				slot.addMessage(message, false);
				slotList.scrollToSelectedWidget();
			}
		};

		if (slot == null) {
			slotList.updateSlot(message.getTime(), playerId, fullName, content, false, true, true, callback);
		} else {
			slotList.updateSlot(slot, message.getTime(), content, slotList.getSelectedSlot() == slot, true, true, callback);
		}
	}

	/**
	 * Each row's actor name is its player id, so findActor can look rows up. All rows share one
	 * ButtonGroup, which by default allows only one checked button, and that checked button is the
	 * selection.
	 */
	public class IMSlotList extends VerticalGroup {
		/**
		 * Set once a page returns fewer than 15 rows; after that, loadMoreSlot sends nothing more.
		 */
		private boolean fullyLoaded;
		/**
		 * Set by the first response, so that activate does not request the first page again when
		 * the layout is rebuilt.
		 */
		private boolean loaded;
		private IMSlot selectedSlot;
		private ButtonGroup<Button> buttonGroup = new ButtonGroup<Button>();
		private final Callback channelChangedCallback;

		public IMSlotList(IMChatPanel chatPanel, VerticalGroup group, Callback channelChangedCallback) {
			// Rows take the full width and are spaced 2 pixels apart.
			grow().space(2);
			this.channelChangedCallback = channelChangedCallback;
		}

		public void activate() throws Exception {
			if (!loaded) loadMoreSlot();
		}

		public void loadMoreSlot() throws Exception {
			if (fullyLoaded) return;
			// Rows whose slot is still temporary were created locally, so they are left out of the
			// server offset. Example: 20 rows, 2 of them temporary, gives an offset of 18.
			byte offset = (byte) (getChildren().size - getTemporarySlotCount());

			OutboundMessage message = new OutboundMessage("PM.LIST");
			message.writeByte((byte) 2);
			message.writeByte(offset);
			message.writeByte((byte) 15);

			App.send(message, new ResponseProcessor() {
				@Override
				public void process(InboundMessage message) throws Exception {
					// The reply starts with its row count. The request asked for 15, so fewer than
					// 15 means the list is complete; for example, 7 sets fullyLoaded.
					byte remain = message.readByte();
					if (remain < 15) fullyLoaded = true;
					loaded = true;

					loadSlot(message, remain, false);
				}
			}, true, true);
		}

		/**
		 * Reads one row of the shared reply per call (time, id, name, text, read byte). The next
		 * call runs only from the update callback, which can follow an async profile request, so
		 * rows are read in sequence and appended in server order.
		 */
		private void loadSlot(final InboundMessage res, final byte remain, final boolean toHead) throws Exception {
			if (remain <= 0) return;
			final Date time = new Date(res.readLong());
			final long playerId = res.readLong();
			String fullName = res.readString();
			final String content = res.readString();
			final boolean read = res.readByte() == 1;

			updateSlot(time, playerId, fullName, content, read, true, toHead, new ArgCallback<IMSlot>() {
				@Override
				public void call(IMSlot slot) throws Exception {
					loadSlot(res, (byte) (remain - 1), toHead);
				}
			});
		}

		/**
		 * A known player updates at once. For an unknown player the profile is requested first,
		 * and the slot is built from the profile's name, avatar and gender; the fullName argument
		 * is not used for that slot. The callback runs only after the slot exists.
		 */
		public void updateSlot(Date time, final long playerId, final String fullName, final String content, final boolean read,
				final boolean loaded, final boolean toHead, final ArgCallback<IMSlot> callback) throws Exception {
			IMSlot slot = slotById.get(playerId);
			if (slot != null) {
				updateSlot(slot, time, content, read, loaded, toHead, callback);
			} else {
				final Date finalTime = time;

				OutboundMessage message = new OutboundMessage("PLAYER_PROFILE");
				message.writeLong(playerId);
				message.writeByte((byte) -1);
				App.send(message, new ResponseProcessor() {
					@Override
					public void process(InboundMessage res) throws Exception {
						String playerName = res.readString();
						String avatar = res.readAscii();
						boolean male = res.readByte() == 1;

						IMSlot slot = new IMSlot(IM.this, playerId, playerName, avatar, male, true);
						updateSlot(slot, finalTime, content, read, loaded, toHead, callback);
					}
				}, false, false);
			}
		}

		/**
		 * Passing loaded as true clears the temporary mark, so the slot then counts toward the
		 * paging offset. The row is moved before its labels are refreshed, and the callback runs
		 * last.
		 */
		public void updateSlot(IMSlot slot, Date time, String content,
				boolean read, boolean loaded, boolean toHead, ArgCallback<IMSlot> callback) throws Exception {
			slot.setLastContent(content);
			slot.setLastTime(time);
			slot.setRead(read);
			if (loaded) slot.setTemporary(false);

			updateSlot(slot, toHead).updateUI();
			if (callback != null) callback.call(slot);
		}

		/**
		 * An existing row is detached and put back, which moves it to the top or the bottom. A new
		 * row gets the click callback and joins the button group.
		 */
		public IMSlotWidget updateSlot(IMSlot slot, boolean toHead) throws Exception {
			IMSlotWidget widget = findActor(String.valueOf(slot.getPlayerId()));
			if (widget != null) {
				widget.remove();
			} else {
				widget = new IMSlotWidget(slot, "im_tab");
				App.addClickCallback(widget, channelChangedCallback);

				// ButtonGroup.add checks a new button while fewer than the minimum are checked, so
				// the minimum drops to 0 for the add to keep a new row from being selected on its
				// own; it is then restored to 1.
				buttonGroup.setMinCheckCount(0);
				buttonGroup.add(widget.getPlayerButton());
				buttonGroup.setMinCheckCount(1);
			}

			if (toHead) addActorAt(0, widget);
			else addActor(widget);

			// Recorded after the row is placed, so the map and the list agree.
			slotById.put(slot.getPlayerId(), slot);

			return widget;
		}

		/**
		 * Nothing happens for an unknown id. Otherwise the row leaves the list and the group, and
		 * the callback resets the chat panel in case the removed row was the one selected.
		 */
		public void removeSlot(long playerId) throws Exception {
			IMSlotWidget widget = findActor(String.valueOf(playerId));
			if (widget != null) {
				widget.remove();

				buttonGroup.setMinCheckCount(0);
				buttonGroup.remove(widget.getPlayerButton());
				buttonGroup.setMinCheckCount(1);

				channelChangedCallback.call();
			}
		}

		/**
		 * Casts every child, which relies on the list holding only IMSlotWidget rows.
		 */
		public int getTemporarySlotCount() {
			int c = 0;
			for (Actor actor : getChildren()) {
				IMSlotWidget w = (IMSlotWidget) actor;
				if (w.getSlot().isTemporary()) c++;
			}

			return c;
		}

		public IMSlotWidget getSelectedWidget() {
			Button button = buttonGroup.getChecked();
			// Goes from the button back to its row through the user object set in the IMSlotWidget
			// constructor.
			return button == null ? null : (IMSlotWidget) button.getUserObject();
		}

		public IMSlot getSelectedSlot() {
			IMSlotWidget widget = getSelectedWidget();
			return widget == null ? null : widget.getSlot();
		}

		/**
		 * Ticked checkboxes take priority. If none are ticked, it falls back to the selected
		 * conversation, and the list is empty only when nothing is selected.
		 */
		public LinkedList<Long> getSelectedSlotIds() {
			LinkedList<Long> selectedIds = new LinkedList<Long>();
			for (Actor actor : getChildren()) {
				IMSlotWidget widget = (IMSlotWidget) actor;
				if (widget.getCheckBox().isChecked()) selectedIds.add(widget.getSlot().getPlayerId());
			}

			if (selectedIds.isEmpty()) {
				IMSlot selectedSlot = getSelectedSlot();
				if (selectedSlot != null) selectedIds.add(selectedSlot.getPlayerId());
			}

			return selectedIds;
		}

		public IMSlot getSlot(long playerId) {
			IMSlotWidget widget = findActor(String.valueOf(playerId));
			if (widget != null) return widget.getSlot();

			return null;
		}

		public void scrollToSelectedWidget() {
			// Posted to a later frame, so the scroll uses the row positions after the list has
			// been laid out again.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					IMSlotWidget selectedWidget = getSelectedWidget();
					if (selectedWidget != null) {
						slotListScroll.scrollTo(selectedWidget.getX(), selectedWidget.getY(),
								selectedWidget.getWidth(), selectedWidget.getHeight());
					}
				}
			});
		}
	}

	/**
	 * A list row: an avatar and a name and preview column inside a toggle button. A checkbox is
	 * placed over the 76-pixel left padding of the button, at x 38.
	 */
	public class IMSlotWidget extends Table {
		private final IMSlot slot;
		private VisLabel nameLabel;
		private VisLabel contentLabel;
		private Button playerButton;
		private VisCheckBox checkBox;

		public IMSlotWidget(IMSlot slot, String style) {
			this.slot = slot;

			setName(String.valueOf(slot.getPlayerId()));
			VisTable left = new VisTable();
			left.defaults().space(4);
			nameLabel = (VisLabel) App.addIconLabel(left, slot.isMale() ? "ic_male" : "ic_female", 0x00deffff,
					"", -1).width(128).expandX().left().getActor();
			left.row();
			contentLabel = new VisLabel("", "small");
			left.add(contentLabel).width(128).expandX().left().colspan(2).row();

			playerButton = new Button(VisUI.getSkin(), style) {
				@Override
				public void draw(Batch batch, float parentAlpha) {
					// The shader is chosen in the order disabled, then pressed, then hover. It is
					// reset to null afterward so that later actors draw with the default shader.
					if (isDisabled()) batch.setShader(Shader.grayscale);
					else if (isPressed()) batch.setShader(Shader.darken);
					else if (isOver()) batch.setShader(Shader.lighten);

					super.draw(batch, parentAlpha);
					batch.setShader(null);
				}
			};
			playerButton.setUserObject(this);

			playerButton.add(App.instance.tc.createAvatarImage(slot.getAvatar(), App.getDrawable("player97border"), 3))
					.width(64).height(64).pad(8, 76, 8, 16);
			playerButton.add(left).growX();
			add(playerButton).grow();

			checkBox = new VisCheckBox("");
			checkBox.setPosition(38, 40, Align.center);
			addActor(checkBox);
		}

		/**
		 * The preview shows only the first line: "hi\nthere" becomes "hi". Read conversations are
		 * grey and unread ones are white.
		 */
		public void updateUI() {
			String fullName = slot.getFullName();
			String content = slot.getLastContent();
			int idx = content.indexOf('\n');
			if (idx >= 0) content = content.substring(0, idx);

			int color = slot.isRead() ? 0xccccccff : 0xffffffff;
			nameLabel.setText(fullName);
			nameLabel.getColor().set(color);
			contentLabel.setText(StringUtil.stripUserContent(content));
			contentLabel.getColor().set(color);
		}

		public IMSlot getSlot() {
			return slot;
		}

		public VisCheckBox getCheckBox() {
			return checkBox;
		}

		public Actor getNameLabel() {
			return nameLabel;
		}

		public VisLabel getContentLabel() {
			return contentLabel;
		}

		public Button getPlayerButton() {
			return playerButton;
		}
	}

	/**
	 * Both the send button and losing focus in the text field call call(), so leaving the field
	 * also sends any text in it.
	 */
	public class IMChatPanel extends VisTable implements Callback {
		private Cell chatterCell;
		private VerticalGroup list = new VerticalGroup();
		private VisScrollPane scrollPane = new VisScrollPane(list);
		private Button sendButton = App.createHeaderButton("ic_send", this);
		private VisTextField textField = new VisTextField("") {
			@Override
			public void focusLost() {
				super.focusLost();
				try {
					call();
				} catch (Exception e) {
					App.handleException(e);
				}
			}
		};
		/**
		 * True while the view is at the bottom; addMessage then scrolls new messages into view.
		 */
		private boolean autoScroll = true;

		public IMChatPanel() {
			list.grow();
			list.pad(8, 4, 8, 4);

			scrollPane.addListener(new EventListener() {
				@Override
				public boolean handle(Event event) {
					// At the top (0%) the selected slot is asked for older messages. autoScroll is
					// recomputed on every event.
					if (scrollPane.getScrollPercentY() == 0) try {
						IMSlot slot = slotList.getSelectedSlot();
						if (slot != null) slot.loadMoreMessage();
					} catch (Exception e) {
						App.handleException(e);
					}

					autoScroll = scrollPane.getScrollPercentY() == 1;
					return false;
				}
			});
		}

		@Override
		public void call() throws Exception {
			// Whitespace-only text is dropped. The field is cleared before the send.
			final String text = textField.getText().trim();
			if (text == null || text.equals("")) return;

			final IMSlot slot = slotList.getSelectedSlot();
			if (slot == null) return;

			textField.setText("");
			OutboundMessage message = new OutboundMessage("PM.NEW");
			message.writeLong(slot.getPlayerId());
			message.writeString(text);
			// Once the server replies, the row is marked read and moved to the top, and the
			// message is added as sent by the current player with the local time.
			App.send(message, new ResponseProcessor() {
				@Override
				public void process(InboundMessage response) throws Exception {
					slotList.updateSlot(slot, new Date(), text, true, true, true, null);
					slotList.scrollToSelectedWidget();
					slot.addMessage(new IMMessage(App.getCPlayer().getId(), App.getCPlayer().getFullName(), text, new Date()), false);
				}
			}, true, true);
		}

		/**
		 * Activating the slot and setting the avatar need chatterCell, which exists only after
		 * layoutUI. The input field and send button stay hidden while nothing is selected.
		 */
		public void changeSlot() throws Exception {
			list.clearChildren();
			textField.setText("");

			IMSlotWidget selectedWidget = slotList.getSelectedWidget();
			IMSlot slot = selectedWidget == null ? null : selectedWidget.getSlot();
			if (slot != null && chatterCell != null) {
				slot.activate();
				slot.setRead(true);
				selectedWidget.updateUI();
				chatterCell.setActor(UIHelper.createAvatarButton(slot.getPlayerId(), slot.getAvatar(), "player97border", 3));
			}

			sendButton.setVisible(slot != null);
			textField.setVisible(slot != null);
			autoScroll = true;

			slotList.scrollToSelectedWidget();
		}

		/**
		 * A message joins the neighboring group (the first when prepending, the last otherwise) if
		 * the sender side matches and it is within a minute of that group's boundary time.
		 * Example: a group ending at 12:00:30 takes a message at 12:01:10 (40 s later) and its end
		 * moves to 12:01:10.
		 */
		public void addMessage(IMMessage message, boolean toHead) {
			VisLabel label = new VisLabel(StringUtil.stripUserContent(message.getContent()), "medium");
			label.setWrap(true);

			boolean myMessage = message.getSenderId() == App.getCPlayer().getId();
			label.setAlignment(myMessage ? Align.right : Align.left);
			SnapshotArray<Actor> actors = list.getChildren();
			IMMessageGroup group = null;
			if (actors.size != 0) {
				group = (IMMessageGroup) actors.get(toHead ? 0 : actors.size - 1);
				if (group.isMyMessage() != myMessage || !group.isSameTimeSpan(toHead, message.getTime())) group = null;
			}

			if (group == null) {
				group = new IMMessageGroup(myMessage, message.getTime());
				if (toHead) list.addActorAt(0, group);
				else list.addActor(group);
			}

			if (toHead) {
				group.setBeginTime(message.getTime());
				// Inserted at index 1 because index 0 holds the time label.
				group.addActorAt(1, label);
			} else {
				group.setEndTime(message.getTime());
				group.addActor(label);
			}

			if (autoScroll) Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					// With y pointing up, 0 is the bottom of the content, so this shows the newest
					// message.
					scrollPane.scrollTo(0, 0, 0, 0);
				}
			});
		}

		/**
		 * Rebuilds the panel: messages across all three columns, a separator, then the avatar, the
		 * input field and the send button.
		 */
		public void layoutUI() {
			clearChildren();

			add(scrollPane).colspan(3).grow().row();

			Separator separator = new Separator();
			separator.getColor().set(1, 1, 1, 0.2f);
			add(separator).height(1).growX().colspan(3).row();

			// Kept so that changeSlot can swap the avatar later without a new layout.
			chatterCell = add().height(64).width(64).pad(8, 20, 8, 20);
			IMSlot slot = slotList.getSelectedSlot();
			if (slot != null) chatterCell.setActor(UIHelper.createAvatarButton(slot.getPlayerId(), slot.getAvatar(), "player97border", 3));
			add(textField).height(60).growX();
			add(sendButton).size(60, 60).pad(8, 20, 8, 20);
		}
	}

	/**
	 * Child 0 is the time label and the messages follow it. Own messages align right with 80
	 * pixels of left padding; others align left with 80 pixels of right padding, each on its own
	 * tinted box.
	 */
	public static class IMMessageGroup extends VerticalGroup {
		private VisLabel timeLabel = new VisLabel("", "small");
		private boolean myMessage;
		private Drawable bg;
		private Date beginTime;
		private Date endTime;

		public IMMessageGroup(boolean myMessage, Date timeSpan) {
			this.myMessage = myMessage;
			timeLabel.getColor().set(1f, 1f, 0.5f, 1f);

			grow();
			pad(12, 16, 12, 16);
			space(4);

			NinePatchDrawable patchDrawable = (NinePatchDrawable) App.getDrawable("box");
			if (myMessage) {
				timeLabel.setAlignment(Align.right);
				align(Align.right);
				padLeft(80);
				bg = patchDrawable.tint(new Color(0x354E85FF));
			} else {
				timeLabel.setAlignment(Align.left);
				align(Align.left);
				padRight(80);
				bg = patchDrawable.tint(new Color(0x024C8BFF));
			}

			beginTime = timeSpan;
			endTime = timeSpan;
			timeLabel.setText(timeFormat.format(beginTime));
			addActor(timeLabel);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// The box reaches 8 pixels past the padded area. Example: own group, width 400,
			// padding 80 and 16: the box starts 72 in and is 320 wide.
			bg.draw(batch, getX() + getPadLeft() - 8, getY() + getPadTop() - 8,
					getWidth() - (getPadLeft() + getPadRight() - 16), getHeight() - (getPadTop() + getPadBottom() - 16));
			super.draw(batch, parentAlpha);
		}

		public Date getBeginTime() {
			return beginTime;
		}

		public void setBeginTime(Date beginTime) {
			// The label always shows the begin time, so setEndTime leaves it as it is.
			timeLabel.setText(timeFormat.format(beginTime));
			this.beginTime = beginTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}

		public boolean isMyMessage() {
			return myMessage;
		}

		public boolean isSameTimeSpan(boolean isBegin, Date timeSpan) {
			// Prepending compares against the begin time and appending against the end time; the
			// test needs a gap strictly under 60000 ms.
			long t1 = (isBegin ? beginTime : endTime).getTime();
			long t2 = timeSpan.getTime();
			return Math.abs(t1 - t2) < 60000; // 1 minute
		}
	}
}

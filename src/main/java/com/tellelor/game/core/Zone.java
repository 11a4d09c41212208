/*
 * Runs the lobby screen for one game zone, where the player picks a room, filters its tables and
 * joins, watches or creates a table. Opening is chained: open fetches the room list, doOpen then
 * fetches bet amounts and picks a zone-specific table builder, and only then does the parent open,
 * so createUI can rely on roomNames, betAmounts and tb. The room lists are parallel and indexed by
 * the position of the checked room button, and most actions read that index at call time. createUI
 * builds the widgets and calls loadRoomData, which leads to loadTableList. After that, server
 * pushes of TABLE_IN_ROOM_CHANGED add, redraw or remove single table buttons through updateTable
 * and deleteTable.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.InviteCallback;
import com.tellelor.game.callback.ShowMarketCallback;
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
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextButton.VisTextButtonStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Zone extends RemotePlace {
	/**
	 * Cache of bet amount lists keyed by zone id, shared by every Zone instance, so a zone's
	 * amounts are requested from the server at most once while the entry stays in the map.
	 */
	public static final Map<String, List<Integer>> betAmountsById = new HashMap<>();

	/**
	 * Filter codes written as a byte in LIST_ZONE_TABLE; the filter buttons created in createUI
	 * carry 1 to 3 as their user object, so FILTER_ALL is not offered by them.
	 */
	public static int FILTER_ALL = 0;
	public static int FILTER_FREE = 1;
	public static int FILTER_WAIT = 2;
	public static int FILTER_PLAY = 3;

	/**
	 * Multiplier applied to a bet amount to get the balance needed to sit down; the server sends
	 * it as a short in hundredths, so 150 becomes 1.5.
	 */
	public double entranceRate;
	/**
	 * Indexed by bet id, the same byte the server uses in table lists, quick play and table data.
	 */
	public List<Integer> betAmounts;
	/**
	 * This and the following room lists are rebuilt together by fillRoomList, and position i in
	 * each describes the same room.
	 */
	public LinkedList<String> roomNames;
	public LinkedList<Byte> roomIds;
	public LinkedList<Short> roomClientCounts;
	public LinkedList<Short> roomTableCounts;
	public LinkedList<Short> roomMaxTableCounts;
	/**
	 * Filled in a second pass after all other room fields, following the order of the response.
	 */
	public LinkedList<Byte> roomCurrencies;

	public HorizontalGroup tableList;
	public ButtonGroup<Button> roomButtonGroup;
	public ButtonGroup<Button> filterButtonGroup;

	public Table filterContainer;
	public Table roomContainer;
	public Label captionLabel;

	public Button quickPlayButton;
	/**
	 * Chosen by zone id in doOpen; any other id leaves the current value untouched.
	 */
	public AbstractTableBuilder tb;

	public Zone(String id, Place parent) {
		super(id, parent);
	}

	@Override
	public byte getChatChannel() {
		return ChatBox.CHANNEL_ZONE;
	}

	/**
	 * Cached amounts call the callback at once, on the caller's thread; otherwise LIST_BET_AMT is
	 * sent and the reply is one count byte followed by that many ints, which are stored both on
	 * this zone and in the shared cache before the callback runs.
	 */
	public void fillBetAmt(final Callback callback) throws Exception {
		List<Integer> amts = betAmountsById.get(getId());
		if (amts != null) {
			betAmounts = amts;
			callback.call();
			return;
		}

		OutboundMessage outboundMessage = new OutboundMessage("LIST_BET_AMT");
		outboundMessage.writeAscii(getId());
		App.send(outboundMessage, new ResponseProcessor() {
			@Override
			public void process(InboundMessage message) throws Exception {
				byte size = message.readByte();

				List<Integer> amts = new ArrayList<>(size);
				for (int i = 0; i < size; i++) {
					amts.add(message.readInt());
				}
				betAmounts = amts;
				betAmountsById.put(getId(), amts);

				callback.call();
			}
		}, true, true);
	}

	/**
	 * The reply lists, for each room, its id, name, client count, table count and max table count,
	 * followed by one currency byte per room and finally the entrance rate. All six lists are
	 * replaced with new ones before reading, so entries from an earlier call never mix with the
	 * new ones.
	 */
	public void fillRoomList(final Callback callback) {
		OutboundMessage outboundMessage = new OutboundMessage("LIST_ZONE_ROOM");
		try {
			outboundMessage.writeAscii(getId());
		}
		catch (Exception e) {
			// A failed write is only printed and the request is still sent.
			e.printStackTrace();
		}
		App.send(outboundMessage, new ResponseProcessor() {
			@Override
			public void process(InboundMessage message) throws Exception {
				roomIds = new LinkedList<>();
				roomNames = new LinkedList<>();
				roomClientCounts = new LinkedList<>();
				roomTableCounts = new LinkedList<>();
				roomMaxTableCounts = new LinkedList<>();
				roomCurrencies = new LinkedList<>();
				byte count = message.readByte();
				for (byte i = 0; i < count; i++) {
					byte roomId = message.readByte();
					String roomName = message.readString();
					short clientCount = message.readShort();
					short tableCount = message.readShort();
					short maxTableCount = message.readShort();
					// Caps the table count per room at 80, so a server value of 120 is stored as
					// 80.
					if (maxTableCount > 80) {
						maxTableCount = 80;
					}

					roomIds.add(roomId);
					roomNames.add(roomName);
					roomClientCounts.add(clientCount);
					roomTableCounts.add(tableCount);
					roomMaxTableCounts.add(maxTableCount);
				}

				for (byte i = 0; i < count; i++) {
					roomCurrencies.add(message.readByte());
				}

				entranceRate = message.readShort() / 100.;
				callback.call();
			}
		}, true, true);
	}

	@Override
	public void open(String path, final Callback callback, final boolean silent) {
		fillRoomList(new Callback() {
			@Override
			public void call() {
				Zone.super.open(path, callback, silent);
			}
		});
	}

	@Override
	protected void doOpen(String path, final Callback callback, final boolean silent) throws Exception {
		fillBetAmt(new Callback() {
			@Override
			public void call() throws Exception {
				switch (getId()) {
					case "0":
						tb = new com.tellelor.game.core.playingcard.phom.TableBuilder(Zone.this);
						break;
					case "1":
						tb = new com.tellelor.game.core.playingcard.tienlen.TableBuilder(Zone.this);
						break;
					case "poker":
						tb = new com.tellelor.game.core.playingcard.poker.TableBuilder(Zone.this);
						break;
					case "maubinh":
						tb = new com.tellelor.game.core.playingcard.maubinh.TableBuilder(Zone.this);
						break;
				}
				Zone.super.doOpen(path, callback, silent);
			}
		});
	}

	/**
	 * The quick play button passes -1, which skips the balance check and lets the server pick the
	 * bet. For a real bet id the check uses the star balance: with a rate of 1.5 and a bet of 1000
	 * the entrance value is 1500, so a balance of 1200 opens the recharge alert instead of sending
	 * QUICK_PLAY.
	 */
	public void quickPlay(final byte betId) throws Exception {
		int roomIdx = roomButtonGroup.getCheckedIndex();
		byte currency = roomCurrencies.get(roomIdx);
		long balance = App.getCPlayer().getStarBalance();

		boolean enough = true;
		if (betId >= 0) {
			// The product is truncated to a whole number by the cast to long.
			long entranceValue = (long) (entranceRate * betAmounts.get(betId));
			if (balance < entranceValue) {
				enough = false;

				App.showDialog(new AppDialog(App.getString("ALERT"), true) {
					@Override
					protected void createUI(Table contentTable) {
						addButton("RECHARGE", 1, 172, new ShowMarketCallback("BUY_STAR"));

						String msg = App.getString("OUT_OF_STAR_ALERT");
						UIHelper.addDialogMessage(contentTable, StringUtil.replaceAll(msg, "$amount$", StringUtil.formatMoney(entranceValue)), "default");
					}
				});
			}
		}
		if (enough) {
			OutboundMessage msg = new OutboundMessage("QUICK_PLAY");
			msg.writeAscii(String.valueOf(roomIds.get(roomIdx)));
			msg.writeByte(betId);
			App.send(msg, new ResponseHandler() {
				@Override
				public boolean handle(InboundMessage message, boolean isOk) throws Exception {
					// On success the reply holds the table id, a display name, the table
					// attributes, the table type and the bet index. The last three are stored on
					// the current player before moving to the table.
					if (isOk) {
						String tableId = message.readAscii();
						String displayName = message.readString();
						Map<String, String> attrs = new LinkedHashMap<>();
						byte attrCount = message.readByte();
						for (int j = 0; j < attrCount; j++) {
							attrs.put(message.readAscii(), message.readString());
						}
						App.getCPlayer().setTableAttrs(attrs);

						byte tableType = message.readByte();
						App.getCPlayer().setTableType(tableType);
						byte betIdx = message.readByte();
						App.getCPlayer().setTableBetAmtId(betIdx);

						// The server returns the full path; removing "Lobby.<zone id>." leaves the
						// part relative to this zone, so "Lobby.poker.3.12" becomes "3.12". An id
						// no longer than the prefix causes no navigation.
						String prefix = "Lobby." + getId() + ".";
						if (prefix.length() < tableId.length()) {
							tableId = tableId.substring(prefix.length());
							gotoPlace(tableId, "", App.MODE_PLAY, null);
						}
					}
					else {
						// When no table was found, the player is offered the form to create one in
						// the current room.
						showCreateTableDialog(null);
					}
					return true;
				}
			}, true, true);
		}
	}

	/**
	 * The tableId argument is the room id when called from a table button, so the child path
	 * becomes "<room>.<index>". Bet id, table type and attributes go onto the current player
	 * before navigating, whichever branch runs.
	 */
	public void enterTable(final boolean onlyView, final String tableId, final int tableIndex, boolean locked, String pass, final byte betId, final int tableType, final Map<String, String> attrs) throws Exception {
		Zone zone = App.getPlace().findPlace(Zone.class);
		// Only acts when this zone is the zone that encloses the current place, so a dialog that
		// outlives its zone cannot move the player.
		if (zone != this) {
			App.alert("NOT IN CURRENT ZONE", 0);
			return;
		}
		// A locked table with no password first asks for one; the typed text is sent as the
		// password and the rest matches the unlocked path.
		if (locked && (pass == null || pass.isEmpty())) {
			App.instance.textInputHelper.prompt(App.getString("ENTER_TABLE_PASSWORD"), "", true, new ArgCallback<String>() {
				@Override
				public void call(String arg) throws Exception {
					CPlayer cp = App.getCPlayer();
					cp.setTableBetAmtId(betId);
					cp.setTableType(tableType);
					cp.setTableAttrs(attrs);

					byte mode = onlyView ? App.MODE_VIEW : App.MODE_PLAY;
					gotoPlace(tableId + "." + tableIndex, arg, mode, null);
				}
			});
		}
		else {
			CPlayer cp = App.getCPlayer();
			cp.setTableBetAmtId(betId);
			cp.setTableType(tableType);
			cp.setTableAttrs(attrs);

			byte mode = onlyView ? App.MODE_VIEW : App.MODE_PLAY;
			gotoPlace(tableId + "." + tableIndex, pass, mode, null);
		}
	}

	/**
	 * Sends CREATE_RULE with the room id, the bet id, an attribute count byte and then each
	 * attribute as an ASCII key and a string value. On reply, the player state is set to a normal
	 * table in play mode, and the new table index returned by the server completes the path used
	 * for silent navigation.
	 */
	public void createTable(final String tableId, final byte betId, final Map<String, String> attrs, final Callback callback) throws Exception {
		Zone zone = App.getPlace().findPlace(Zone.class);
		if (zone != this) {
			App.alert("NOT IN CURRENT ZONE", 0);
			return;
		}
		OutboundMessage outboundMessage = new OutboundMessage("CREATE_RULE");
		outboundMessage.writeAscii(tableId);
		outboundMessage.writeByte(betId);
		outboundMessage.writeByte((byte) attrs.size());
		for (Entry<String, String> attr : attrs.entrySet()) {
			outboundMessage.writeAscii(attr.getKey());
			outboundMessage.writeString(attr.getValue());
		}
		App.send(outboundMessage, new ResponseProcessor() {
			@Override
			public void process(InboundMessage message) throws Exception {
				App.getCPlayer().setTableBetAmtId(betId);
				App.getCPlayer().setTableType(App.TABLE_TYPE_NORMAL);
				App.getCPlayer().setTableAttrs(attrs);
				App.getCPlayer().setCurrentMode(App.MODE_PLAY);
				App.getCPlayer().setTargetMode(App.MODE_PLAY);
				String id = message.readAscii();

				silentGotoPlace(tableId + "." + id, callback);
			}
		}, true, true);
	}

	/**
	 * Number of table info dialogs currently counted as open. It is raised before the request is
	 * sent and lowered when a dialog is removed, and it caps pending and open dialogs at five.
	 */
	private int tableCount;

	public void showTableDialog(final String tableId, final short tableIndex, final boolean locked, final String password, final String title) throws Exception {
		if (tableCount >= 5) {
			return;
		}
		tableCount++;

		final OutboundMessage outboundMessage = new OutboundMessage("GET_TABLE_DATA");
		// The server expects the full path here, e.g. "Lobby.poker.3.12", unlike the relative
		// paths used for navigation.
		outboundMessage.writeAscii("Lobby." + getId() + "." + tableId + "." + (int) tableIndex);
		App.send(outboundMessage, new ResponseProcessor() {
			@Override
			public void process(InboundMessage message) throws Exception {
				final Table playerList = new VisTable();
				playerList.defaults().space(8);
				int count = 0;

				// Id used to mark which player entry is the current one. It is followed by the
				// players, then the attributes, then the table type and bet id, and the reads must
				// keep this order.
				long currentId = message.readLong();
				byte playerCount = message.readByte();
				for (byte i = 0; i < playerCount; i++) {
					long playerId = message.readLong();
					String fullName = message.readString();
					String avatarName = message.readAscii();
					short avatarId = message.readShort();
					long cBalance = message.readLong();
					long sBalance = message.readLong();
					long score = message.readLong();
					byte extraStatus = message.readByte();

					Player p = new Player(playerId, fullName, true
							, Player.determineAvatar(avatarName, avatarId)
							, score, extraStatus, cBalance, sBalance, currentId == playerId) {
						// A translucent white panel drawn over each player after the player
						// itself. It reaches textHeight below the actor so it also covers the name
						// text, which is why the cell padding below shifts by textHeight.
						private Drawable bg = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(0xffffff1a));

						@Override
						public void draw(Batch batch, float parentAlpha) {
							super.draw(batch, parentAlpha);

							bg.draw(batch, getX() - 8, getY() - textHeight - 8, getWidth() + 16, getHeight() + 16);
						}
					};
					// Wraps after four players per row, so six players give rows of four and two.
					if (count >= 4) {
						playerList.row();
						count = 0;
					}
					playerList.add(p).padLeft(8).padRight(8).padTop(8 - Player.textHeight).padBottom(8 + Player.textHeight);
					count++;
				}

				playerList.pack();

				final Map<String, String> attrs = new LinkedHashMap<>();
				byte attrCount = message.readByte();
				for (byte i = 0; i < attrCount; i++) {
					attrs.put(message.readAscii(), message.readString());
				}

				final byte tableType = message.readByte();
				final byte betId = message.readByte();

				Table attrList = new VisTable().background("dialog_stage_bg").pad(4, 12, 4, 12);
				// The first attribute is always the bet amount, looked up by the bet id from the
				// reply.
				addAttr(attrList, "coin", StringUtil.formatMoney(betAmounts.get(betId)));

				for (Entry<String, String> entry : attrs.entrySet()) {
					String col = entry.getKey();
					// These two keys are never shown; any other key is shown only when the table
					// builder gives it a non-empty description.
					if (col.equals("entranceValue") || col.equals("formattedName")) {
						continue;
					}
					String value = entry.getValue();
					String attrDesc = tb.getAttrDesc(col, value);
					if (attrDesc == null || attrDesc.isEmpty()) {
						continue;
					}
					addAttr(attrList, col, attrDesc);
				}
				if (tableType == App.TABLE_TYPE_PUBLIC) {
					addAttr(attrList, "boxing", App.getString("PUBLIC_TABLE"));
				}
				// An empty growing cell pushes the attribute icons to the left.
				attrList.add().growX();

				App.showDialog(new AppDialog(title, true) {
					@Override
					protected void result(Object object) {
						// ENTER_VIEW enters as a spectator and ENTER_PLAY as a player; any other
						// result, such as cancel, does nothing.
						if ("ENTER_PLAY".equals(object) || "ENTER_VIEW".equals(object)) {
							try {
								enterTable("ENTER_VIEW".equals(object), tableId, tableIndex, locked, password, betId, tableType, attrs);
							}
							catch (Exception e) {
								App.handleException(e);
							}
						}
					}

					@Override
					protected void createUI(Table contentTable) {
						contentTable.padTop(0);
						addButton("ENTER_PLAY", 1, new Callback() {
							@Override
							public void call() throws Exception {
								enterTable(false, tableId, tableIndex, locked, password, betId, tableType, attrs);
							}
						});
						addButton("ENTER_VIEW", 1, new Callback() {
							@Override
							public void call() throws Exception {
								enterTable(true, tableId, tableIndex, locked, password, betId, tableType, attrs);
							}
						});
						addButton("CANCEL", 0, null);

						contentTable.add(attrList).growX().row();

						// Up to four players fit in one row; more than that go into a
						// 192-pixel-high scroll pane that is as wide as the list.
						if (playerCount <= 4) {
							contentTable.add(playerList);
						}
						else {
							contentTable.add(new ScrollPane(playerList)).width(playerList.getWidth()).height(192).align(Align.left);
						}
					}

					@Override
					public boolean remove() {
						// Lowering the counter here lets another table dialog open once this one
						// closes.
						boolean b = super.remove();
						tableCount--;
						return b;
					}
				});
			}
		}, true, true);
	}

	private Cell addAttr(Table target, String icon, String text) {
		// Icons are looked up as "ic_" plus the given name and drawn in the gold tint, with 16
		// pixels of space after each entry.
		return App.addIconLabel(target, "ic_" + icon, 0xf3d567ff, text, -1).padRight(16);
	}

	@Override
	public Place createChildPlace(String id) {
		// Each child of a zone is a room.
		return new Room(id, this);
	}

	@Override
	public void fillPlayerProfileContextButton(Group contextButtonContainer, long friendId, String fullName) {
		super.fillPlayerProfileContextButton(contextButtonContainer, friendId, fullName);
		// The invite button is left out when the profile is the player's own.
		if (App.getCPlayer().getId() != friendId) {
			contextButtonContainer.addActor(App.createTextButton(App.getString("INVITE"), "btn_white_gray", new InviteCallback(friendId)));
		}
	}

	@Override
	public void fillMenuItem(Table menuContainer) {
		super.fillMenuItem(menuContainer);
		addMenuItem(menuContainer, "ic_add_user", App.getString("INVITE"), new Callback() {
			@Override
			public void call() {
				// Inviting first goes through the table creation form, and the player picker opens
				// from its callback.
				showCreateTableDialog(new Callback() {
					@Override
					public void call() {
						ListZonePlayerDialog.show(App.getString("INVITE"));
					}
				});
			}
		}, true);
	}

	private void loadTableList() {
		// Reads the filter from the checked filter button's user object and the room from the
		// checked room button, so both groups must have a checked button.
		int filter = (Integer) filterButtonGroup.getChecked().getUserObject();

		final OutboundMessage req = new OutboundMessage("LIST_ZONE_TABLE");
		try {
			req.writeByte((byte) filter);

			int roomIdx = roomButtonGroup.getCheckedIndex();
			req.writeAscii(String.valueOf(roomIds.get(roomIdx)));
		}
		catch (Exception e) {
			App.handleException(e);
		}
		App.send(req, new ResponseProcessor() {
			@Override
			public void process(InboundMessage message) throws Exception {
				// The list is rebuilt from scratch, and the create-table entry (id -1) always
				// comes first.
				tableList.clearChildren();
				updateTable((short) -1, App.getString("CREATE_TABLE"), App.TABLE_TYPE_NORMAL, (byte) -1, (byte) 0, false, false);

				// The table count is an int here, unlike the byte counts used elsewhere; each
				// table then gives its id, name, type, bet id, player count, a waiting flag and a
				// locked flag.
				int roomSize = message.readInt();
				for (int i = 0; i < roomSize; i++) {
					short tableId = message.readShort();
					String tableName = message.readString();
					byte tableType = message.readByte();
					byte betAmountId = message.readByte();
					byte playerCount = message.readByte();
					boolean waiting = message.readByte() == 1;
					boolean locked = message.readByte() == 1;

					updateTable(tableId, tableName, tableType, betAmountId, playerCount, waiting, locked);
				}
			}
		}, true, true);
	}

	@Override
	public void createHandlers() throws Exception {
		super.createHandlers();
		App.instance.ws.registerHandler("TABLE_IN_ROOM_CHANGED", new RequestHandler() {
			@Override
			public void handle(String action, InboundMessage message) throws Exception {
				// Pushes that arrive before createUI has built the list are dropped.
				if (tableList == null) {
					return;
				}
				short tableId = message.readShort();
				String tableName = message.readString();
				byte tableType = message.readByte();
				byte betAmountId = message.readByte();
				byte playerCount = message.readByte();
				boolean waiting = message.readByte() == 1;
				boolean locked = message.readByte() == 1;
				boolean full = message.readByte() == 1;

				// The filter decides whether a changed table stays, e.g. under FILTER_WAIT a table
				// that has started playing (waiting false) is removed, and under FILTER_FREE a
				// table that has become full is removed.
				int filter = (Integer) filterButtonGroup.getChecked().getUserObject();
				// keep the table only while it has players and still matches the selected filter
				if (playerCount != 0
						&& (filter != FILTER_FREE || !full)
						&& (filter != FILTER_WAIT || waiting)
						&& (filter != FILTER_PLAY || !waiting)) {
					updateTable(tableId, tableName, tableType, betAmountId, playerCount, waiting, locked);
				}
				else {
					deleteTable(tableId);
				}
			}
		});
	}

	@Override
	public void destroyHandlers() {
		super.destroyHandlers();
		// Removes the handler registered in createHandlers so pushes stop once the zone's handlers
		// are destroyed.
		App.instance.ws.unregisterHandler("TABLE_IN_ROOM_CHANGED");
	}

	/**
	 * Table buttons are found by the name "table_<id>"; an id with no button is ignored.
	 */
	public void deleteTable(short tableId) {
		Button button = tableList.findActor("table_" + tableId);
		if (button != null) {
			button.remove();
		}
	}

	/**
	 * Redraws a table button in place. Child 0 is kept and every other child is removed first, so
	 * repeated updates do not stack icons and labels.
	 */
	private void updateTableButton(final Button button, final short tableId, final String tableName, final int tableType, final byte betAmountId, final byte playerCount, final boolean waiting, final boolean locked) {
		while (button.getChildren().size > 1) {
			button.getChildren().get(1).remove();
		}
		final float w = button.getWidth(), h = button.getHeight(), hw = w / 2, cy = h / 2;
		if (tableId >= 0) {
			// Up to eight player icons are placed around the centre, each inset by 34 pixels from
			// an edge (z). For a 200 by 200 button, seat 0 is at (100, 166), seat 3 at (166, 100)
			// and seat 4 at (55, 156) rotated 30 degrees. From the ninth player on, icons sit on
			// the centre.
			float x, y, r, z = -34;
			Drawable table_player = App.getDrawable("table_player");
			for (int index = 0; index < playerCount; index++) {
				VisImage img = new VisImage(table_player);
				img.setOrigin(Align.center);
				switch (index) {
					case 0:
						x = hw;
						y = cy + cy + z;
						r = 0;
						break;
					case 1:
						x = hw;
						y = cy - (cy + z);
						r = 180;
						break;
					case 2:
						x = hw - (hw + z);
						y = cy;
						r = 90;
						break;
					case 3:
						x = hw + hw + z;
						y = cy;
						r = -90;
						break;
					case 4:
						x = hw - (hw * 0.79f + z);
						y = cy + (cy * 0.9f + z);
						r = 30;
						break;
					case 5:
						x = hw + (hw * 0.79f + z);
						y = cy - (cy * 0.9f + z);
						r = -150;
						break;
					case 6:
						x = hw + (hw * 0.79f + z);
						y = cy + (cy * 0.9f + z);
						r = -30;
						break;
					case 7:
						x = hw - (hw * 0.79f + z);
						y = cy - (cy * 0.9f + z);
						r = 150;
						break;
					default:
						x = hw;
						y = cy;
						r = 0;
				}

				img.setPosition(x, y, Align.center);
				img.setRotation(r);
				button.addActor(img);
			}

			// Alpha is reset because the button is reused; only a table that is playing gets
			// dimmed again.
			button.getColor().a = 1;
			// Locked status wins over playing, and a reserved table that is not waiting still
			// shows its name.
			String status = tableName;
			if (locked) {
				status = App.getString("TABLE_STATUS.LOCKED");
			}
			else if (!waiting && tableType != App.TABLE_TYPE_RESERVED) {
				status = App.getString("TABLE_STATUS.PLAYING");
				button.getColor().a = 0.75f;
			}
			VisLabel statusLabel = new VisLabel(status, "b-small");
			statusLabel.setPosition(hw, cy + 26, Align.top);
			statusLabel.setColor(new Color(0x89d454ff));
			button.addActor(statusLabel);

			// Reserved tables show no bet amount; the others look it up in the enclosing zone's
			// bet list.
			if (tableType != App.TABLE_TYPE_RESERVED) {
				String betStr = StringUtil.formatMoney(findPlace(Zone.class).betAmounts.get(betAmountId));
				VisLabel lb = new VisLabel(betStr, "b-medium");
				lb.getColor().set(0xffea00ff);
				lb.setPosition(hw, cy - 16, Align.center);
				button.addActor(lb);
			}
		}
		else {
			// A negative id marks the create-table entry, which has only a centred caption.
			VisLabel label = new VisLabel(tableName, "b-medium");
			label.setPosition(hw, cy, Align.center);
			button.addActor(label);
		}
	}

	/**
	 * A null or empty name counts as a delete. Otherwise the button is created on first sight and
	 * redrawn on every call.
	 */
	public void updateTable(final short tableId, final String tableName, final int tableType, final byte betAmountId, final byte playerCount, final boolean waiting, final boolean locked) {
		if (tableName == null || tableName.isEmpty()) {
			deleteTable(tableId);
		}
		else {
			if (tableList == null) {
				return;
			}
			Button button = tableList.findActor("table_" + tableId);
			if (button == null) {
				// The click handler keeps the name and locked flag from the call that created the
				// button, while the room is read when it is clicked; later updates only redraw the
				// button.
				button = App.createImageButton("table_icon", new Callback() {
					@Override
					public void call() throws Exception {
						if (tableId >= 0) {
							int roomIdx = roomButtonGroup.getCheckedIndex();
							String roomId = String.valueOf(roomIds.get(roomIdx));
							Zone place = findPlace(Zone.class);
							place.showTableDialog(roomId, tableId, locked, null, App.getString("TABLE") + " " + tableName);
						}
						else {
							showCreateTableDialog(null);
						}
					}
				});
				button.setName("table_" + tableId);
				tableList.addActor(button);
			}

			updateTableButton(button, tableId, tableName, tableType, betAmountId, playerCount, waiting, locked);
		}
	}

	public void showCreateTableDialog(Callback okCallback) {
		// The form is built by the zone's table builder for the currently checked room, and
		// okCallback is passed through to it.
		int roomIdx = roomButtonGroup.getCheckedIndex();
		final String roomId = String.valueOf(roomIds.get(roomIdx));
		tb.showCreationForm(roomId, okCallback);
	}

	/**
	 * Switches the player's currency to the selected room's currency, shows the matching balance
	 * widget and reloads that room's tables. The chip and star widgets share one position, so only
	 * one is visible at a time.
	 */
	private void loadRoomData() {
		int roomIdx = roomButtonGroup.getCheckedIndex();
		byte currency = roomCurrencies.get(roomIdx);
		App.getCPlayer().setCurrency(currency);

		ui.findActor("cplayerChipBalance").setVisible(currency == App.CURRENCY_CHIP);
		ui.findActor("cplayerStarBalance").setVisible(currency != App.CURRENCY_CHIP);

		loadTableList();
	}

	@Override
	public void createUI() throws Exception {
		super.createUI();

		// The zone screen has its own chat box instead of the inherited guide and chat buttons.
		guideButton.remove();
		chatButton.remove();

		chatbox = createChatBox();
		chatbox.setSize(270, 450);
		ui.addActor(chatbox);

		roomButtonGroup = new ButtonGroup<>();

		roomContainer = new VisTable();
		Preferences preferences = getPreferences();
		// The saved room index defaults to 0. ButtonGroup checks the first button added, so a
		// saved index past the end of the list still leaves room 0 selected.
		int selectedIndex = preferences.getInteger("roomIndex", 0);

		for (int i = 0; i < roomNames.size(); i++) {
			// The first room button gets the left-hand selector style and every later one the
			// right-hand style.
			String roomStyle = i == 0 ? "zone_left_selector" : "zone_right_selector";
			Button roomButton = App.createTextButton(roomNames.get(i).toUpperCase(), roomStyle, new Callback() {
				@Override
				public void call() {
					int roomIdx = roomButtonGroup.getCheckedIndex();
					Preferences preferences = getPreferences();
					preferences.putInteger("roomIndex", roomIdx);
					preferences.flush();

					loadRoomData();
				}
			});
			roomButtonGroup.add(roomButton);
			roomContainer.add(roomButton).size(292, 68);
			if (selectedIndex == i) {
				roomButton.setChecked(true);
			}
		}
		roomContainer.pack();
		ui.addActor(roomContainer);

		quickPlayButton = App.createTextButton(App.getString("QUICK_PLAY").toUpperCase(), "btn_yellow_big", new Callback() {
			@Override
			public void call() throws Exception {
				quickPlay((byte) -1);
			}
		});
		quickPlayButton.setSize(228, 84);
		quickPlayButton.setName("quickPlayButton");
		ui.addActor(quickPlayButton);

		captionLabel = new VisLabel(App.getString("ZONENAME." + getId()).toUpperCase(), "b-x-large");
		captionLabel.setSize(180, 60);
		captionLabel.setColor(new Color(0xffcc00ff));
		ui.addActor(captionLabel);

		filterButtonGroup = new ButtonGroup<>();
		filterContainer = new VisTable().background("bg_table_filter");
		filterContainer.pad(-2, 1, -2, 1).defaults().space(30);

		// The saved filter defaults to 1, which is FILTER_FREE, and the buttons carry the values 1
		// to 3.
		selectedIndex = preferences.getInteger("tableFilter", 1);
		for (int i = 1; i <= 3; i++) {
			Button filterButton = new VisTextButton(App.getString("TABLE_FILTER." + i).toUpperCase(), getFilterButtonStyle());
			filterButton.setUserObject(i);
			filterButtonGroup.add(filterButton);
			filterContainer.add(filterButton).size(168, 60);
			App.addClickCallback(filterButton, new Callback() {
				@Override
				public void call() {
					int filter = (Integer) filterButtonGroup.getChecked().getUserObject();

					Preferences preferences = getPreferences();
					preferences.putInteger("tableFilter", filter);
					preferences.flush();

					loadTableList();
				}
			});
			if (selectedIndex == i) {
				filterButton.setChecked(true);
			}
		}
		filterContainer.pack();
		ui.addActor(filterContainer);

		CPlayer cPlayer = App.getCPlayer();
		VisTextButton chipItem = App.createTextButton(StringUtil.formatMoney(cPlayer.getChipBalance()), "btn_balance_chip_sm", new ShowMarketCallback("BUY_CHIP"));
		chipItem.setName("cplayerChipBalance");
		chipItem.setSize(196, 42);
		ui.addActor(chipItem);

		VisTextButton starItem = App.createTextButton(StringUtil.formatMoney(cPlayer.getStarBalance()), "btn_balance_star_sm", new ShowMarketCallback("BUY_STAR"));
		starItem.setName("cplayerStarBalance");
		starItem.setSize(196, 42);
		ui.addActor(starItem);

		VisLabel fullNameItem = new VisLabel(cPlayer.getFullName(), "b-small");
		new VisImage("btn_text_box_small");
		fullNameItem.getColor().set(0xf4d43eff);
		fullNameItem.setName("cplayerFullName");
		fullNameItem.setSize(196, 42);
		ui.addActor(fullNameItem);

		Button avatarItem = UIHelper.createAvatarButton(cPlayer.getId(), cPlayer.getAvatar());
		avatarItem.setName("cplayerButton");
		ui.addActor(avatarItem);

		// The table list wraps into rows with 16 pixels of spacing; it is sized and placed in
		// layoutUI.
		tableList = new HorizontalGroup().pad(16).space(16).wrapSpace(16).wrap();
		tableList.align(Align.topLeft);
		ui.addActor(tableList);

		// Runs last, because it needs the checked room and filter buttons and the table list built
		// above.
		loadRoomData();
	}

	/**
	 * Only the checked state gets a background, so unchecked filters show plain grey text on the
	 * container's background.
	 */
	private VisTextButtonStyle getFilterButtonStyle() {
		VisTextButtonStyle style = new VisTextButtonStyle();

		style.font = VisUI.getSkin().getFont("b-medium");
		style.fontColor = Color.LIGHT_GRAY;
		style.overFontColor = Color.WHITE;
		style.checkedFontColor = Color.WHITE;

		style.checked = App.getDrawable("btn_purple");

		return style;
	}

	@Override
	protected void layoutUI(boolean firstTime) {
		// The table list fills the screen apart from a 304-pixel strip on the left for the chat
		// box and 144-pixel bands at the top and bottom.
		tableList.setSize(App.clientWidth - 304, App.clientHeight - 288);
		tableList.setPosition(304, 144, Align.bottomLeft);

		// The caption and the filter bar are centred vertically on the exit button.
		float centerY = exitButton.getY() + exitButton.getHeight() / 2f;
		captionLabel.setPosition(exitButton.getX() + exitButton.getWidth() + 16, centerY, Align.left);
		filterContainer.setPosition(App.clientHW, centerY, Align.center);

		chatbox.setPosition(16, App.clientHeight - 156, Align.topLeft);
		chatbox.setBackground(App.getDrawable("bg_chat_box_zone"));

		quickPlayButton.setPosition(App.clientWidth - 16, 16, Align.bottomRight);

		roomContainer.setPosition(App.clientHW, 0, Align.bottom);

		ui.findActor("cplayerButton").setPosition(16, 4, Align.bottomLeft);
		ui.findActor("cplayerFullName").setPosition(122, 74, Align.left);
		// Both balance widgets share this position; loadRoomData decides which one is visible.
		ui.findActor("cplayerStarBalance").setPosition(120, 36, Align.left);
		ui.findActor("cplayerChipBalance").setPosition(120, 36, Align.left);
	}

	private Preferences getPreferences() {
		// Every zone uses the same "zone" preferences, so the saved room index and filter are
		// shared across zones.
		return Gdx.app.getPreferences("zone");
	}

	@Override
	public String getHeadLineChannel() {
		// Zones have no headline channel.
		return null;
	}
}

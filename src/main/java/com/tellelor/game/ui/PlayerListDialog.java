/*
 * Lets the user pick a player from a server list. Leaving the name field or pressing search
 * requests the first page, and scrolling to the bottom requests the next page. Each PLAYER.LIST
 * response adds its entries as buttons laid out three or five per row. Choosing one passes its
 * PlayerData to the callback and hides the dialog, while the cancel button passes null. nextIndex
 * and fullyLoaded carry paging state between requests, and playerButtons mirrors the table's
 * buttons so resize can rebuild it.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.LinkedList;
import java.util.List;

public class PlayerListDialog extends AppDialog {

	private String keyword;
	/**
	 * Start index for the next page, set from each response and 0 before any response.
	 */
	private short    nextIndex;
	private boolean  fullyLoaded = false;
	private List<Button> playerButtons = new LinkedList<Button>();
	private VisTable    playerTable;
	private ScrollPane  scrollPane;
	private VisTextField keywordInput;
	private Button      searchButton;
	private VisTextButton cancelButton;

	private ArgCallback<PlayerData> argCallback;

	public PlayerListDialog(String title, ArgCallback<PlayerData> argCallback) {
		super(title, true);
		this.playerTable    = new VisTable();
		this.scrollPane     = new ScrollPane(playerTable);
		// Leaving the field runs a search. focusLost cannot throw, so errors go to the app handler.
		this.keywordInput   = new VisTextField() {
			@Override
			public void focusLost () {
				super.focusLost();
				try {
					changeKeyword();
				} catch (Exception e) {
					App.handleException(e);
				}
			}
		};
		this.searchButton   = App.createHeaderButton("ic_search", new Callback() {
			@Override
			public void call() throws Exception {
				changeKeyword();
			}
		});
		this.cancelButton = new VisTextButton(App.getString("REMOVE_SELECTION"), "yellow");
		this.argCallback = argCallback;
		Table content = this.getContentTable();
		content.pad(0f);
		content.defaults().space(0f);
		this.getButtonsTable().pad(0f);
	}

	public PlayerListDialog(ArgCallback<PlayerData> argCallback) {
		this(App.getString("PLAYER_LIST"), argCallback);
	}

	@Override
	protected void createUI(Table content) {
		keywordInput.setMessageText(App.getString("ENTER_FULL_NAME"));
		// Cancel reports no selection with a null argument, so a caller can clear its current
		// choice.
		App.addClickCallback(cancelButton, new Callback() {
			@Override
			public void call() throws Exception {
				argCallback.call(null);
				hide();
			}
		});

		Table inputs = new Table();
		inputs.defaults().space(8f);
		inputs.add(keywordInput).size(240, 60);
		inputs.add(searchButton).size(60, 60);
		inputs.add().growX();
		inputs.add(cancelButton).size(160, 60);
		content.add(inputs).pad(8).growX().row();

		// Runs on any event the scroll pane receives while scrolled fully down, so one bottom
		// position can send several requests; the response handler drops the repeats.
		scrollPane.addListener(new EventListener() {
			@Override
			public boolean handle(Event event) {
				if (scrollPane.getScrollPercentY() == 1) {
					try {
						loadMorePlayerByDragging();
					} catch (Exception e) {
						App.handleException(e);
					}
				}
				return false;
			}
		});
		// The portrait layout has three columns and landscape has five, each 160 wide with 8 gaps:
		// 3*160 + 4*8 = 512 or 5*160 + 6*8 = 848.
		int columnH = App.landscapeMode ? 5 : 3;
		int playerWidth = 160;
		content.add(scrollPane).width(columnH * playerWidth + (columnH + 1) * 8f).height(App.clientHeight - (App.landscapeMode ? 280 : 360));
		playerTable.align(Align.topLeft);
		playerTable.defaults().space(8f);
		playerTable.pad(8);
	}

	@Override
	public void resize(boolean syncTextFields) {
		super.resize(syncTextFields);

		// Re-add the existing player buttons to the rebuilt table
		List<Button> oldButtons = new LinkedList<Button>(playerButtons);
		// The copy is needed because addPlayerButton appends to playerButtons; rows break again by
		// the current orientation's column count.
		this.playerButtons.clear();
		playerTable.clearChildren();
		for (Button playerButton : oldButtons) {
			addPlayerButton(playerButton);
		}
		playerTable.layout();
		scrollPane.layout();
	}

	public void loadMorePlayerByDragging() throws Exception {
		// Before any response nextIndex is 0, which the response handler treats like a first page
		// and clears the table.
		if (fullyLoaded)
			return;
		loadData(nextIndex);
	}

	public void changeKeyword() throws Exception {
		keyword = keywordInput.getText();
		// A new keyword always restarts from index 1, which clears the current buttons when the
		// reply arrives.
		loadData((short) 1);
	}

	/**
	 * The request sends the keyword, start, page size (15 in landscape, 12 in portrait) and a
	 * constant 1. The reads below must keep the field order of the message.
	 */
	public void loadData(final short start) throws Exception {
		int count = App.landscapeMode ? 15 : 12;
		OutboundMessage om = new OutboundMessage("PLAYER.LIST");
		om.writeString(keyword);
		om.writeShort(start);
		om.writeByte((byte) count);
		om.writeByte((byte) 1);
		App.send(om, new ResponseProcessor() {
			@Override
			public void process(InboundMessage im) throws Exception {
				// A later page whose start is no longer the next one was already appended, when
				// an event at the bottom sent its request again.
				if (start > 1 && start != nextIndex)
					return;
				// A start of 0 or 1 is a fresh search, so earlier results are dropped before new
				// ones are added.
				if (start <= 1) {
					playerButtons.clear();
					playerTable.clearChildren();
				}
				byte n = im.readByte();
				for (int i = 0; i < n; i++) {
					final long playerId = im.readLong();
					final String fullName = im.readString();
					byte male = im.readByte();
					short builtinId = im.readShort();
					String avatar = im.readAscii();
					long chipBalance = im.readLong();
					long starBalance = im.readLong();
					boolean isOwner = im.readByte() == 1;
					avatar = Player.determineAvatar(avatar, builtinId);
					final PlayerData playerData = new PlayerData(playerId, fullName, male == 1, avatar, chipBalance, starBalance, isOwner);
					Button playerButton = App.createPlayerButton(playerData, "btn_player");
					App.addClickCallback(playerButton, new Callback() {
						@Override
						public void call() throws Exception {
							argCallback.call(playerData);
							PlayerListDialog.this.hide();
						}
					});
					addPlayerButton(playerButton);
				}
				// A short is read and ignored, then the next start index. A negative index or one
				// over 50, such as -1 or 61, ends paging.
				im.readShort();
				nextIndex = im.readShort();
				fullyLoaded = nextIndex < 0 || nextIndex > 50;
			}
		}, true, true);
	}

	/**
	 * A row break follows every fifth or third button, matching the column count used for the
	 * scroll pane's width.
	 */
	public void addPlayerButton(Button playerButton) {
		playerButtons.add(playerButton);
		playerTable.add(playerButton).width(160);
		if (playerButtons.size() % (App.landscapeMode ? 5 : 3) == 0)
			playerTable.row();
	}

}

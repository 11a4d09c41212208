/*
 * Shows a dialog with three tabs of player cards (search for new friends, the friend list and
 * friend requests) laid out in a scrolling grid. Each tab fetches pages of players from the server
 * with a FRIEND.LIST message and appends one button per player. Scrolling to the bottom asks for
 * the next page until a short page or an out-of-range next index ends paging. In the request tab
 * the cards are checkable, and the header add and delete buttons send one FRIEND.CREATE or
 * FRIEND.DELETE per checked card in turn, then rebuild the grid.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.Player;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.util.LinkedList;

public class FriendDialog extends ExclusiveDialog 
{
	/**
	 * These serve as indexes into tabButtons and also as the tab code written to the server.
	 */
	private static int TAB_SEARCH = 0, TAB_FRIEND = 1, TAB_REQUEST = 2;
    private float playerWidth;
	private VisTable playerTable = new VisTable();
	/**
	 * Holds the player buttons in display order; its size drives the row breaks in
	 * addPlayerButton, so it is always cleared together with playerTable and buttonGroup.
	 */
	private LinkedList<Button> playerButtons = new LinkedList<Button>();
	private int colCount;
	/**
	 * Only request-tab cards are added here; add and delete act on whatever it has checked.
	 */
	private ButtonGroup<Button> buttonGroup = new ButtonGroup<Button>();
	private ScrollPane scrollPane = new ScrollPane(playerTable);
	private Button[] tabButtons = new Button[3];
	private ButtonGroup<Button> tabGroup = new ButtonGroup<Button>();
	private VisTextField keywordField = new VisValidatableTextField("");
	/**
	 * loaded makes the first layout pick the initial tab only once; fullyLoaded stops the scroll
	 * listener from asking for more pages.
	 */
	private boolean loaded = false, fullyLoaded = false;
	private HorizontalGroup tabContainer = new HorizontalGroup();
	/**
	 * Starts at -1 so the first changeTab call never matches it and always loads.
	 */
	private byte currentTab = -1;
	private String keyword;
	/**
	 * Page start indexes as returned by the server; nextIndex is both where the next scroll load
	 * starts and the test that drops repeated pages.
	 */
	private short nextIndex, previousIndex;
	private Button searchButton, addButton, delButton;

	public FriendDialog()
	{
		searchButton = App.createHeaderButton("ic_search", new Callback()
		{
			@Override
			public void call() throws Exception
			{
				// A new search starts again from the first page with the typed keyword, dropping
				// the cards already shown.
				keyword = keywordField.getText();
				
				playerTable.clearChildren();
				playerButtons.clear();
				buttonGroup.clear();
				
				loadData((short)1);
			}
		});
		
		addButton = App.createHeaderButton("ic_add_user", new Callback()
		{
			@Override 
			public void call() throws Exception 
			{
				// Copy, since removing from the group shrinks its checked list
				final Array<Button> buttons = new Array<Button>(buttonGroup.getAllChecked());
				
				if (buttons.size == 0)
					return;
				
				LinkedList<Long> playerIds = new LinkedList<Long>();
				LinkedList<String> playerNames = new LinkedList<String>();
				
				for(int i = 0; i< buttons.size; i++)
				{
					Button button = buttons.get(i);
					
					playerIds.add((Long)button.getUserObject());
					playerNames.add(button.getName());
					
					// Cards leave the grid at once, before the server answers; repositionPlayer
					// closes the gaps when the last request is done.
					buttonGroup.remove(button);
					playerButtons.remove(button);
					button.remove();
				} 
				
				addFriend(playerIds, playerNames);
			}
		});
		
		delButton = App.createHeaderButton("ic_delete", new Callback()
		{
			@Override 
			public void call() 
			{
				// Copy, since removing from the group shrinks its checked list
				final Array<Button> buttons = new Array<Button>(buttonGroup.getAllChecked());
				
				if (buttons.size == 0)
					return;
				
				// Nothing changes until the player confirms; the copy keeps the selection as it
				// was at the click.
				App.confirm(App.getString("FRIEND.CONFIRM_DELETE"), "YES", "NO", new Callback()
				{
					@Override
					public void call() throws Exception
					{
						LinkedList<Long> playerIds = new LinkedList<Long>();
						LinkedList<String> playerNames = new LinkedList<String>();
						
						for(int i= 0; i< buttons.size; i++)
						{
							Button button = buttons.get(i);
							
							playerIds.add((Long)button.getUserObject());
							playerNames.add(button.getName());
							
							buttonGroup.remove(button);
							playerButtons.remove(button);
							button.remove();
						} 
					  
						delFriend(playerIds, playerNames);
					}
				});
			}
		});
		
		// Any number of request cards, none included, may be checked at once; -1 lifts the upper
		// limit.
		buttonGroup.setMinCheckCount(0);
		buttonGroup.setMaxCheckCount(-1);
		
		playerTable.defaults().space(8);
		playerTable.pad(8).top().left();
	
		keywordField.setMessageText(App.getString("ENTER_FULL_NAME"));
		
		tabButtons[TAB_SEARCH] = new VisTextButton(App.getString("ADD_FRIEND"),"btn_tab");
		tabButtons[TAB_FRIEND] = new VisTextButton(App.getString("FRIEND"),"btn_tab");
		tabButtons[TAB_REQUEST] = new VisTextButton(App.getString("FRIEND_REQUEST"),"btn_tab");
	
		tabContainer.grow();
		tabContainer.space(12);
		// Display order is friend, search, request. With the tab group's default minimum of one
		// checked button, the first one added, the friend tab, starts checked and is loaded first.
		int[] tabIndexes = new int[] { 1, 0, 2 };
				
		for(int i: tabIndexes)
		{
			Button button = tabButtons[i];
		
			button.pad(12);
			tabContainer.addActor(button);
			tabGroup.add(button);
			
			App.addClickCallback(button, new Callback()
			{
				@Override 
				public void call() throws Exception
				{
					changeTab();
				}
			});
		}
		
		scrollPane.addListener(new EventListener()
		{
			@Override
			public boolean handle(Event event) 
			{
				// Any event reaching the pane while it sits at the very bottom triggers a load, so
				// the same page can be requested several times; the response handler drops the
				// repeats.
				if (scrollPane.getScrollPercentY() == 1.0f)
				{
					try {
						if (!fullyLoaded)
							loadData(nextIndex);	
					}
					catch(Exception e)
					{ App.handleException(e); }
				}	
				
				return false;
			}
		});
	}

	@Override
	protected void layoutUI(boolean firstLoad) throws Exception
	{
		VisLabel title = new VisLabel(App.getString("FRIEND").toUpperCase(),"window-title");
        title.setAlignment(Align.center);
        root.add(title).width(App.clientWidth).height(88).row();
        
        Separator sep = new Separator();
        sep.getColor().set(1, 1, 1, 0.2f);
        root.add(sep).height(1).growX().row();
        
        VisTable tableAction = new VisTable();
        
        if (App.landscapeMode)
        {
        	root.add(scrollPane).height(App.clientHeight - 177).growX().row();
        	tableAction.add(tabContainer).pad(12).fillY().left();
        	
        	tableAction.add().growX();
        	tableAction.add(keywordField).width(280);
        	tableAction.add(searchButton).width(64).height(64).pad(12, 20, 12, 20);
        	root.add(tableAction).growX().row();
        }
        else
        {
        	VisTable tableSearch = new VisTable();
	        tableSearch.add(keywordField).growX();
	        tableSearch.add(searchButton).width(64).height(64).pad(0, 20, 0, 8);
	        root.add(tableSearch).growX().pad(12).row();
	        
	        root.add(scrollPane).height(App.clientHeight - 265).growX().row();
	        tableAction.add(tabContainer).height(64).pad(12);
	        root.add(tableAction).growX().row();
        }
        
        // Each cell needs at least 188 units. With a client width of 1280, 1272 / 188 gives 6
        // columns, and 1272 / 6 - 8 gives cards 204 wide, leaving room for the table's 8-unit
        // spacing.
        colCount = (App.clientWidth - 8) / 188;
        playerWidth = (App.clientWidth - 8) / colCount - 8;
        
        // Re-adds the existing cards with the new width and column count, since layoutUI can run
        // again after the first load.
        repositionPlayer();
        
     // Button actions
		addActor(delButton);
		// The buttons are placed right to left from the menu button, each vertically centred on
		// its neighbour.
		delButton.setPosition(menuButton.getX() - 16, menuButton.getY() + menuButton.getHeight() / 2, Align.right);
		
		addActor(addButton);
		addButton.setPosition(delButton.getX() - 16, delButton.getY() + delButton.getHeight() / 2, Align.right);

        // Only the first layout picks the tab and loads data; later layouts keep the cards already
        // loaded.
        if (!loaded)
        {
        	changeTab();
        	loaded = true;
        }
	}

	private void repositionPlayer()
	{
		// The list is copied first because it is cleared before the cards are added back one by
		// one.
		LinkedList<Button> existingButtons = new LinkedList<Button>(playerButtons);
		
		playerTable.clearChildren();
		playerButtons.clear();
		buttonGroup.clear();
		
		for(Button button: existingButtons)
			addPlayerButton(button);
	}
	
	private void changeTab() throws Exception
	{
		byte selectedTab = -1;
		
		for(byte i = 0; i< tabButtons.length; i++)
		{
			// selectedTab stays -1 if no tab is checked.
			if (tabGroup.getChecked() == tabButtons[i])
			{
				selectedTab = i;
				break;
			}
		}
		
		// Clicking the tab already shown does nothing, keeping its cards and paging position.
		if (currentTab == selectedTab)
			return;
		
		currentTab = selectedTab;
		
		fullyLoaded = false;
		keyword = keywordField.getText();
		
		playerTable.clearChildren();
		playerButtons.clear();
		buttonGroup.clear();
		
		// The search tab stays empty until the search button is pressed.
		if (currentTab != TAB_SEARCH)
			loadData((short)1);
		
		addButton.setVisible(currentTab == TAB_REQUEST);
		delButton.setVisible(currentTab == TAB_REQUEST);
	}
	
	public void loadData(final short index) throws Exception
	{
		// This is the page size asked of the server; it is also used to recognise a short last
		// page.
		final byte count =  (byte) (App.landscapeMode ? 10 : 12);
		
		OutboundMessage message = new OutboundMessage("FRIEND.LIST");
		// Field order here is the layout the server reads: tab, keyword, start index, page size.
		message.writeByte(currentTab);
		message.writeString(keyword);
		message.writeShort(index);
		message.writeByte(count);
		
		App.send(message, new ResponseProcessor()
		{
			@Override
			public void process(InboundMessage message) throws Exception
			{
				// A later page whose start is no longer the next one was already appended, when
				// an event at the bottom sent its request again.
				if (index > 1 && index != nextIndex)
					return;
				
				// The reads must follow the server's record layout exactly. Each record has id,
				// name, online flag, builtin avatar id, avatar, chip balance, star balance and male flag.
				final byte dataCount = message.readByte();
				boolean full = dataCount < count;
				
				for(byte i= 0; i< dataCount; i++)
				{
					long id = message.readLong();
					String name = message.readString();
					boolean online = message.readByte() == 1;
					short builtinId = message.readShort();
					String avatar = message.readAscii();
					long chipBalance = message.readLong();
					long starBalance = message.readLong();
					boolean male = message.readByte() == 1;
					
					avatar = Player.determineAvatar(avatar, builtinId);
					
					PlayerData data = new PlayerData(id, name, male, avatar, chipBalance, starBalance, false);
					data.setOnline(online);
					// Request cards get the checkbox style so they can be selected; other cards
					// open the player's profile when clicked.
					Button button = App.createPlayerButton(data, currentTab != TAB_REQUEST ? "btn_player" :  "btn_player_checkbox");
					// The add and delete buttons send the id and name stored here.
					button.setUserObject(id);
					button.setName(name);
					addPlayerButton(button);
					
					if (currentTab != TAB_REQUEST)
						App.addClickCallback(button, new ShowProfileCallback(id, null));
				}
				
				// previousIndex must still be read, because nextIndex follows it in the message.
				previousIndex = message.readShort();
				nextIndex = message.readShort();
				
				// Paging ends on a negative or over-50 next index, a step smaller than a page, or
				// a short page. For example, index 1, count 12, 12 records and nextIndex 13 gives
				// 13 - 1 = 12, which is not below 12, so more can load.
				fullyLoaded = ((nextIndex < 0 || nextIndex > 50 || (nextIndex -index) < count)) ? true : full;
			}
		}, true, true);
	}

	public void addPlayerButton(Button button)
	{
		playerButtons.add(button);
		// Every card gets the same width so the grid columns line up.
		playerTable.add(button).width(playerWidth);
		
		if (currentTab == TAB_REQUEST)
			buttonGroup.add(button);
		
		// Breaks the row after every colCount cards, for example after the 6th and 12th with 6
		// columns.
		if (playerButtons.size() % colCount == 0)
			playerTable.row();
	}

	/**
	 * Sends one request per player, sending the next only after the server answers the previous
	 * one. It consumes the heads of both lists, which must stay paired by position.
	 */
	private void addFriend(LinkedList<Long> playerIds, LinkedList<String> playerNames) throws Exception
	{
		if (playerIds.isEmpty())
		{
			// Once all requests are done, the remaining cards are re-added so the removed ones
			// leave no gaps.
			repositionPlayer();
			return;
		}
		
		final long targetId = playerIds.removeFirst();
		final String targetName = playerNames.removeFirst();
		
		OutboundMessage message = new OutboundMessage("FRIEND.CREATE");
		message.writeLong(targetId);
		message.writeString(targetName);
		
		App.send(message, new ResponseProcessor()
		{
			@Override
			public void process(InboundMessage response) throws Exception
			{
				addFriend(playerIds, playerNames);
			}
		}, false, true);
	}

	/**
	 * Works like addFriend, sending one FRIEND.DELETE at a time.
	 */
	private void delFriend(LinkedList<Long> playerIds, LinkedList<String> playerNames) throws Exception 
	{
		if (playerIds.isEmpty())
		{
			repositionPlayer();
			return;
		}
		
		final long targetId = playerIds.removeFirst();
		final String targetName = playerNames.removeFirst();
		
		OutboundMessage message = new OutboundMessage("FRIEND.DELETE");
		message.writeLong(targetId);
		message.writeString(targetName);
		
		App.send(message, new ResponseProcessor()
		{
			@Override
			public void process(InboundMessage response) throws Exception
			{
				delFriend(playerIds, playerNames);
			}
		}, false, true);
	}
}

/*
 * Builds and runs the lobby screen: a top bar with merchant, gift code and currency balance
 * buttons, a row of game category tabs, a scrolling row of game zone buttons, and a footer with
 * account, event, store, fan page and rank buttons. createUI registers each zone into category
 * lists and adds named actors. layoutUI then finds those actors by name, so it must run after
 * createUI. layoutUI also restores the saved category and calls updateGameList, which rebuilds the
 * zone buttons for the checked tab and saves its index. A repeating action calls updatePotData,
 * which asks the server for pot amounts and fills labels inside pot tables that are looked up by
 * name. navigate moves to child places, and close confirms exit before shutting the socket.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ListMerchantCallback;
import com.tellelor.game.callback.MiniPokerCallback;
import com.tellelor.game.callback.OpenUrlCallback;
import com.tellelor.game.callback.ShowAladdinDialogCallback;
import com.tellelor.game.callback.ShowEventNotificationCallback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowTopRichCallback;
import com.tellelor.game.callback.SlotGameSelectionCallback;
import com.tellelor.game.core.Zone;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.network.WebSocketClient;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.TabbedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Lobby extends RemotePlace {
	/**
	 * One zone entry. code names the image button and prefixes its pot table name. When enabled is
	 * false the button is disabled and shows a coming-soon label. containPot adds a pot table, and
	 * callBack runs on click when enabled.
	 */
	static class GameZone {
		public final String code;
		
		public final boolean enabled;
	
		public final boolean containPot;
		
		public final Callback callBack;
		
		public GameZone(String code, boolean enabled, boolean containPot, Callback callBack) {
			this.code = code;
			this.enabled = enabled;
			this.containPot = containPot;
			this.callBack = callBack;
		}
	}
	
	/**
	 * Cleared and refilled by updateGameList for the checked category, and wrapped in a scroll
	 * pane by layoutUI.
	 */
	private HorizontalGroup zoneGroup = new HorizontalGroup().padLeft(20).padRight(20).space(20).center().fill();
	/**
	 * Holds exactly one checked tab at a time (min and max check count are both 1). Each tab's
	 * user object is the zone list it shows.
	 */
	private ButtonGroup<VisTextButton> gameCategoryButtonGroup;
	/**
	 * True while the shown category has no pot zone, so updatePotData skips the server request.
	 * updateGameList recomputes it on each rebuild.
	 */
	private boolean noGameContainsPot = true;
	private VisTable gameCategoryTable;
	
	/**
	 * Every zone is added here as well as to its category list, because addZone appends the same
	 * GameZone object to both.
	 */
	private List<GameZone> allGames;
	private List<GameZone> cardGames;
	private List<GameZone> slotGames;
	
	public Lobby(Place parent) {
		super("Lobby", parent);
	}
	
	public byte getChatChannel() {
		return ChatBox.CHANNEL_WORLD;
	}
	
	/**
	 * A null callback is replaced by one that enters the child place named by code in view mode.
	 * createChildPlace turns that code into a Zone.
	 */
	private void addZone(List<GameZone> categoryList, List<GameZone> allList, String code, boolean enabled, boolean containPot, Callback callback) {
		Callback callback2 = callback == null ? new Callback() {
			@Override
			public void call() throws Exception {
				enterChild(code, "", App.MODE_VIEW, null, false);
			}
		} : callback;
		
		GameZone zone = new GameZone(code, enabled, containPot, callback2);
		
		categoryList.add(zone);
		
		allList.add(zone);
	}
	
	/**
	 * Adds a small text box centred on the button's horizontal middle, 4 px below its bottom edge.
	 * The label is sized to the box and raised 1 px. The button is named by code so layoutUI can
	 * find it.
	 */
	private Button createTaggedImageButton(String code, String labelText, Callback callback) {
		Button button = App.createImageButton(code, callback);
		VisImage textBox = new VisImage("btn_text_box_small");
		textBox.setSize(88, 27);
		textBox.setPosition(button.getWidth() / 2, -4, Align.center);
		
		VisLabel textLabel = new VisLabel(App.getString(labelText), "b-tiny");
		textLabel.setColor(new Color(0xc6c0ddff));
		textLabel.setSize(textBox.getWidth(), textBox.getHeight());
		textLabel.setPosition(textBox.getX(), textBox.getY() + 1);
		textLabel.setAlignment(Align.center);
		
		button.addActor(textBox);
		button.addActor(textLabel);
		button.setName(code);
		return button;
	}
	
	/**
	 * Same idea without the text box: the label spans the button's size and is centred 8 px below
	 * the button's bottom edge.
	 */
	private Button createTaggedImageButtonNoBg(String code, String labelText, Callback callback) {
		Button button = App.createImageButton(code, 0xb8b4d0ff, callback);
		VisLabel textLabel = new VisLabel(App.getString(labelText), "b-tiny");
		textLabel.setColor(new Color(0xc6c0ddff));
		textLabel.setSize(button.getWidth(), button.getHeight());
		textLabel.setPosition(button.getWidth() / 2, -8, Align.center);
		textLabel.setAlignment(Align.center);
		
		button.addActor(textLabel);
		button.setName(code);
		return button;
	}
	
	/**
	 * Unchecked tabs use the purple nine-patch tinted to 35% alpha, and the checked tab uses it
	 * untinted. Clicking calls updateGameList, which reads the zone list back from the checked
	 * tab's user object. The order of calls fixes each tab's index in the group.
	 */
	private void addGameCategory(String categoryName, List<GameZone> zones) {
		VisTextButton.VisTextButtonStyle buttonStyle = new VisTextButton.VisTextButtonStyle();
		NinePatchDrawable buttonSkin = (NinePatchDrawable)App.getDrawable("btn_purple");
		buttonStyle.up = buttonSkin.tint(new Color(1f, 1f, 1f, .35f));
		buttonStyle.checked = buttonSkin;
		buttonStyle.checkedFontColor = new Color(0xd7bb3aff);
		buttonStyle.fontColor = new Color(0xc6c0ddff);
		buttonStyle.font = VisUI.getSkin().getFont("b-tiny");
		VisTextButton button = new VisTextButton(categoryName, buttonStyle);
		gameCategoryTable.add(button).size(134, 48);
		App.addClickCallback(button, new Callback() {
			@Override
			public void call() {
				updateGameList();
			}
		});
		
		button.setUserObject(zones);
		gameCategoryButtonGroup.add(button);
	}
	
	/**
	 * Returns early if the UI is not built, if no shown zone has a pot, or if the UI or any
	 * ancestor up the parent chain is hidden. Otherwise it sends GET_AVAILABLE_POT for the star
	 * currency. The reply is a count of codes, and for each code a count of (int game id, long
	 * pot) pairs.
	 */
	private void updatePotData(boolean animate) {
		if (ui == null)
			return;
		
		if (noGameContainsPot)
			return;
		
		{
			Group w = ui;
			do {
				if (!w.isVisible())
					return;
			} while ((w = w.getParent()) != null);
		}
		
		try {
			OutboundMessage msg = new OutboundMessage("GET_AVAILABLE_POT");
			msg.writeByte((byte) App.CURRENCY_STAR);
			App.send(msg, new ResponseProcessor() {
				@Override
				public void process(InboundMessage msg) throws Exception {
					byte codeCount = msg.readByte();
					
					final String[] sizeStyles = {"b-small", "b-medium", "b-large"};
					
					for (int i = 0; i < codeCount; i++) {
						String code = msg.readAscii();
							
						
						// The upper-cased code plus "PotTable" matches the name given in
						// createGameZoneButton. The result is null when that zone is not in the
						// current category.
						VisTable potTable = ui == null ? null : (VisTable)ui.findActor(code.toUpperCase() + "PotTable");
						Map<Integer, AnimatedNumberLabel> potLabels = null;
							
						if (potTable != null)
							potLabels = (Map<Integer, AnimatedNumberLabel>)potTable.getUserObject();
						
						byte potCount = msg.readByte();
						for (int j = 0; j < potCount; j++) {
							int gameId = msg.readInt();
							long pot = msg.readLong();
							
							// The pairs are still read when there is no table, so the message
							// stays aligned for the next code.
							if (potLabels == null)
								continue;
							
							
							AnimatedNumberLabel potLabel = potLabels.get(gameId);
							if (potLabel == null) {
								// Each new label's style grows with the table's row count. With 0
								// rows it gets b-small, with 1 row b-medium, and from 2 rows on
								// b-large (for example childCount 5 gives index 2).
								int childCount = potTable.getChildren().size;
								int index = childCount >= sizeStyles.length ? sizeStyles.length - 1 : childCount;
								potLabel = new AnimatedNumberLabel(pot, sizeStyles[index]);
								potLabel.setColor(new Color(0xe9cb3cff));
								potLabel.setAlignment(Align.center);
								// Keyed by game id, so later replies update the same label through
								// setValue instead of adding rows.
								potLabels.put(gameId, potLabel);
								
								potTable.add(potLabel).row();
							} else {
								potLabel.setValue(pot);
							}
							
							// updateGameList passes false, so freshly built labels jump straight
							// to their value. The periodic call passes true and animates.
							if (!animate)
								potLabel.finishAnimation();
						}
					}
				}
			}, false, false);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
	
    /**
     * The inherited guide and chat buttons are removed. The zone lists are recreated here, and
     * each later layoutUI reuses them.
     */
    public void createUI() throws Exception {
        super.createUI();
        
        guideButton.remove();
        
        chatButton.remove();
        
        CPlayer player = App.getCPlayer();
        
        allGames = new LinkedList<GameZone>();
        cardGames = new LinkedList<GameZone>();
        slotGames= new LinkedList<GameZone>();
        
        //slot game
        addZone(slotGames, allGames, "mini_poker", true, true, new MiniPokerCallback());
        addZone(slotGames, allGames, "exploring_egypt", true, true, new SlotGameSelectionCallback());
        addZone(slotGames, allGames, "aladdin", true, true, new ShowAladdinDialogCallback());
        
        //card game
        if (!App.instance.hideCardGame) {
	        // A null callback means a click enters a Zone child place with this code, through
	        // addZone.
	        addZone(cardGames, allGames, "1", true, false, null);
	        addZone(cardGames, allGames, "0", true, false, null);
	        addZone(cardGames, allGames, "poker", true, false, null);
	        addZone(cardGames, allGames, "maubinh", true, false, null);
        }
        
        gameCategoryButtonGroup = new ButtonGroup<VisTextButton>();
        gameCategoryButtonGroup.setMinCheckCount(1);
        gameCategoryButtonGroup.setMaxCheckCount(1);
        
        gameCategoryTable = new VisTable();
        gameCategoryTable.defaults().space(4);
        

        // The order of these calls sets the tab indexes stored in preferences. Normally all is 0,
        // card is 1 and slot is 2. With card games hidden, slot is 0.
        if (!App.instance.hideCardGame) {
	        addGameCategory(App.getString("ALL_GAME"), allGames);
	        addGameCategory(App.getString("CARD_GAME"), cardGames);
        }
        addGameCategory(App.getString("SLOT_GAME"), slotGames);
        
        

        
    	ui.addActor(gameCategoryTable);
        
		
		// Receives a nickname chosen from the merchant list and opens the market on TRANSFER_STAR
		// with that nickname as the argument.
		ArgCallback<String> transferCallback = new ArgCallback<String>() {
			@Override
			public void call(String nickname) throws Exception {
				ShowMarketCallback callback = new ShowMarketCallback("TRANSFER_STAR");
				callback.setArgument(nickname);
				callback.call();
			}
		};
		
		
		Button merchantButton = createTaggedImageButton("ic_merchant", "MERCHANT", new ListMerchantCallback(App.getString("TRANSFER"), transferCallback));
		ui.addActor(merchantButton);
		
		// Opens a tabbed dialog whose content cell is 1072x560 and shows the gift code market
		// panel.
		Button giftCodeButton = createTaggedImageButton("ic_gift_code", "GIFT_CODE", new Callback() {

			@Override
			public void call() {
				App.showDialog(new TabbedDialog() {
					@Override
					protected void createUI(Table root) {
						super.createUI(root);
						this.contentCell.size(1072, 560);
						this.showPanel(new MarketTabbedPanel("GIFT_CODE", null));
					}
				});
			}
			
		});
		ui.addActor(giftCodeButton);
		
        // The balances are named so layoutUI can position them by lookup. Clicking opens the
        // market on the buy page for that currency.
        VisTextButton chipBalance = App.createTextButton(StringUtil.formatMoney(player.getChipBalance()), "btn_balance_chip",
        		new ShowMarketCallback("BUY_CHIP"));
        chipBalance.setName("cplayerChipBalance");
        chipBalance.setWidth(240);
        ui.addActor(chipBalance);

        VisTextButton starBalance = App.createTextButton(StringUtil.formatMoney(player.getStarBalance()), "btn_balance_star",
        		new ShowMarketCallback("BUY_STAR"));
        starBalance.setName("cplayerStarBalance");
        starBalance.setWidth(240);
        
        ui.addActor(starBalance);

        ui.addActor(headline);

        VisImage imgPurple = new VisImage("bg_footer");
        imgPurple.setName("bg_footer");
        ui.addActor(imgPurple);
        
        Button eventButton = createTaggedImageButtonNoBg("ic_event", "EVENT", new ShowEventNotificationCallback());
        eventButton.setName("eventButton");
        ui.addActor(eventButton);
        
        Button rankButton = createTaggedImageButtonNoBg("ic_trophy", "RANK", new ShowTopRichCallback());
        rankButton.setName("rankButton");
        ui.addActor(rankButton);
        
        Button fanPageButton = createTaggedImageButtonNoBg("ic_fanpage", "FANPAGE", new OpenUrlCallback(App.instance.fanPageUrl));
        fanPageButton.setName("fanPageButton");
        ui.addActor(fanPageButton);
        
        VisTextButton storeButton = App.createTextButton(App.getString("STORE"), "lobby_store", new ShowMarketCallback(null));
        storeButton.setName("storeButton");
        ui.addActor(storeButton);
        
        // The name box is 72 px wider than the packed label, and the label sits 54 px in from the
        // box's left edge. Both are inserted at index 0, so they draw behind the avatar button's
        // own children.
        VisImage accountNamePurple = new VisImage("btn_text_box_small");
        VisLabel accountNameLabel = new VisLabel(player.getFullName(), "b-medium");
        accountNameLabel.pack();
        accountNameLabel.getColor().set(0xf4d43eff);
        accountNameLabel.setName("cplayerFullName");
        accountNameLabel.setAlignment(Align.center);
        accountNamePurple.setSize(accountNameLabel.getWidth() + 72, 40);
        accountNameLabel.setHeight(accountNamePurple.getHeight());
        accountNamePurple.setPosition(52, 8, Align.bottomLeft);        
        accountNameLabel.setPosition(accountNamePurple.getX() + 54, accountNamePurple.getY() + 1);
        
        Button accountButton = UIHelper.createAvatarButton(player.getId(), player.getAvatar());
        accountButton.setName("cplayerButton");
        accountButton.addActorAt(0, accountNameLabel);
        accountButton.addActorAt(0, accountNamePurple);
        ui.addActor(accountButton);
        
        // Runs forever while the UI acts: refresh pots with animation, then wait 10 seconds before
        // the next refresh.
        ui.addAction(Actions.forever(Actions.sequence(
        		Actions.run(new Runnable() {
					@Override
					public void run() {
						updatePotData(true);
					}
                }),
        		Actions.delay(10))));
    }

	/**
	 * Positions actors found by the names set in createUI. The chip balance's right edge is 16 px
	 * left of centre and the star balance's left edge is 16 px right of it, which leaves a 32 px
	 * gap.
	 */
	@Override
	public void layoutUI(boolean recreated) throws Exception {
		
        ui.findActor("ic_merchant").setPosition(170, App.clientHeight - 46, Align.center);
        ui.findActor("ic_gift_code").setPosition(290, App.clientHeight - 46, Align.center);
        
        ui.findActor("cplayerChipBalance").setPosition(App.clientHW - 16, App.clientHeight - 46, Align.right);
        ui.findActor("cplayerStarBalance").setPosition(App.clientHW + 16, App.clientHeight - 46, Align.left);
        
        gameCategoryTable.setSize(450, 48);
        // The tab table is right-aligned to the screen edge. The headline starts at x 20 on the
        // same row and leaves 470 px for the tabs.
        gameCategoryTable.setPosition(App.clientWidth, App.clientHeight - 132, Align.right);
        
        headline.setSize(App.clientWidth - 470, 34);
        headline.setPosition(20, App.clientHeight - 132, Align.left);
        
        VisImage imgFooter = (VisImage) ui.findActor("bg_footer");
        imgFooter.setPosition(App.clientHW, 0, Align.bottom);
        
        Button storeButton = (Button) ui.findActor("storeButton");
        storeButton.setPosition(App.clientHW, 0, Align.bottom);
        // Spacing is one sixth of the footer width not covered by the store button. For example, a
        // 1280 px footer with a 200 px store button gives 180 px. The fan page button is placed
        // that far right of the store minus 32 px, and the rank button follows it.
        float spacing = (imgFooter.getWidth() - storeButton.getWidth()) / 6;
        
        ui.findActor("cplayerButton").setPosition(App.clientHW - 536, 8, Align.bottom);
        ui.findActor("eventButton").setPosition(storeButton.getX() - 75, 25, Align.bottomRight);
        Button fanPageButton = (Button) ui.findActor("fanPageButton");
       
        fanPageButton.setPosition(App.clientHW + storeButton.getWidth() / 2f + spacing - 32, 25, Align.bottomLeft);
        
        ui.findActor("rankButton").setPosition(fanPageButton.getX() + fanPageButton.getWidth() / 2f + spacing, 25, Align.bottomLeft);
        
        //set zone group to scroll pane
        ScrollPane scrollPane = new ScrollPane(zoneGroup);
        // The zone row scrolls inside a full-width pane, padded 56 px from the top of the root
        // table.
        root.add(scrollPane).width(App.clientWidth).padTop(56);
        
        //show jar and mini game containers
        FloatAccordion.show(RewardJarContainer.class);
        FloatAccordion.show(MiniGameContainer.class);
        
        Preferences prefs = Gdx.app.getPreferences("lobby");
        
        // Restores the last saved tab. With card games hidden, index 0 is forced because only the
        // slot tab exists.
        int categoryIndex = App.instance.hideCardGame ? 0 : prefs.getInteger("categoryIndex", 0);
        gameCategoryButtonGroup.getButtons().get(categoryIndex).setChecked(true);
		updateGameList();
    }
	
	
	/**
	 * Rebuilds the zone buttons for the checked tab, recomputes the pot flag, saves the tab index,
	 * then refreshes pots without animation.
	 */
	private void updateGameList() {
		VisTextButton checkedButton = gameCategoryButtonGroup.getChecked();
		
		zoneGroup.clearChildren();
		noGameContainsPot = true;
		
		VerticalGroup verticalGroup = null;
		for (GameZone gameZone : ((List<GameZone>)checkedButton.getUserObject())) {
			if (gameZone.containPot)
				noGameContainsPot = false;
			
			Button zoneButton = createGameZoneButton(gameZone);
			
			// small buttons are stacked two per column
			if (zoneButton.getHeight() < 240) {
				if (verticalGroup == null) {
					verticalGroup = new VerticalGroup().space(26).padTop(3);
					zoneGroup.addActor(verticalGroup);
					verticalGroup.addActor(zoneButton);
				} else {
					verticalGroup.addActor(zoneButton);
					verticalGroup = null;
				}
			} else {
				zoneGroup.addActor(zoneButton);
				verticalGroup = null;
			}
		}
		
		// Saved under the "lobby" preferences and read back in layoutUI to restore the tab.
		Preferences prefs = Gdx.app.getPreferences("lobby");
		prefs.putInteger("categoryIndex", gameCategoryButtonGroup.getCheckedIndex());
		prefs.flush();
		
		updatePotData(false);
	}
	
	/**
	 * A disabled zone gets a null click callback, is set disabled and gets a coming-soon label
	 * centred on it.
	 */
	private Button createGameZoneButton(GameZone zone) {
		String btnName = zone.code;
        boolean isEnabled = zone.enabled;
        VisImageButton button = App.createImageButton(btnName, isEnabled ? zone.callBack : null);
        
        if (zone.containPot) {
	        VisTable potTable = new VisTable();
	        potTable.defaults().space(6);
	        // The name is what updatePotData looks up. The empty map is filled there with one
	        // label per game id. The table is centred 80 px above the button's bottom.
	        potTable.setName(btnName.toUpperCase() + "PotTable");
	        potTable.setUserObject(new LinkedHashMap<Integer, AnimatedNumberLabel>());
	        potTable.setPosition(button.getWidth() / 2, 80, Align.center);
	        button.addActor(potTable);
        }
	        
        if (!isEnabled) {
        	button.setDisabled(true);
        	VisLabel comingSoonLabel = new VisLabel(App.getString("COMING_SOON"), "b-x-large", new Color(0x08330cff));
        	comingSoonLabel.setPosition(button.getWidth() / 2, button.getHeight() / 2, Align.center);
        	button.addActor(comingSoonLabel);
        }
        
        return button;
	}
	
	/**
	 * Every child code becomes a Zone with this lobby as parent.
	 */
	public Place createChildPlace(String code) {
		return new Zone(code, this);
	}
	
	/**
	 * Asks for confirmation first. Confirm pauses and closes the websocket if one exists, then
	 * closes the place with the given callback. Cancel has no callback.
	 */
	public void close(final Callback callback, final boolean silent) {
		App.showDialog(new AppDialog(App.getString("EXIT_HEADER"), true) {
			protected void createUI(Table root) {
				root.add(new VisLabel(App.getString("EXIT_CONFIRMATION")));
				
				this.addButton("CONFIRM", 1, new Callback() {
					@Override
					public void call() throws Exception {
						WebSocketClient ws = App.instance.ws;
						if (ws != null) {
							ws.pause();
							ws.close();
						}
						place_close(callback, silent);
					}
				});
				
				this.addButton("CANCEL", 0, null);
			}
		});
    }
    
    /**
     * Does nothing if either code is null or empty. For "table", the room path is resolved through
     * the server before moving. Any other game code goes straight to the place named by code, with
     * an empty password.
     */
    public void navigate(String gameCode, String code, String password, byte mode) throws Exception {
    	if (gameCode == null || gameCode.isEmpty() || code == null || code.isEmpty())
    		return;
    	
    	if (gameCode.equals("table")) {
    		OutboundMessage msg = new OutboundMessage("GET_TABLE_DATA");
        	// The server expects a "Lobby."-prefixed path. For example "A.B" is sent as
        	// "Lobby.A.B", while "Lobby.A.B" is sent unchanged.
        	msg.writeAscii(!code.startsWith("Lobby.") ? "Lobby." + code : code);
        	final String path = code;
        	
    		App.send(msg, new ResponseProcessor() {
				@Override
				public void process(InboundMessage msg) throws Exception {
					// table id
					msg.readLong();
			        // Each player entry is read field by field and discarded so the reader reaches
			        // the table attributes that follow.
			        int cplayerCount = msg.readByte();
			        for (int i = 0; i < cplayerCount; i++) {
			        	msg.readLong();
			        	msg.readString();
			        	msg.readAscii();
			        	msg.readShort();
			        	msg.readLong();
			        	msg.readLong();
			        	msg.readLong();
			        	msg.readByte();
			        }
			        
			        Map<String, String> tableAttrs = new LinkedHashMap<String, String>();
			        int tableAttrCount = msg.readByte();
			        for (int i = 0; i < tableAttrCount; i++)
			        	tableAttrs.put(msg.readAscii(), msg.readString());
			        
			        byte tableType = msg.readByte();
			        byte tableBetAmtId = msg.readByte();
			        
			        // The table attributes, type and bet amount id are stored on the current
			        // player before moving into the room.
			        App.getCPlayer().setTableAttrs(tableAttrs);
			        App.getCPlayer().setTableType(tableType);
			        App.getCPlayer().setTableBetAmtId(tableBetAmtId);
					
			        String roomPath = path;
			        // Strips the "Lobby." prefix so gotoPlace gets a path relative to the lobby.
			        // For example "Lobby.A.B" becomes "A.B".
			        if (roomPath.indexOf("Lobby.") == 0) {
			        	roomPath = roomPath.substring("Lobby.".length());
			        }
			        
			        // The lobby is looked up from the current place rather than taken from this
			        // object. If none is found, nothing happens.
			        Lobby lobby = App.getPlace().findPlace(Lobby.class);
			        if (lobby != null)
			        	lobby.gotoPlace(roomPath, password, mode, null);
				}
			}, true, true);
    		
    		return;
    	}
    	
    	// Same prefix stripping as in the table case, done before the direct move.
    	if (code.indexOf("Lobby.") == 0) {
    		code = code.substring("Lobby.".length());
    	}
    
    	Lobby lobby = App.getPlace().findPlace(Lobby.class);
        if (lobby != null)
        	lobby.gotoPlace(code, "", mode, null);
    }
    
	/**
	 * The headline reads the channels listed in this comma-separated string.
	 */
	public String getHeadLineChannel() {
    	return "*,Lobby";
    }
}

/*
 * Abstract scene2d group for one slot game screen: init() builds the bet controls, reels and the
 * balance, pot and win displays from factory methods that subclasses supply, and stores the bet
 * amount, currency and quick-spin choices in Preferences named by getCode(). Bet lines, payouts
 * and promotions sit in static maps keyed by game code, so retrieveConfig and retrievePromotion
 * must have filled them before init() builds the line buttons and picks the current promotion. A
 * spin sets the spinning flag, deducts the bet locally and sends a SPIN message. Its response
 * schedules the result display and starts the reels. When the reels stop, the machine's
 * spinningChanged waits spinExtraDuration, clears spinning and calls autoSpin, which starts
 * another spin while the auto-spin box is checked.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowSelectBetLineCallback;
import com.tellelor.game.core.DigitalCountdown;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberButton;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextButton.VisTextButtonStyle;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class SlotPanel extends Group {
	//key: gameCode
	private static final Map<String, Map<Byte, BetLine>> betLineDataByGameCode = new HashMap<String, Map<Byte, BetLine>>();
	//key: gameCode
	private static final Map<String, List<Payout>> payoutsByGameCode = new HashMap<String, List<Payout>>();
	//key: gameCode
	private static final Map<String, List<Promotion>> promotionsByGameCode = new HashMap<String, List<Promotion>>();
	
	//declarations
	public ChatBox chatBox;
	public Label totalBetLabel;
	public Drawable[] symbols;
	
	public VisImage bg;
	public Texture bgTexture;
	
	public Button autoSpinCheckBox;
	public Button spinButton;
	
	public Button quickSpinCheckBox;
	
	public Button[] betLineButtons;
	public VisTextButton selectBetLineButton;
	
	public Button currencyCheckBox;
	
	public Button[] betAmountButtons;
	public ButtonGroup<Button> betAmountButtonGroup;
	
	public SlotMachine slotMachine;
	public Promotion currentPromotion;
	public Group promotionContainer;
	
	public AnimatedNumberLabel winAmountLabel;
	public AnimatedNumberLabel potAmountLabel;
	public AnimatedNumberButton availableBalanceButton;
	
	
	//status
	public float spinExtraDuration;
	/**
	 * Set in spin() before the request goes out, and cleared either on a non-network response or
	 * spinExtraDuration after the reels stop; together with slotMachine.isSpinning() it keeps
	 * spins from overlapping.
	 */
	public boolean spinning = false;
	
	/**
	 * Time of the last pot request, or of the last pot value taken from a spin; the 5 s poll in
	 * init() and the spin result handler both compare against it.
	 */
	private long lastRetrievePotAmountTime;
	/**
	 * Hover preview only: presentBetLine and removeBetLine keep at most one here, while drawers
	 * made by animateWinLine are not tracked and remove themselves.
	 */
	private BetLineDrawer betLineDrawer;
	/**
	 * Shared by the spin button and autoSpin, so manual and automatic spins run the same spin()
	 * checks.
	 */
	private Callback spinCallback = new Callback() { @Override
	public void call() throws Exception {
		spin();
	}};
	
	/**
	 * Order matters here: the bet amount buttons must be checked before updateSelectedBetLineCount
	 * and retrievePotAmount read betAmountButtonGroup.getChecked(), symbols must exist before
	 * createSlotMachine uses them, and currencyCheckBox must exist before currencyChanged reads
	 * it.
	 */
	public void init() {
		Preferences preferences = getPreferences();
		int betAmount = preferences.getInteger("betAmount", 100);
		int currency = preferences.getInteger("currency", App.CURRENCY_CHIP);
		boolean quickSpin = preferences.getBoolean("quickSpin", false);
		
		createBg();
		availableBalanceButton = createAvailableBalanceButton();
		App.addClickCallback(availableBalanceButton, new Callback() { @Override
		public void call() throws Exception {
			new ShowMarketCallback("BUY_" + (currencyCheckBox.isChecked() ? "STAR" : "CHIP")).call();
		}});
		
		potAmountLabel = createPotAmountLabel();
		totalBetLabel = createTotalBetLabel();
		winAmountLabel = createWinAmountLabel();
		
		betAmountButtons = createBetAmountButtons();
		betAmountButtonGroup = new ButtonGroup<Button>();
		for (Button button : betAmountButtons) {
			betAmountButtonGroup.add(button);
			// The user object is the Integer set by createBetAmountButton, so a stored 1000 checks
			// the "1K" button.
			if (betAmount == (Integer) button.getUserObject()) button.setChecked(true);
		}
		
		betLineButtons = createBetLineButtons();
		
		selectBetLineButton = (VisTextButton) createSelectBetLineButton();
		App.addClickCallback(selectBetLineButton, new Callback() { @Override
		public void call() throws Exception {
			new ShowSelectBetLineCallback(SlotPanel.this).call();
		}});
		
		spinButton = createSpinButton();
		App.addClickCallback(spinButton, spinCallback);
		
		autoSpinCheckBox = createAutoSpinCheckBox();
		App.addClickCallback(autoSpinCheckBox, new Callback() { @Override
		public void call() throws Exception {
			autoSpin();
			updateButtonsState();
		}});
		
		quickSpinCheckBox = createQuickSpinCheckBox();
		quickSpinCheckBox.setChecked(quickSpin);
		App.addClickCallback(quickSpinCheckBox, new Callback() { @Override
		public void call() {
			Preferences preferences = getPreferences();
			preferences.putBoolean("quickSpin", quickSpinCheckBox.isChecked());
			preferences.flush();
		}});
		
		currencyCheckBox = createCurrencyCheckBox();
		currencyCheckBox.setChecked(currency == App.CURRENCY_STAR);
		App.addClickCallback(currencyCheckBox, new Callback() { @Override
		public void call() {
			currencyChanged(false);
			Preferences preferences = getPreferences();
			preferences.putInteger("currency", currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP);
			preferences.flush();
			
			retrievePotAmount(true);
		}});
		
		// Builds the reel symbol drawables from the shared atlas by game code; createSlotMachine
		// on the next line passes this array to the machine.
		symbols = new SlotSprite(App.getAtlas(), getCode(), 1.0f, 1.0f, 1.0f, getNumOfSprite()).getDrawables();
		slotMachine = createSlotMachine();
		
		// Children are added in draw order with bg at index 0; showBetLine inserts line drawers at
		// index 1 so they draw over the background but under everything else. The reels get no
		// touch input.
		addToRoot(bg, true);
		addToRoot(availableBalanceButton, true);
		addToRoot(potAmountLabel, true);
		addToRoot(totalBetLabel, true);
		addToRoot(winAmountLabel, true);
		addToRoot(slotMachine, false);
		addToRoot(autoSpinCheckBox, true);
		addToRoot(quickSpinCheckBox, true);
		addToRoot(currencyCheckBox, true);
		addToRoot(spinButton, true);
		addToRoot(selectBetLineButton, true);
		for (Button button : betAmountButtons) addToRoot(button, true);
		for (Button button : betLineButtons) addToRoot(button, true);
		
		addFunctionalButtons();
		
		// Reads the promotions cached by retrievePromotion for this game code.
		currentPromotion = getCurrentPromotion();
		
		currencyChanged(false);
		updateSelectedBetLineCount();
		
		retrievePotAmount(false);
		
		// Polls the pot every 5 s, but skips a tick when a pot request was sent within the last
		// 5000 ms, or when this panel or any ancestor is hidden (the loop walks parents up to the
		// root).
		addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() { @Override
		public void run() {
			if ((System.currentTimeMillis() - lastRetrievePotAmountTime) < 5000) return;
			
			Group root = SlotPanel.this;
			while (root != null) {
				if (!root.isVisible()) return;
				root = root.getParent();
			}
			
			retrievePotAmount(true);
		}}), Actions.delay(5.0f))));
	}
	
	/**
	 * While auto-spin is checked, bet amounts, bet lines, the line selector, spin and currency are
	 * locked, so the bet cannot change mid-run; the auto-spin and quick-spin boxes stay usable so
	 * the run can be stopped.
	 */
	public void updateButtonsState() {
		for (Button button : betAmountButtons) setButtonEnabled(button, !autoSpinCheckBox.isChecked());
		for (Button button : betLineButtons) setButtonEnabled(button, !autoSpinCheckBox.isChecked());
		setButtonEnabled(selectBetLineButton, !autoSpinCheckBox.isChecked());
		setButtonEnabled(spinButton, !autoSpinCheckBox.isChecked());
		setButtonEnabled(currencyCheckBox, !autoSpinCheckBox.isChecked());
	}
	
	/**
	 * Both flags are set so the button neither receives touches nor draws in its disabled style
	 * when off.
	 */
	public void setButtonEnabled(Button button, boolean enabled) {
		button.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
		button.setDisabled(!enabled);
	}
	
	public void addToRoot(Actor actor, boolean touchable) {
		addActor(actor);
		if (!touchable) actor.setTouchable(Touchable.disabled);
	}
	
	/**
	 * The anonymous subclass hooks the moment the reels stop: after spinExtraDuration, which the
	 * last spin response set, it clears the panel's spinning flag and lets autoSpin chain the next
	 * spin.
	 */
	public SlotMachine createSlotMachine() {
		return new SlotMachine(symbols, getReelCount(), 1.0f, getLineCount(), getMachineHSpace(), getMachineVSpace()) {
			@Override
			protected void spinningChanged() {
				super.spinningChanged();
				
				if (!isSpinning()) {
					App.schedule(new Callback() { @Override
					public void call() throws Exception {
						spinning = false;
						autoSpin();
					}}, spinExtraDuration);
				}
			}
		};
	} 
	
	public void createBg() {
		bgTexture = App.loadInternalTexture("bg_" + getCode() + "." + getBgExtension());
		bg = new VisImage(bgTexture);
	}
	
	/**
	 * Also closes any open chat box, as its last step.
	 */
	public void destroyBg() {
		bgTexture.dispose();
		bgTexture = null;
		
		removeChatBox();
	}
	
	/**
	 * One button per value of getBetAmountValues, in the same order, all sharing one style.
	 */
	public Button[] createBetAmountButtons() {
		int[] amountValues = getBetAmountValues();
		Button[] buttons = new Button[amountValues.length];
		VisTextButtonStyle style = createBetAmountButtonStyle();
		int count = 0;
		for (int amount : amountValues) {
			buttons[count++] = createBetAmountButton(style, amount);
		}
		return buttons;
	}

	/**
	 * A click re-fetches the pot for the new amount without animation, recomputes the total bet,
	 * and stores the amount for the next init().
	 */
	public VisTextButton createBetAmountButton(final VisTextButtonStyle style, final int amount) {
		final VisTextButton button = new VisTextButton(getBetAmountTitle(amount), style);
		App.addClickCallback(button, new Callback() { @Override
		public void call() {
			retrievePotAmount(false);
			updateSelectedBetLineCount();
			
			Preferences preferences = getPreferences();
			preferences.putInteger("betAmount", amount);
			preferences.flush();
		}});
		button.setUserObject(amount);
		return button;
	}

	/**
	 * Button order follows the map's iteration order; retrieveConfig stores a LinkedHashMap, so
	 * this is the server's order, which in turn decides the left and right placement in
	 * updateLineButtonPosition.
	 */
	public Button[] createBetLineButtons() {
		final Button[] buttons = new Button[getBetLineById().size()];
		VisTextButtonStyle style = createBetLineButtonStyle();
		int count = 0;
		for (Map.Entry<Byte, BetLine> entry : getBetLineById().entrySet()) {
			buttons[count++] = createBetLineButton(entry.getValue(), style);
		}
		return buttons;
	}

	public Button createBetLineButton(final BetLine betLine, final VisTextButtonStyle style) {
		final VisTextButton button = new VisTextButton(String.valueOf(betLine.id), style);
		button.setUserObject(betLine);
		// Hovering previews the line; leaving removes it unless the pointer moved into one of the
		// button's own children. Releasing shows the line again, saves it through saveState and
		// refreshes the line count and total bet.
		button.addListener(new ClickListener() {
			@Override
			public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
				BetLine line = (BetLine) button.getUserObject();
				presentBetLine(line.id);
			}
			@Override
			public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
				if (toActor == null || !toActor.isDescendantOf(button)) removeBetLine();
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int mouseButton) {
				BetLine line = (BetLine) button.getUserObject();
				presentBetLine(line.id);
				line.saveState(SlotPanel.this);
				
				updateSelectedBetLineCount();
				super.touchUp(event, x, y, pointer, mouseButton);
			}
		});
		// Links the line to its button, then lets loadState restore what saveState stored.
		betLine.button = button;
		betLine.loadState(this);
		return button;
	}

	public AnimatedNumberButton createAvailableBalanceButton() {
		return new AnimatedNumberButton(0L, createAvailableBalanceButtonStyle());
	}
	
	public AnimatedNumberLabel createPotAmountLabel() {
		return new AnimatedNumberLabel(0L, createPotAmountLabelStyle());
	}
	
	public Label createTotalBetLabel() {
		return new Label("", createTotalBetLabelStyle());
	}
	
	public AnimatedNumberLabel createWinAmountLabel() {
		return new AnimatedNumberLabel(0L, createWinAmountLabelStyle());
	}
	
	public int[] getBetAmountValues() {
		return new int[] {100, 1000, 10000};
	}
	
	/**
	 * Integer division, so 100 gives "100", 1000 gives "1K", 10000 gives "10K", and a value such
	 * as 1500 would also show "1K".
	 */
	public String getBetAmountTitle(int amount) {
		return amount < 1000 ? String.valueOf(amount) : String.valueOf(amount / 1000) + "K";
	}
	
	/**
	 * Line button positions are derived from slotMachine's size and position, so the machine must
	 * already be laid out when this runs.
	 */
	public void layoutUI() throws Exception {
		bg.setPosition(0, 0, Align.center);
		
		//promotions
		presentCurrentPromotion();
		
		updateLineButtonPosition();
	}
	
	public VisImageButton addFunctionalButton(String name, Callback callback) {
		VisImageButton button = App.createImageButton(name, getFunctionalButtonFgColor(), getFunctionalButtonBg(), callback);
		button.setSize(64.0f, 64.0f);
		button.setName("function_" + name);
		addToRoot(button, true);
		return button;
	}
	
	/**
	 * Buttons alternate left and right of the reels, each pair sharing one row, and rows step down
	 * from top to bottom. With 10 lines, numRow = ceil(5) - 1 = 4, so y starts at h/2 + pad and
	 * drops by (h + 2·pad)/4 after each right-hand button, ending at -(h/2 + pad). With one or two
	 * lines, numRow is 0, so the buttons sit at the centre height plus getLineButtonDeltaY().
	 */
	public void updateLineButtonPosition() {
		int numRow = (int) Math.ceil((getBetLineById().size() / 2.0f)) - 1;
		int pad = getLineButtonVPad();
		
		int hPad = getLineButtonHPad();
		int x = (int) (slotMachine.getWidth() / 2.0f + hPad);
		int y = (numRow > 0 ? (int) (slotMachine.getHeight() / 2.0f + pad) : 0) + getLineButtonDeltaY();
		
		float deltaY = numRow > 0 ? (slotMachine.getHeight() + pad * 2) / numRow : 0;
		
		Vector2 center = new Vector2(slotMachine.getWidth() / 2, slotMachine.getHeight() / 2);
		// Converts the machine's centre into this panel's coordinates, the space in which the
		// buttons are placed.
		center = slotMachine.localToParentCoordinates(center);
		
		int count = 0;
		for (Button button : betLineButtons) {
			BetLine betLine = (BetLine) button.getUserObject();
			
			boolean leftHand = count % 2 == 0;
			int offsetX = leftHand ? -x : x;
			// Stores the button's position as the line's anchor; the flag records whether it is on
			// the left side, and showBetLine uses that to put the anchor at the start or the end
			// of the polyline.
			betLine.setupInitPos(center.x + offsetX, center.y + y, offsetX < 0);
			button.setPosition(center.x + offsetX, center.y + y, Align.center);
			
			y -= leftHand ? 0 : deltaY;
			count++;
		}
	}
	
	public abstract void addFunctionalButtons();
	public abstract VisTextButtonStyle createAvailableBalanceButtonStyle();
	public abstract Window.WindowStyle createSelectBetLineDialogStyle();
	public abstract BetLineButton createBetLineDialogButton(BetLine betLine);
	public abstract VisTextButton createBetLineDialogSelectButton(String text);
	public abstract Label.LabelStyle createTotalBetLabelStyle();
	public abstract Button createCurrencyCheckBox();
	public abstract Button createSelectBetLineButton();
	public abstract int getLineButtonVPad();
	public abstract int getLineButtonHPad();
	public abstract int getReelCount();
	public abstract int getLineCount();
	public abstract float getMachineHSpace();
	public abstract float getMachineVSpace();
	public abstract int getNumOfSprite();
	public abstract VisTextButtonStyle createBetAmountButtonStyle();
	public abstract VisTextButtonStyle createBetLineButtonStyle();
	public abstract Label.LabelStyle createPotAmountLabelStyle();
	public abstract Label.LabelStyle createWinAmountLabelStyle();
	public abstract int getFunctionalButtonFgColor();
	public abstract String getFunctionalButtonBg();
	public abstract Button createSpinButton();
	public abstract Button createAutoSpinCheckBox();
	public abstract Button createQuickSpinCheckBox();
	public abstract void animateNormalWin(long winAmount);
	public abstract void animateBigWin(long winAmount);
	public abstract void animateBreakJar(long jarAmount);
	
	public abstract String getCode();
	
	public String getBgExtension() {
		return "png";
	}
	
	public Preferences getPreferences() {
		return Gdx.app.getPreferences(getCode());
	}
	
	public int getLineButtonDeltaY() {
		return 0;
	}
	
	/**
	 * Returns the first promotion, in list order, that is not expired, and caches each computed
	 * state in lastState along the way; returns null when all of them are expired.
	 */
	public Promotion getCurrentPromotion() {
		long time = System.currentTimeMillis();
		for (Promotion promotion : getPromotions()) {
			promotion.lastState = promotion.computeState(time);
			if (promotion.lastState != Promotion.STATE_EXPIRED) {
				return promotion;
			}
		}
		return null;
	}
	
	public void addStartTimePromotion() {
		// Shown for a promotion that has not started: its start time and date, both in a dark red.
		VisLabel hour = new VisLabel(StringUtil.format(currentPromotion.startTime, "HH:mm"), "b-tiny");
		hour.setName("promotion_hour");
		hour.setColor(new Color(0x770000FF));
		promotionContainer.addActor(hour);
		
		VisLabel day = new VisLabel(StringUtil.format(currentPromotion.startTime, "dd/MM/yyyy"), "b-tiny");
		day.setName("promotion_day");
		day.setColor(new Color(0x770000FF));
		promotionContainer.addActor(day);
	}
	
	public VisLabel addPromotionRateLabel() {
		VisLabel rate = new VisLabel("X" + currentPromotion.rate, "font-promotion");
		rate.setName("promotion_rate");
		promotionContainer.addActor(rate);
		return rate;
	}
	
	/**
	 * The time is the remaining milliseconds; the countdown shows hours as well.
	 */
	public void addPromotionCountDown(long time, VisLabel rate) {
		DigitalCountdown countdown = new DigitalCountdown(time, null, rate);
		countdown.setShowHour(true); 
		countdown.setName("promotion_countdown");
		promotionContainer.addActor(countdown);
	}
	
	/**
	 * Rebuilds the promotion display from scratch each time. A coming promotion shows its start
	 * time; an active one shows a countdown to localEndTime, and its rate label flashes between
	 * red and white every 0.25 s. With no current promotion the old display is only removed.
	 */
	public void presentCurrentPromotion() {
		if (promotionContainer != null) {
			promotionContainer.remove();
			promotionContainer = null;
		}
		
		if (currentPromotion == null) {
			return;
		}
		
		promotionContainer = new Group();
		addToRoot(promotionContainer, false);
		
		VisLabel rate = addPromotionRateLabel();
		if (currentPromotion.lastState == Promotion.STATE_COMMING) {
			addStartTimePromotion();
		} else {
			VisLabel label = new VisLabel("", "b-small");
			label.setAlignment(Align.center);
			label.setColor(new Color(0x770000FF));
			
			long time = currentPromotion.localEndTime - System.currentTimeMillis();
			addPromotionCountDown(time, label);
			
			rate.addAction(Actions.forever(Actions.sequence(Actions.color(new Color(1.0f, 0.0f, 0.0f, 1.0f)), Actions.delay(0.25f), Actions.color(new Color(1.0f, 1.0f, 1.0f, 1.0f)), Actions.delay(0.25f))));
		}
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
		if (currentPromotion != null) {
			long time = System.currentTimeMillis();
			int state = currentPromotion.computeState(time);
			if (state == Promotion.STATE_EXPIRED) {
				currentPromotion = getCurrentPromotion();
				presentCurrentPromotion();
			} else if (state != currentPromotion.lastState) {
				currentPromotion.lastState = state;
				presentCurrentPromotion();
			}
		}
	}
	
	/**
	 * Total bet is the checked amount times the number of selected lines; for example, 1000 on 5
	 * lines shows 5000, formatted as money.
	 */
	public void updateSelectedBetLineCount() {
		int count = getSelectedBetLines().size();
		int amount = (Integer) betAmountButtonGroup.getChecked().getUserObject();
		
		selectBetLineButton.setText(String.valueOf(count));
		totalBetLabel.setText(StringUtil.formatMoney(amount * count));
	}
	
	/**
	 * Removes the previous preview first, so only one shows at a time; an unknown id leaves
	 * nothing drawn.
	 */
	private void presentBetLine(byte betLineId) {
		removeBetLine();
		
		BetLine betLine = getBetLineById().get(betLineId);
		if (betLine == null) return;
		
		betLineDrawer = showBetLine(betLine);
	}
	
	/**
	 * Builds the polyline as x,y pairs: one anchor pair plus one pair per reel, for instance 8
	 * floats for three reels. Each reel point sits at the reel's left x, and its y is centerY
	 * minus lineIds[i] row spacings, where centerY is the machine's y plus half of its height plus
	 * (lineCount - 1) spacings. The anchor goes first or last, as initPosFirst says, and the
	 * colour comes from the skin entry "line" + id.
	 */
	public BetLineDrawer showBetLine(BetLine betLine) {
		float[] points = new float[2 + 2 * betLine.lineIds.length];
		int k = 0;
		
		if (betLine.initPosFirst) {
			points[k++] = betLine.initPosX;
			points[k++] = betLine.initPosY;
		}
		
		float height = (slotMachine.getHeight() + (getLineCount() - 1) * getMachineVSpace()) / 2.0f;
		float centerY = slotMachine.getY() + height;
		
		for (int i = 0; i < betLine.lineIds.length; i++) {
			points[k++] = slotMachine.getReels()[i].getX() + slotMachine.getX();
			points[k++] = centerY - (betLine.lineIds[i] * getMachineVSpace());
		}
		
		if (!betLine.initPosFirst) {
			points[k++] = betLine.initPosX;
			points[k++] = betLine.initPosY;
		}
		
		BetLineDrawer lineDrawer = new BetLineDrawer(points);
		lineDrawer.setTouchable(Touchable.disabled);
		lineDrawer.setColor(VisUI.getSkin().getColor("line" + betLine.id));
		addActorAt(1, lineDrawer);
		
		return lineDrawer;
	}
	
	private void removeBetLine() {
		if (betLineDrawer != null) {
			betLineDrawer.remove();
			betLineDrawer = null;
		}
	}
	
	/**
	 * Does nothing while a spin is pending or the reels are turning; otherwise it spins only if
	 * auto-spin is checked.
	 */
	public void autoSpin() throws Exception {
		if (spinning || slotMachine.isSpinning()) return;
		
		if (autoSpinCheckBox.isChecked()) spinCallback.call();
	}
	
	/**
	 * Checks come in this order: no selected lines, then not enough balance of the chosen
	 * currency, which also turns auto-spin off so the chain stops, then a spin already in
	 * progress.
	 */
	public void spin() throws Exception {
		List<BetLine> betLines = getSelectedBetLines();
		if (betLines.isEmpty()) {
			displayMessage(App.getString("SLOT.BET_LINE_EMPTY"));
			return;
		}
		
		byte[] betLineIds = new byte[betLines.size()];
		int count = 0;
		for (BetLine line : betLines) {
			betLineIds[count++] = line.id;
		}
		
		CPlayer player = App.getCPlayer();
		int amount = (Integer) betAmountButtonGroup.getChecked().getUserObject();
		boolean star = currencyCheckBox.isChecked();
		long balance = star ? player.getStarAvailableBalance() : player.getChipAvailableBalance();
		// Computed in int and then widened; 20 lines at 10000 gives 200000.
		long totalBet = betLineIds.length * amount;
		
		if (balance < totalBet)	{
			displayMessage(StringUtil.replaceAll(App.getString("SLOT.BALANCE_NOT_ENOUGH"), "$currency$", App.getString(star ? "STAR" : "CHIP")));
			autoSpinCheckBox.setChecked(false);
			
			updateButtonsState();
			return;
		}
		
		if (spinning || slotMachine.isSpinning()) {
			displayMessage(App.getString("SLOT.IS_SPINNING"), 1.0f);
			return;
		}
		
		spinning = true;
		App.playSound(getSoundSpinning());
		
		// The bet is deducted locally before the server answers.
		if (star) {
			player.setStarBalance(player.getStarBalance() - totalBet);
		} else {
			player.setChipBalance(player.getChipBalance() - totalBet);
		}
		
		// Request layout: currency byte, bet amount int, a byte 1, then the selected line ids as
		// raw bytes.
		OutboundMessage message = new OutboundMessage(getUpperCaseCode() + ".SPIN");
		message.writeByte((byte) (star ? App.CURRENCY_STAR : App.CURRENCY_CHIP));
		message.writeInt(amount);
		message.writeByte((byte) 1);
		message.write(betLineIds);
		App.send(message, new ResponseHandler() { @Override
		public boolean handle(InboundMessage response, boolean network) throws Exception {
			// A response that did not come from the network only clears the flag and returns
			// false; the reels are not started.
			if (!network) {
				spinning = false;
				return false;
			}
			
			// Fields are read in the server's order: symbols, an int that is skipped, win, pot,
			// the jar flag, a count of line payouts as id and int/100 pairs (an int of 250 gives
			// 2.5), then the big-win flag.
			final byte[] symbols = response.readBytes();
			response.readInt();
			final long winAmount = response.readLong();
			final long potAmount = response.readLong();
			final boolean brokeJar = response.readByte() == 1;
			
			final Map<Byte, Float> payoutByLineId = new LinkedHashMap<Byte, Float>();
			int numLine = response.readByte();
			for (int i = 0; i < numLine; i++) {
				byte lineId = response.readByte();
				float value = response.readInt() / 100.0f;
				payoutByLineId.put(lineId, value);
			}
			
			final boolean bigWin = response.readByte() == 1;
			
			spinExtraDuration = getEndingDuration(winAmount, bigWin, brokeJar);
			
			// Snapshot used below: if a pot poll happened while the reels spun, its newer value is
			// kept and this spin's pot is dropped.
			final long spinRetrievePotAmountTime = lastRetrievePotAmountTime;
			
			//show result
			App.schedule(new Callback() { @Override
			public void call() {
				if (lastRetrievePotAmountTime == spinRetrievePotAmountTime) {
					potAmountLabel.setValue(potAmount);
					lastRetrievePotAmountTime = System.currentTimeMillis();
				}
				
				if (winAmount > 0) {
					for (Map.Entry<Byte, Float> entry : payoutByLineId.entrySet()) {
						animateWinLine(entry.getKey());
					}
					
					if (brokeJar) {
						animateBreakJar(winAmount);
					} else if (bigWin) {
						animateBigWin(winAmount);
					} else {
						animateNormalWin(winAmount);
					}
				} else {
					// A win of zero or less plays the loss path with the amount negated, so zero
					// passes 0.
					animateLostAmount(-winAmount);
				}
				
				winAmountLabel.setValue(winAmount);
			}}, quickSpinCheckBox.isChecked() ? 0.7f : 2.0f);
			
			// The symbols arrive as rows of reelCount entries; reel i takes row 2, then row 1,
			// then row 0. With 5 reels, reel 1 gets symbols[11], symbols[6] and symbols[1]. Since
			// i < reelCount, i % reelCount is just i.
			int reelCount = slotMachine.getReels().length;
			byte[][] packSymbols = new byte[reelCount][];
			for (int i = 0; i < packSymbols.length; i++) {
				packSymbols[i] = new byte[] {symbols[i % reelCount + 2 * reelCount], symbols[i % reelCount + reelCount], symbols[i % reelCount]};
			}
			
			//start spinning
			boolean quickSpin = quickSpinCheckBox.isChecked();
			// Quick spin passes 4 and 0.1 instead of 12 and 0.2, and the result display above is
			// scheduled after 0.7 s instead of 2.0 s.
			slotMachine.spin(quickSpin ? 4 : 12, getSpinVelocity(), quickSpin ? 0.1f : 0.2f, packSymbols);
			return true;
		}}, true, true);
	}
	
	public String getSoundSpinning() {
		return "spinning";
	}
	
	public void animateLostAmount(long lostAmount) {
		App.playSound("eat_lost");
	}
	
	/**
	 * Also renames the balance button to match the currency it shows; with animate false, it jumps
	 * straight to the new value.
	 */
	public void currencyChanged(boolean animate) {
		if (currencyCheckBox.isChecked()) {
			availableBalanceButton.setValue(App.getCPlayer().getStarAvailableBalance());
			availableBalanceButton.setName("cplayerStarBalance");
		} else {
			availableBalanceButton.setValue(App.getCPlayer().getChipAvailableBalance());
			availableBalanceButton.setName("cplayerChipBalance");
		}
		
		if (!animate) {
			availableBalanceButton.finishAnimation();
		}
	}
	
	public void displayMessage(String message) {
		displayMessage(message, 2.0f);
	}
	
	/**
	 * A wrapped label 520 wide, with a background 64 taller than the text, both centred on the
	 * group, which sits at (0, 16) and starts at scale 0.
	 */
	public void displayMessage(String message, float duration) {
		VisLabel label = new VisLabel(message, "b-x-large");
		label.setAlignment(Align.center);
		label.setWrap(true);
		label.setWidth(520);
		label.setHeight(label.getPrefHeight());
		label.setPosition(0, 0, Align.center);
		label.getColor().set(0x999999FF);
		
		VisImage bg = new VisImage("message_bg");
		bg.setHeight(label.getHeight() + 64);
		bg.setPosition(0, 0, Align.center);
		
		Group group = new Group();
		group.setOrigin(Align.center);
		group.addActor(bg);
		group.addActor(label);
		group.setPosition(0, 16);
		group.setScale(0, 0);
		addActor(group);
		
		// Pops in over 1 s, stays for the given duration, then fades and doubles in size over 1 s
		// before removing itself.
		group.addAction(Actions.sequence(Actions.scaleTo(0, 0), Actions.scaleTo(1, 1, 1), Actions.delay(duration), Actions.parallel(Actions.alpha(0, 1), Actions.scaleTo(2, 2, 1)), Actions.removeActor()));
		group.setTouchable(Touchable.disabled);
	}
	
	/**
	 * Each winning line gets its own drawer that blinks 2 times, or 4 without quick spin, for 0.75
	 * s per cycle, then fades and removes itself; unknown ids are skipped.
	 */
	public void animateWinLine(byte lineId) {
		BetLine betLine = getBetLineById().get(lineId);
		if (betLine == null) return;
		
		BetLineDrawer lineDrawer = showBetLine(betLine);
		lineDrawer.addAction(Actions.sequence(Actions.repeat(quickSpinCheckBox.isChecked() ? 2 : 4, Actions.sequence(Actions.alpha(0, 0.25f), Actions.alpha(1, 0.25f), Actions.delay(0.25f))), Actions.alpha(0, 0.25f), Actions.removeActor()));
	}
	
	public String getUpperCaseCode() {
		return getCode().toUpperCase();
	}
	
	/**
	 * Wait after the reels stop before clearing spinning: 5.0 s for a big win or broken jar, 3.5 s
	 * for another win, 1.0 s for a loss, halved with quick spin (a quick big win waits 2.5 s).
	 */
	public float getEndingDuration(long winAmount, boolean bigWin, boolean brokeJar) {
		float duration = winAmount > 0 ? (bigWin || brokeJar ? 5.0f : 3.5f) : 1.0f;
		return duration / (quickSpinCheckBox.isChecked() ? 2 : 1);
	}
	
	public int getSpinVelocity() {
		return 40;
	}
	
	/**
	 * Returns the checked lines in button order, or an empty list when none is checked.
	 */
	public List<BetLine> getSelectedBetLines() {
		List<BetLine> lines = new LinkedList<BetLine>();
		for (Button button : betLineButtons) {
			if (!button.isChecked()) continue;
			lines.add((BetLine) button.getUserObject());
		}
		return lines;
	}
	
	public Map<Byte, BetLine> getBetLineById() {
		return betLineDataByGameCode.get(getCode());
	}
	
	public void setBetLineById(Map<Byte, BetLine> betLines) {
		betLineDataByGameCode.put(getCode(), betLines);
	}
	
	public List<Payout> getPayouts() {
		return payoutsByGameCode.get(getCode());
	}
	
	public void setPayouts(List<Payout> payouts) {
		payoutsByGameCode.put(getCode(), payouts);
	}
	
	public List<Promotion> getPromotions() {
		return promotionsByGameCode.get(getCode());
	}
	
	public void setPromotions(List<Promotion> promotions) {
		promotionsByGameCode.put(getCode(), promotions);
	}
	
	/**
	 * Sends the checked bet amount and the currency. The timestamp is set when the request is
	 * sent, not when it is answered, and any failure goes to App.handleException. With animate
	 * false, the label snaps to the value.
	 */
	public synchronized void retrievePotAmount(final boolean animate) {
		try {
			OutboundMessage message = new OutboundMessage(getUpperCaseCode() + ".GET_POT_AMOUNT");
			message.writeInt((Integer) betAmountButtonGroup.getChecked().getUserObject());
			message.writeByte((byte) (currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP));
			
			App.send(message, new ResponseProcessor() { @Override
			public void process(InboundMessage response) throws Exception {
				potAmountLabel.setValue(response.readLong());
				
				if (!animate) {
					potAmountLabel.finishAnimation();
				}
			}}, false, false);
			
			lastRetrievePotAmountTime = System.currentTimeMillis();
		} catch (Exception e) {
			App.handleException(e);
		}
	}
	
	/**
	 * Response layout: a line count, then for each line its id byte and a byte array of row
	 * offsets; then a payout count, then for each payout a symbol count, pairs of symbol id and
	 * reel count kept sorted by id in a TreeMap, and an int/100 multiplier. Both caches are stored
	 * before the callback runs.
	 */
	public void retrieveConfig(final Callback callback) {
		App.send(new OutboundMessage(getUpperCaseCode() + ".GET_DATA"), new ResponseProcessor() { @Override
		public void process(InboundMessage response) throws Exception {
			Map<Byte, BetLine> betLines = new LinkedHashMap<Byte, BetLine>();
			int count = response.readByte();
			for (int i = 0; i < count; i++) {
				byte id = response.readByte();
				byte[] ids = response.readBytes();
				betLines.put(id, new BetLine(id, ids));
			}
			
			List<Payout> payouts = new LinkedList<Payout>();
			count = response.readByte();
			for (int i = 0; i < count; i++) {
				Map<Byte, Byte> symbols = new TreeMap<Byte, Byte>();
				int symbolCount = response.readByte();
				for (int j = 0; j < symbolCount; j++) {
					byte symbolId = response.readByte();
					byte reelCount = response.readByte();
					symbols.put(symbolId, reelCount);
				}
				
				float payout = response.readInt() / 100.0f;
				payouts.add(new Payout(symbols, payout));
			}
			
			setBetLineById(betLines);
			setPayouts(payouts);
			
			if (callback != null) callback.call();
		}}, false, true);
	}
	
	/**
	 * The offset is the server clock minus the local clock when the response is read; it is handed
	 * to each Promotion along with the start time, the end time and the rate.
	 */
	public void retrievePromotion(final Callback callback) {
		App.send(new OutboundMessage(getUpperCaseCode() + ".GET_PROMOTION"), new ResponseProcessor() { @Override
		public void process(InboundMessage response) throws Exception {
			List<Promotion> promotions = new LinkedList<Promotion>();
			
			long serverTime = response.readLong();
			long timeOffset = serverTime - System.currentTimeMillis();
			
			int count = response.readByte();
			for (int i = 0; i < count; i++) {
				long startTime = response.readLong();
				long endTime = response.readLong();
				int rate = response.readInt();
				
				promotions.add(new Promotion(new Date(startTime), timeOffset, endTime, rate));
			}
			
			setPromotions(promotions);
			if (callback != null) callback.call();
		}}, false, true);
	}
	
	public void formatSelectBetLineDialog(AppDialog dialog) {
		App.getUI().applyDialog(dialog, true, true, true);
	}
	
	/**
	 * Acts as a toggle: closes an open chat box, or else creates one through createChatBox.
	 */
	public void toggleChatBoxVisibility() {
		if (removeChatBox()) {
			return;
		}
		
		try {
			chatBox = createChatBox();
			addToRoot(chatBox, true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
	
	/**
	 * Returns true only when a box was open; it is detached, its channel closed and the field
	 * cleared.
	 */
	public boolean removeChatBox() {
		if (chatBox == null) {
			return false;
		}
		
		chatBox.remove();
		chatBox.closeChannel();
		chatBox = null;
		
		return true;
	}
	
	/**
	 * Returns null here; subclasses that offer chat override it.
	 */
	public ChatBox createChatBox() throws Exception {
		return null;
	}
}

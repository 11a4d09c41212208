/*
 * Builds one themed slot screen on top of SlotPanel5x3 by overriding its factory, style and layout
 * hooks with fixed drawables, fonts, colours and pixel sizes. The superclass calls the create*
 * hooks to build the widgets, then init() adds the extra labels and image, and layoutUI() places
 * every control relative to the slot machine's size and the client width and height. The animate*
 * methods put a self-removing group on the root for each kind of win. toggleChatBoxVisibility
 * slides the whole panel sideways to show or hide the chat box.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window.WindowStyle;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowSlot5x3HelpCallback;
import com.tellelor.game.callback.ShowSlotRemoteDataCallback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisCheckBox.VisCheckBoxStyle;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextButton.VisTextButtonStyle;

/**
 * Extension of SlotPanel5x3 for game Aladdin
 * 
 */
public class AladdinSlotPanel extends SlotPanel5x3 {
	private VisImage godImg;
	private VisLabel totalBetAmtDesc;
	private VisLabel winValueDesc;
	/**
	 * Set once in the constructor and returned by getCode().
	 */
	private final String gameCode;

	public AladdinSlotPanel(String gameCode) {
		super();
		this.gameCode = gameCode;
	}

	@Override
	public String getCode() {
		return gameCode;
	}

	@Override
	public SlotMachine createSlotMachine() {
		SlotMachine slotMachine = super.createSlotMachine();
		slotMachine.setSize(869, 429);
		// With this size, layoutUI derives its horizontal offset from a width of 869.
		slotMachine.setPosition(0, -2, Align.center);
		return slotMachine;
	}

	@Override
	public VisTextButtonStyle createAvailableBalanceButtonStyle() {
		VisTextButtonStyle bst = new VisTextButtonStyle();
		bst.font = VisUI.getSkin().getFont("b-medium");
		bst.fontColor = new Color(0xFCFF00FF);
		return bst;
	}

	@Override
	public LabelStyle createPotAmountLabelStyle() {
		return VHSkin.createLabelStyle("b-small").background(App.getDrawable("al_bg_pot_amount")).fontColor(new Color(0xFFE900FF));
	}

	@Override
	public LabelStyle createTotalBetLabelStyle() {
		return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xFFE900FF));
	}

	@Override
	public LabelStyle createWinAmountLabelStyle() {
		return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xFFE900FF));
	}

	@Override
	public Button createSelectBetLineButton() {
		return createAlTaggedButton(App.getString("SLOT.LINE"));
	}

	@Override
	public Button createSpinButton() {
		VisTextButton btn = App.createTextButton(App.getString("SLOT.SPIN"),
				"btn_al_spin", null);
		btn.setSize(220, 163);
		return btn;
	}

	@Override
	public Button createAutoSpinCheckBox() {
		return createAlTaggedCheckbox(App.getString("SLOT.AUTO_SPIN"),
				"auto_spin_checkbox", 166);
	}

	private VisCheckBox createAlTaggedCheckbox(String txt, String name,
			float width) {
		// Fixes the on and off drawables for both tagged checkboxes; the height of 60 passed here
		// is not used by the callee, which sizes the box to 76.
		return createAlTaggedCheckbox(txt, name, "al_checkbox_on", "al_checkbox_off",
				width, 60);
	}

	private VisCheckBox createAlTaggedCheckbox(String txt, String name,
			String check, String uncheck, float width, float height) {
		VisCheckBoxStyle st = new VisCheckBoxStyle();
		st.checked = App.getDrawable(check);
		st.up = App.getDrawable(uncheck);
		st.font = VisUI.getSkin().getFont("tiny");

		final float pad = 13;
		final float h = 76;
		// The label is placed from the width minus four paddings: for width 166, w = 166 − 52 =
		// 114, so the label's left edge sits at x 57, vertically centred at y 38 of the 76-high
		// box.
		float w = width - pad * 4;
		VisCheckBox result = new VisCheckBox("", st);
		result.setSize(width, h);
		VisLabel label = new VisLabel(txt, getAlLabelStyle());
		label.setSize(w, h);
		label.setPosition(w / 2, h / 2, Align.left);
		result.addActor(label);
		result.setName(name);
		return result;
	}

	@Override
	public Button createQuickSpinCheckBox() {
		return createAlTaggedCheckbox(App.getString("SLOT.QUICK_SPIN"),
				"quick_spin_checkbox", 168);
	}

	@Override
	public Button createCurrencyCheckBox() {
		VisCheckBoxStyle st = new VisCheckBoxStyle();
		// The checked and unchecked drawables differ, so the box's face alone shows which currency
		// is selected; the text label is added as a child above it.
		st.checked = App.getDrawable("al_spin_star");
		st.up = App.getDrawable("al_spin_chip");
		st.font = VisUI.getSkin().getFont("tiny");

		VisCheckBox result = new VisCheckBox("", st);
		result.setSize(129, 70);
		
		VisLabel label = new VisLabel(App.getString("SLOT.TYPE"), getAlLabelStyle());
		label.setSize(129, 35);
		label.setPosition(0, 33);
		label.setAlignment(Align.center);
		
		result.addActor(label);

		result.setName("currency_checkbox");
		return result;
	}

	private VisTextButton createAlTaggedButton(String txt) {
		VisLabel labelTag = new VisLabel(txt, getAlLabelStyle());
		// Centres the tag at x 64.5 on the 129-wide button; padTop(20) pushes the button's own
		// label cell below this tag.
		labelTag.setPosition(129 / 2f, 51, Align.center);
		VisTextButton lineBtn = App.createTextButton("", "al_select_betline", null);
		lineBtn.setSize(129, 70);
		lineBtn.addActor(labelTag);
		lineBtn.getLabelCell().padTop(20);
		return lineBtn;
	}

	private LabelStyle getAlLabelStyle() {
		return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xF3CA6EFF));
	}

	@Override
	public void init() {
		// Runs after super.init() so the root exists; the labels and image are only created here
		// and are positioned later in layoutUI.
		super.init();
		godImg = new VisImage("ic_genie");
		addToRoot(godImg, true);

		totalBetAmtDesc = new VisLabel(App.getString("ALADDIN.BET"), VHSkin
				.createLabelStyle("b-tiny").fontColor(new Color(0xDBA451FF)));
		addToRoot(totalBetAmtDesc, true);

		winValueDesc = new VisLabel(App.getString("SLOT.WIN_AMOUNT"), VHSkin
				.createLabelStyle("b-tiny").fontColor(new Color(0xDBA451FF)));
		addToRoot(winValueDesc, true);
	}

	@Override
	public void layoutUI() throws Exception {
		super.layoutUI();

		// Left edge for the bottom controls: with the machine 869 wide, dx = −434.5 − 100 =
		// −534.5.
		final float dx = (-slotMachine.getWidth() / 2) - 100;
		bg.setPosition(0, 28, Align.center);

		totalBetAmtDesc.setPosition(200 + dx, -245, Align.left);
		// Each label is placed from the previous one's x plus its width, so the bet and win pairs
		// shift right together when a text gets longer.
		totalBetLabel.setPosition(
				totalBetAmtDesc.getX() + totalBetAmtDesc.getWidth() + 20, -245,
				Align.left);

		winValueDesc.setPosition(totalBetLabel.getX()
				+ totalBetLabel.getWidth() + 150, -245, Align.left);
		winAmountLabel.setPosition(
				winValueDesc.getX() + winValueDesc.getWidth() + 20, -245,
				Align.left);

		final int dy = -312;
		// The bottom row shares y −312 and is chained left to right: currency box, bet line
		// button, bet amount buttons, quick spin, auto spin, each starting where the previous one
		// ends.
		currencyCheckBox.setPosition(dx, dy, Align.center);

		selectBetLineButton.setPosition(
				currencyCheckBox.getX() + 8 + currencyCheckBox.getWidth(), dy, Align.left);

		// bet amount buttons in a row after the bet line button
		float xx = selectBetLineButton.getX() + 8 + selectBetLineButton.getWidth();
		for (int i = 0; i < betAmountButtons.length; i++) {
			// Buttons step by their width plus 8; at 129 wide (set in createBetAmountButton) they
			// sit 137 apart.
			betAmountButtons[i].setPosition(xx + i * (betAmountButtons[i].getWidth() + 8),
					dy, Align.left);
		}

		// Needs at least one bet amount button, or this index is −1 and throws.
		Button betButton = betAmountButtons[betAmountButtons.length - 1];
		quickSpinCheckBox.setPosition(betButton.getX() + betButton.getWidth(),
				dy, Align.left);
		autoSpinCheckBox.setPosition(quickSpinCheckBox.getX()
				+ quickSpinCheckBox.getWidth(), dy, Align.left);

		spinButton.setPosition(
				autoSpinCheckBox.getX() + autoSpinCheckBox.getWidth(), -262, Align.left);

		// The pot label and balance button are mirrored about the centre at ±dd, 80 below the top.
		float dd = App.clientWidth / 2 - 360;
		potAmountLabel.setSize(258, 75);
		potAmountLabel.setPosition(dd, App.clientHeight / 2 - 80, Align.center);
		potAmountLabel.setAlignment(Align.center);
		
		availableBalanceButton.setSize(258, 53);
		availableBalanceButton.setPosition(-dd, App.clientHeight / 2 - 80, Align.center);
		
		godImg.setScale(0.75f);
		// Scaled to 0.75 and stood on top of the spin button, 100 left of the machine's left edge.
		godImg.setPosition(slotMachine.getX() - 100,
				spinButton.getY() + spinButton.getHeight(), Align.bottom);
		
		dd = slotMachine.getX() + slotMachine.getWidth() + 90;
		// The third argument 8 is the value of Align.left; each of the four actors must already
		// exist under these names, as findActor returns null otherwise.
		findActor("function_ic_chat").setPosition(dd, 180,8);
		findActor("function_ic_trophy").setPosition(dd, 80,8);
		findActor("function_ic_history").setPosition(dd, -20,8);
		findActor("function_ic_help").setPosition(dd, -120,8);
		
	}

	@Override
	public void currencyChanged(boolean checked) {
		super.currencyChanged(checked);
		// Reads the checkbox itself rather than the passed flag to pick the star or chip
		// background for the balance button.
		availableBalanceButton.getStyle().up = App.getDrawable(currencyCheckBox.isChecked() ? getBgAvailableAmountStar() : getBgAvailableAmountChip());
	}
	
	@Override
	public Button[] createBetAmountButtons() {
		int[] AMOUNTS = getBetAmountValues();
		Button[] result = new Button[AMOUNTS.length];
		VisTextButtonStyle btnStyleUp = createBetAmountButtonStyle();

		// i and j advance together, so each amount fills the slot with the same index.
		for (int i = 0, j = 0; j < AMOUNTS.length; j++, i++) {
			result[i] = createBetAmountButton(btnStyleUp, AMOUNTS[j]);
		}
		return result;
	}
	
	@Override
	public void addFunctionalButtons() {
		// The chat button toggles the chat box; the other three open remote lists or help through
		// their callbacks.
		addFunctionalButton("ic_chat", new Callback(){
			@Override
			public void call() {
				toggleChatBoxVisibility();
			}});
		
		addFunctionalButton("ic_trophy", new ShowSlotRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
		addFunctionalButton("ic_history", new ShowSlotRemoteDataCallback(this, "LIST_HISTORY"));
		addFunctionalButton("ic_help", new ShowSlot5x3HelpCallback(this, "bg_table_bonus", "bg_dialog_al"));
	}

	@Override
	public VisTextButtonStyle createBetLineButtonStyle() {
		VisTextButtonStyle style = new VisTextButtonStyle();
		style.up = App.getDrawable("al_btn_bg_line");
		style.over = App.getDrawable("al_btn_bg_line_tk");
		style.checked = App.getDrawable("al_btn_bg_line_tk");
		style.font = VisUI.getSkin().getFont("b-tiny");
		style.fontColor = new Color(0xF3CA6EFF);
		style.checkedFontColor = new Color(0xFFFFFFFF);
		style.overFontColor = new Color(0xFFFFFFFF);
		return style;
	}

	@Override
	public VisTextButton createBetAmountButton(VisTextButtonStyle buttonStyleUp, int betAmount) {
		VisTextButton result = super.createBetAmountButton(buttonStyleUp, betAmount);
		result.setSize(129, 70);
		return result;
	}
	
	@Override
	public VisTextButtonStyle createBetAmountButtonStyle() {
		VisTextButtonStyle style = new VisTextButtonStyle();
		style.up = App.getDrawable("al_btn_up");
		style.checked = App.getDrawable("al_btn_checked");
		style.font = VisUI.getSkin().getFont("b-small");
		style.fontColor = new Color(0xEFCD14FF);
		return style;
	}

	@Override
	public void animateNormalWin(long win) {
		App.playSound("draw");

		VisImage imgLight = new VisImage(App.getDrawable("hs_light_ray"));
		imgLight.setOrigin(Align.center);
		imgLight.setPosition(0, 0, Align.center);
		// Spins 360 degrees every 3 seconds for as long as the group lives.
		imgLight.addAction(Actions.forever(Actions.rotateBy(360, 3)));

		Group g = new Group();
		g.addActor(imgLight);
		VisLabel textWin = createWinAmountLabel(win);
		textWin.setPosition(0, 10, Align.center);
		g.addActor(textWin);

		// Removes the whole group, light included, after the duration returned for a normal win;
		// big win and jar pass true in the second or third flag instead.
		g.addAction(Actions.sequence(
				Actions.delay(getEndingDuration(win, false, false)),
				Actions.removeActor()));
		g.setPosition(0, 0, Align.center);
		addToRoot(g, false);
	}

	@Override
	public void animateBigWin(long win) {
		App.playSound("win");

		VisImage imgLight = new VisImage(App.getDrawable("hs_light_ray"));
		imgLight.setOrigin(Align.center);
		imgLight.setPosition(0, 50, Align.center);
		imgLight.addAction(Actions.forever(Actions.rotateBy(360, 3)));

		VisImage bigwin = new VisImage(App.getDrawable("big_win"));
		bigwin.setOrigin(Align.center);
		bigwin.setPosition(0, 50, Align.center);
		// Pulses between 1.1 and 1 scale, one full cycle every 0.5 seconds.
		bigwin.addAction(Actions.forever(Actions.sequence(
				Actions.scaleTo(1.1f, 1.1f, 0.25f),
				Actions.scaleTo(1f, 1f, 0.25f))));

		VisLabel textWin = createWinAmountLabel(win);
		textWin.setPosition(0, -100, Align.center);

		Group g = new Group();
		g.addActor(imgLight);
		g.addActor(bigwin);
		g.addActor(textWin);

		g.addAction(Actions.sequence(
				Actions.delay(getEndingDuration(win, true, false)),
				Actions.removeActor()));
		// Centred on the slot machine's centre instead of the root origin used for a normal win.
		g.setPosition(slotMachine.getWidth() / 2 + slotMachine.getX(),
				slotMachine.getHeight() / 2 + slotMachine.getY(), Align.center);
		addToRoot(g, false);
	}

	@Override
	public void animateBreakJar(long win) {
		App.playSound("win");

		Group g = new Group();

		Group s = new Group();

		VisImage imgLight = new VisImage(App.getDrawable("hs_light_ray"));
		imgLight.setPosition(0, 0, Align.center);
		imgLight.addAction(Actions.forever(Actions.rotateBy(360, 3)));
		imgLight.setOrigin(Align.center);
		s.addActor(imgLight);

		VisImage imgJar = new VisImage(App.getDrawable("al_break_jar"));
		imgJar.setPosition(0, 30, Align.center);
		s.addActor(imgJar);
		// The pulse is applied to the inner group so the light and jar scale together while the
		// amount label stays still.
		s.addAction(Actions.forever(Actions.sequence(
				Actions.scaleTo(1.1f, 1.1f, 0.25f),
				Actions.scaleTo(1f, 1f, 0.25f))));

		g.addActor(s);
		g.setPosition(0, 0, Align.center);

		VisLabel textWin = createWinAmountLabel(win);
		textWin.setPosition(0, -160, Align.center);
		g.addActor(textWin);

		g.addAction(Actions.sequence(
				Actions.delay(getEndingDuration(win, false, true)),
				Actions.removeActor()));
		addToRoot(g, false);
	}

	@Override
	public ChatBox createChatBox() throws Exception {
		// Also stores the box in the inherited field, which toggleChatBoxVisibility tests to
		// decide which way to slide.
		chatBox = new ChatBox((byte) 102);
		chatBox.background(App.getDrawable("bg_dialog_al"));
		chatBox.pad(40, 30, 30, 30);
		return chatBox;
	}

	@Override
	public void toggleChatBoxVisibility() {
		// Cancels any slide still running so two moves never fight over the panel position.
		clearActions();
		if (chatBox != null) {
			// Hiding slides the panel back to x 0 over half a second and only then removes the
			// chat box, so it stays visible during the slide.
			addAction(Actions.sequence(Actions.moveTo(0, 0, 0.5f),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							removeChatBox();
						}
					})));
		} else {
			super.toggleChatBoxVisibility();
			// The superclass call may leave no chat box; only when one exists is it sized, placed
			// at x 860 and revealed by sliding the panel 520 to the left.
			if (chatBox != null) {
				chatBox.setSize(500, 560);
				chatBox.setPosition(860, -16, Align.center);
				addAction(Actions.moveTo(-520, 0, 0.5f));
			}
		}
	}
	
	private VisLabel createWinAmountLabel(long win) {
		// The amount is shown with a leading plus sign, using the money formatting from
		// StringUtil.
		String strWin = "+" + StringUtil.formatLongMoney(win);
		return new VisLabel(strWin, "utm-colossalis-b-57");
	}

	@Override
	public VisTextButton createBetLineDialogSelectButton(String title) {
		VisTextButton button = new VisTextButton(App.getString(title).toUpperCase(), "al_select_betline_style");
		button.setSize(172, 60);
		return button;
	}

	@Override
	public BetLineButton createBetLineDialogButton(BetLine betLine) {
		NinePatchDrawable up = (NinePatchDrawable)App.getDrawable("box");
		// The same nine-patch is tinted three times, for the up, down and checked states in that
		// constructor order.
		Button.ButtonStyle style = new Button.ButtonStyle(
				up.tint(new Color(199167)), 
				up.tint(new Color(454974463)),
				up.tint(new Color(454974463))
				);
		// In BetLineButton these four ints become the line colour, the tint of off-line tiles, the
		// unchecked id colour and the checked id colour; the second and fourth are equal.
		return new BetLineButton(this, betLine, style, 829732351, -1546195969, -1178408193, -1546195969);
	}

	@Override
	public WindowStyle createSelectBetLineDialogStyle() {
		Skin skin = VisUI.getSkin();
		WindowStyle registry = skin.get("default", WindowStyle.class);
		// Works on a copy so the skin's shared default style is left unchanged for other windows.
		WindowStyle style = new WindowStyle(registry);
		style.background = App.getDrawable("bg_dialog_al");
		style.titleFontColor = new Color(new Color(0xFFFFCCFF));
		style.stageBackground = registry.stageBackground;
		return style;
	}

	@Override
	public void formatSelectBetLineDialog(AppDialog dlg) {
		super.formatSelectBetLineDialog(dlg);
		// A negative top pad pulls the content up over the window's title area before the content
		// table gets its own padding.
		dlg.padTop(-32);
		dlg.getContentTable().pad(100,40, 20, 30);
	}

	public String getBgAvailableAmountChip() {
		return "al_available_amount_chip";
	}
	
	public String getBgAvailableAmountStar() {
		return "al_available_amount_star";
	}

	@Override
	public String getFunctionalButtonBg() {
		return "al_btn_functional";
	}

	@Override
	public int getFunctionalButtonFgColor() {
		return 0xF3CA6EFF;
	}

	@Override
	public int getLineButtonDeltaY() {
		return -8;
	}

	@Override
	public int getLineButtonHPad() {
		return 29;
	}

	@Override
	public int getLineButtonVPad() {
		return -44;
	}

	@Override
	public float getMachineHSpace() {
		// These spacings match the size set in createSlotMachine: 869 = 5 × 173.8 and 429 = 3 ×
		// 143.
		return 173.8f;
	}

	@Override
	public float getMachineVSpace() {
		return 143;
	}

	@Override
	public String getSoundSpinning() {
		return "spinning";
	}
}

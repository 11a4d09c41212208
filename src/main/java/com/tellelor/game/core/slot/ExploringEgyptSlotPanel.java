/*
 * Builds an Egyptian-themed 5x3 slot panel that plays at one fixed bet, on top of SlotPanel5x3.
 * The base class creates the widgets through the create* factory overrides here, then calls init
 * and layoutUI. This class adds a god image and two caption labels in init, and in layoutUI places
 * every control at fixed offsets from the panel centre. The win and jar animations, the chat slide
 * and the bet-line dialog styling are overridden too. The spacing and padding getters supply the
 * numbers the base class uses for this theme.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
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
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextButton.VisTextButtonStyle;

public class ExploringEgyptSlotPanel extends SlotPanel5x3 {
    /**
     * Returned by getCode, so it identifies which game this panel serves.
     */
    private final String gameCode;
    /**
     * The only bet this panel offers; getBetAmountValues wraps it in a one-element array.
     */
    private final int fixedBetAmount;
    
    /**
     * Only stores the two values; widgets are built later through the base class's factory calls
     * and init.
     */
    public ExploringEgyptSlotPanel(String code, int betAmount) {
        this.gameCode = code;
        this.fixedBetAmount = betAmount;
    }
    
    @Override
    public String getCode() {
        return gameCode;
    }
    
    @Override
    public SlotMachine createSlotMachine() {
        // The base class builds the machine, and this override resizes and recentres it; layoutUI
        // and the animations read these bounds back.
        SlotMachine slotMachine = super.createSlotMachine();
        slotMachine.setSize(888, 433);
        // Align.center makes (0, -10) the machine's centre, so with width 888 its left edge is at
        // x = -444.
        slotMachine.setPosition(0, -10, Align.center);
        return slotMachine;
    }
    
    @Override
    public VisTextButtonStyle createAvailableBalanceButtonStyle() {
        VisTextButtonStyle style = new VisTextButtonStyle();
        style.font = VisUI.getSkin().getFont("b-medium");
        // Color(int) reads the hex as packed RGBA8888, so the last byte ff is full opacity; the
        // other styles here follow the same format.
        style.fontColor = new Color(0xfcff00ff);
        return style;
    }
    
    @Override
    public LabelStyle createPotAmountLabelStyle() {
        return VHSkin.createLabelStyle("b-small").fontColor(new Color(0xffe900ff));
    }
    
    @Override
    public LabelStyle createTotalBetLabelStyle() {
        return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xffe900ff));
    }
    
    @Override
    public LabelStyle createWinAmountLabelStyle() {
        return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xffe900ff));
    }
    
    @Override
    public Button createSelectBetLineButton() {
        return createEeTaggedButton(App.getString("SLOT.LINE"));
    }
    
    @Override
    public Button createSpinButton() {
        // The 129x129 size must be set here, because layoutUI chains positions off getWidth and
        // getHeight.
        VisImageButton spinButton = App.createImageButton("btn_spin_circle_bronze", null);
        spinButton.setSize(129, 129);
        return spinButton;
    }
    
    @Override
    public Button createAutoSpinCheckBox() {
        // Gives the auto-spin toggle the shared on/off backgrounds; the width of 136 matches the
        // other bottom-row controls.
        return createHsTaggedCheckbox(App.getString("SLOT.AUTO_SPIN"), "auto_spin_checkbox", 136);
    }
    
    private VisCheckBox createHsTaggedCheckbox(String text, String name, float width) {
        return createEeTaggedCheckbox(text, name, "ee_checkbox_on", "ee_checkbox_off", width);
    }
    
    /**
     * The checkbox text stays empty and a separate label is added as a child, so the caption sits
     * at a fixed spot. The label goes at (width / 2, 48) in checkbox-local coordinates; with width
     * 136 its centre is at x = 68, near the top of the 64-high box. The name lets the control be
     * found with findActor.
     */
    private VisCheckBox createEeTaggedCheckbox(String text, String name, String checkedBg, String uncheckedBg, float width) {
        
        VisCheckBoxStyle style = new VisCheckBoxStyle();
        style.checked = App.getDrawable(checkedBg);
        style.up = App.getDrawable(uncheckedBg);
        style.font = VisUI.getSkin().getFont("b-tiny");
        
        VisCheckBox checkBox = new VisCheckBox("", style);
        checkBox.setSize(width, 64);
        
        final VisLabel textLabel = new VisLabel(text, getEeLabelStyle());
        textLabel.setAlignment(Align.center);
        textLabel.setPosition(width / 2, 48, Align.center);
        checkBox.addActor(textLabel);
        
        checkBox.setName(name);
        return checkBox;
    }
    
    @Override
    public Button createQuickSpinCheckBox() {
        // Quick spin is a text button rather than a checkbox, which the Button return type allows;
        // the padBottom of 8 raises its caption.
        VisTextButton quickSpinButton = App.createTextButton(App.getString("EXPLORING_EGYPT.QUICK_SPIN"), "btn_bronze_than_chien_tranh", null);
        quickSpinButton.setSize(136, 64);
        quickSpinButton.getLabelCell().padBottom(8);
        return quickSpinButton;
    }
    
    @Override
    public Button createCurrencyCheckBox() {
        // The checked state shows the star background and the unchecked state shows the chip
        // background, and currencyChanged follows the same mapping for the balance button.
        return createEeTaggedCheckbox(App.getString("SLOT.TYPE"), "currency_checkbox", "ee_spin_star", "ee_spin_chip", 136);
    }
    
    /**
     * The 68 in the label position is half of the 136-px button width, so the caption is centred;
     * padTop(16) moves the button's own label cell down below that caption.
     */
    private VisTextButton createEeTaggedButton(String title) {
        VisLabel textLabel = new VisLabel(title, getEeLabelStyle());
        textLabel.setPosition(68, 48, Align.center);
        VisTextButton button = App.createTextButton("", "ee_select_betline", null);
        button.setSize(136, 64);
        button.addActor(textLabel);
        button.getLabelCell().padTop(16);
        return button;
    }
    
    private LabelStyle getEeLabelStyle() {
        return VisUI.getSkin().get("utm-than-chien-tranh-24", LabelStyle.class);
    }
    
    /**
     * Returns a fresh array on each call. Because it has one element, createBetAmountButtons makes
     * exactly one button, and layoutUI positions only betAmountButtons[0].
     */
    @Override
    public int[] getBetAmountValues() {
        return new int[]{fixedBetAmount};
    }
    
    private VisImage godImg;
    private VisLabel totalBetAmtDesc;
    private VisLabel winValueDesc;
    
    /**
     * super.init runs first so the base widgets exist before the extra actors are added on top.
     */
    @Override
    public void init() {
        super.init();
        // The drawable name depends on the bet; for example, a bet of 500 loads
        // "ic_exploring_egypt_500", so each bet value needs a matching image.
        godImg = new VisImage("ic_exploring_egypt_" + getBetAmountValues()[0]);
        godImg.setSize(200, 378);
        /* Items */
        addToRoot(godImg, true);
        /* Texts */
        totalBetAmtDesc = new VisLabel(App.getString("EXPLORING_EGYPT.BET"), VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xdb451fff)));
        addToRoot(totalBetAmtDesc, true);
        winValueDesc = new VisLabel(App.getString("SLOT.WIN_AMOUNT"), VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xdb451fff)));
        addToRoot(winValueDesc, true);
    }
    
    /**
     * Coordinates are relative to the panel centre. Align.left makes x the left edge and y the
     * vertical centre, and each control is placed after the previous one's width plus a gap. With
     * the 888-wide machine, x is -444. The captions and values at y = -262 therefore depend on
     * their current text widths and must be laid out after that text is set.
     */
    @Override
    public void layoutUI() throws Exception {
        super.layoutUI();
        float x = -slotMachine.getWidth() / 2;
        bg.setPosition(0, 28, Align.center);
        totalBetAmtDesc.setPosition(x + 20, -262, Align.left);
        totalBetLabel.setPosition(totalBetAmtDesc.getX() + totalBetAmtDesc.getWidth() + 20, -262, Align.left);
        winValueDesc.setPosition(totalBetLabel.getX() + totalBetLabel.getWidth() + 150, -262, Align.left);
        winAmountLabel.setPosition(winValueDesc.getX() + winValueDesc.getWidth() + 20, -262, Align.left);
        
        float sp = 12f;
        float y = -320;
        // With the 136-wide controls and sp = 12, the currency box starts at -444, the line button
        // at -296 and the bet button at -148.
        currencyCheckBox.setPosition(x, y, Align.left);
        selectBetLineButton.setPosition(currencyCheckBox.getX() + sp + currencyCheckBox.getWidth(), y, Align.left);
        betAmountButtons[0].setPosition(selectBetLineButton.getX() + sp + selectBetLineButton.getWidth(), y, Align.left);
        // The right group starts at a fixed x of 120, so auto spin lands at 268 and the spin
        // button at 416, raised to y = -290.
        quickSpinCheckBox.setPosition(120, y, Align.left);
        autoSpinCheckBox.setPosition(quickSpinCheckBox.getX() + sp + quickSpinCheckBox.getWidth(), y, Align.left);
        spinButton.setPosition(autoSpinCheckBox.getX() + sp + autoSpinCheckBox.getWidth(), -290, Align.left);
        
        potAmountLabel.setSize(240, 36);
        potAmountLabel.setPosition(-118, 225);
        potAmountLabel.setAlignment(Align.center);
        availableBalanceButton.setSize(243, 50);
        availableBalanceButton.setPosition(-App.clientWidth / 2 + 250, App.clientHeight / 2 - 40, Align.center);
        // Align.bottom anchors the image's bottom-centre on the top of the spin button, so the
        // spin button must already be placed; it sits 125 px left of the machine's left edge.
        godImg.setPosition(slotMachine.getX() - 125, spinButton.getY() + spinButton.getHeight(), Align.bottom);
        // With the machine at x = -444 and width 888, this gives 519, so the icon column starts 75
        // px right of the machine.
        float functionX = slotMachine.getX() + slotMachine.getWidth() + 75;
        // findActor returns null when no child has that name, so these names must match the ones
        // the functional buttons get, or this call fails.
        findActor("function_ic_chat").setPosition(functionX, 140, Align.left);
        findActor("function_ic_trophy").setPosition(functionX, 40, Align.left);
        findActor("function_ic_history").setPosition(functionX, -60, Align.left);
        findActor("function_ic_help").setPosition(functionX, -160, Align.left);
        
    }
    
    /**
     * The base handling runs first, then the balance background is swapped by reading
     * currencyCheckBox.isChecked(), not the newValue argument.
     */
    @Override
    public void currencyChanged(boolean newValue) {
        super.currencyChanged(newValue);
        availableBalanceButton.getStyle().up = App.getDrawable(currencyCheckBox.isChecked() ? getBgAvailableAmountStar() : getBgAvailableAmountChip());
    }
    
    @Override
    public Button[] createBetAmountButtons() {
        int[] betAmountValues = getBetAmountValues();
        Button[] result = new Button[betAmountValues.length];
        
        VisTextButtonStyle buttonStyle = createBetAmountButtonStyle();
        int i = 0;
        // Builds one shared style and creates one button per bet value, in array order.
        for (int betAmount : betAmountValues) {
            result[i++] = createBetAmountButton(buttonStyle, betAmount);
        }
        
        return result;
    }
    
    @Override
    public void addFunctionalButtons() {
        // The chat icon calls this class's toggleChatBoxVisibility, so the sliding version below
        // is the one used.
        addFunctionalButton("ic_chat", new Callback() {
            @Override
            public void call() {
                ExploringEgyptSlotPanel.this.toggleChatBoxVisibility();
            }
        });
        // The two remote-data icons differ only in the request key passed to
        // ShowSlotRemoteDataCallback.
        addFunctionalButton("ic_trophy", new ShowSlotRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
        addFunctionalButton("ic_history", new ShowSlotRemoteDataCallback(this, "LIST_HISTORY"));
        addFunctionalButton("ic_help", new ShowSlot5x3HelpCallback(this, "bg_table_bonus", "bg_dialog_ee"));
    }
    
    @Override
    public VisTextButtonStyle createBetLineButtonStyle() {
        VisTextButtonStyle btnStyle = new VisTextButtonStyle();
        btnStyle.up = App.getDrawable("btn_bg_line_egypt");
        btnStyle.over = App.getDrawable("btn_bg_line_egypt_tk");
        btnStyle.checked = App.getDrawable("btn_bg_line_egypt_tk");
        btnStyle.font = VisUI.getSkin().getFont("b-tiny");
        btnStyle.fontColor = new Color(0xf3ca6eff);
        btnStyle.checkedFontColor = new Color(0xffffffff);
        btnStyle.overFontColor = new Color(0xffffffff);
        return btnStyle;
    }
    
    /**
     * The base class builds the button and this adds a fixed caption on top. The label is centred
     * at x = 68 of the 136-wide button, and padTop(16) pushes the button's own label below that
     * caption.
     */
    @Override
    public VisTextButton createBetAmountButton(VisTextButtonStyle buttonStyle, final int amount) {
        VisTextButton button = super.createBetAmountButton(buttonStyle, amount);
        button.setSize(136, 64);
        
        final VisLabel textLabel = new VisLabel(App.getString("SLOT.BET_AMT"), getEeLabelStyle());
        textLabel.setPosition(68, 48, Align.center);
        button.getLabelCell().padTop(16);
        button.addActor(textLabel);
        return button;
    }
    
    /**
     * up and checked use the same drawable, so a selected bet button looks the same as an
     * unselected one.
     */
    @Override
    public VisTextButtonStyle createBetAmountButtonStyle() {
        VisTextButtonStyle buttonStyle = new VisTextButtonStyle();
        buttonStyle.up = App.getDrawable("btn_bronze");
        buttonStyle.checked = App.getDrawable("btn_bronze");
        buttonStyle.font = VisUI.getSkin().getFont("utm-than-chien-tranh-24");
        buttonStyle.fontColor = new Color(0xffcc00ff);
        return buttonStyle;
    }
    
    /**
     * Plays a sound and shows a spinning light ray behind the win amount at the panel centre.
     * rotateBy(360, 3) makes a full turn every 3 seconds, forever, so the group has to remove
     * itself. The sequence does this: it waits getEndingDuration(amount, false, false) seconds,
     * then calls removeActor.
     */
    @Override
    public void animateNormalWin(long amount) {
        App.playSound("draw");
        VisImage light = new VisImage(App.getDrawable("hs_light_ray"));
        light.setOrigin(Align.center);
        light.setPosition(0, 0, Align.center);
        light.addAction(Actions.forever(Actions.rotateBy(360, 3)));
        Group show = new Group();
        show.addActor(light);
        VisLabel label = createWinAmountLabel(amount);
        label.setPosition(0, 10, Align.center);
        show.addActor(label);
        show.addAction(Actions.sequence(Actions.delay(getEndingDuration(amount, false, false)), Actions.removeActor()));
        /*Add to stage*/
        show.setPosition(0, 0, Align.center);
        addToRoot(show, false);
    }
    
    /**
     * Same pattern as a normal win, plus a "big_win" image that pulses 1.0 to 1.1 and back every
     * 0.5 s. The group is centred on the machine's centre instead of the panel's, and the flags
     * (true, false) choose the big-win duration.
     */
    @Override
    public void animateBigWin(long amount) {
        App.playSound("win");
        VisImage light = new VisImage(App.getDrawable("hs_light_ray"));
        light.setOrigin(Align.center);
        light.setPosition(0, 50, Align.center);
        light.addAction(Actions.forever(Actions.rotateBy(360, 3)));
        
        VisImage show = new VisImage(App.getDrawable("big_win"));
        show.setOrigin(Align.center);
        show.setPosition(0, 50, Align.center);
        show.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.25f), Actions.scaleTo(1.0f, 1.0f, 0.25f))));
        /* Win amount */
        VisLabel label = createWinAmountLabel(amount);
        label.setPosition(0, -100, Align.center);
        /* Make a sequence */
        Group root = new Group();
        root.addActor(light);
        root.addActor(show);
        root.addActor(label);
        root.addAction(Actions.sequence(Actions.delay(getEndingDuration(amount, true, false)), Actions.removeActor()));
        /* Add to screen */
        root.setPosition(slotMachine.getWidth() / 2 + slotMachine.getX(), slotMachine.getHeight() / 2 + slotMachine.getY(), Align.center);
        addToRoot(root, false);
    }
    
    /**
     * Stacks the light, the gold jar and the jar-break image at the group origin, so scaling
     * jarGroup about its default (0, 0) origin keeps all three centred while they pulse. The flags
     * (false, true) choose the jar-break duration.
     */
    @Override
    public void animateBreakJar(long amount) {
        App.playSound("win");
        
        Group root = new Group();
        
        /* Jar img animation effects */
        Group jarGroup = new Group();
        {
            VisImage light = new VisImage(App.getDrawable("hs_light_ray"));
            light.setPosition(0, 0, Align.center);
            light.addAction(Actions.forever(Actions.rotateBy(360, 3)));
            light.setOrigin(Align.center);
            jarGroup.addActor(light);
            
            VisImage jar = new VisImage(App.getDrawable("gold_jar"));
            jar.setPosition(0, 0, Align.center);
            jarGroup.addActor(jar);
            
            VisImage jarImg = new VisImage(App.getDrawable("ee_break_jar"));
            jarImg.setPosition(0, 0, Align.center);
            jarGroup.addActor(jarImg);
            jarGroup.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.25f), Actions.scaleTo(1.0f, 1.0f, 0.25f))));
        }
        root.addActor(jarGroup);
        
        root.setPosition(0, 0, Align.center);
        
        /* Win amount */
        VisLabel label = createWinAmountLabel(amount);
        label.setPosition(0, -140, Align.center);
        root.addActor(label);
        root.addAction(Actions.sequence(Actions.delay(getEndingDuration(amount, false, true)), Actions.removeActor()));
        addToRoot(root, false);
    }
    
    /**
     * Stores the new box in the inherited chatBox field as well as returning it; the padding keeps
     * the content inside the frame of the dialog background.
     */
    @Override
    public ChatBox createChatBox() throws Exception {
        chatBox = new ChatBox((byte) 102);
        chatBox.background(App.getDrawable("bg_dialog_ee"));
        chatBox.pad(52, 52, 28, 52);
        return chatBox;
    }
    
    /**
     * clearActions first cancels any slide still running, so two quick toggles don't stack moves.
     * When a box exists, the panel slides back to x = 0 over 0.5 s and then removes the box.
     * Otherwise the base class creates it, and if that worked the box is placed at centre x = 860
     * (spanning 610 to 1110). The panel then slides to -520, which brings the box to 90 to 590 on
     * screen.
     */
    @Override
    public void toggleChatBoxVisibility() {
        clearActions();
        /* Slide the panel to show or hide the chat box */
        if (chatBox != null) {
            addAction(Actions.sequence( // 1. Hide --- 2. Remove
                Actions.moveTo(0, 0, 0.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        removeChatBox();
                    }
                })));
        } else { // 1. Create chat box --- 2. Show window from inside to outside
            super.toggleChatBoxVisibility();
            if (chatBox != null) {
                chatBox.setSize(500, 560);
                chatBox.setPosition(860, -16, Align.center);
                
                addAction(Actions.moveTo(-520, 0, 0.5f));
            }
        }
    }
    
    /**
     * Prefixes "+" to the formatted amount, e.g. 1500 becomes "+" followed by StringUtil's
     * formatting of 1500, drawn in the named large label style.
     */
    private VisLabel createWinAmountLabel(long amount) {
        String amount1 = "+" + StringUtil.formatLongMoney(amount);
        VisLabel label = new VisLabel(amount1, "utm-colossalis-b-57");
        return label;
    }
    
    @Override
    public VisTextButton createBetLineDialogSelectButton(String title) {
        // title is a string key; the translated text is upper-cased before it is shown.
        VisTextButton button = new VisTextButton(App.getString(title).toUpperCase(), "btn_bronze");
        button.setSize(172, 60);
        return button;
    }
    
    @Override
    public BetLineButton createBetLineDialogButton(final BetLine line) {
        // The cast assumes the "box" drawable is a nine-patch, and any other type throws
        // ClassCastException. Each tint call builds a new drawable, and ButtonStyle takes them as
        // up, down and checked.
        NinePatchDrawable patchDrawable = (NinePatchDrawable) App.getDrawable("box");
        ButtonStyle buttonStyle = new ButtonStyle(patchDrawable.tint(new Color(0xAAA8A0FF)), patchDrawable.tint(new Color(0xFFFCF6FF)), patchDrawable.tint(new Color(0xFFFCF6FF)));
        return new BetLineButton(this, line, buttonStyle, 0xCE8B4AFF, 0x5C2914FF, 0x7C4924FF, 0xEEC000FF);
    }
    
    @Override
    public Window.WindowStyle createSelectBetLineDialogStyle() {
        // The skin's default style is shared by every window, so it is copied before the
        // background and title colour are changed.
        Window.WindowStyle style = VisUI.getSkin().get("default", Window.WindowStyle.class);
        WindowStyle newStyle = new WindowStyle(style);
        newStyle.background = App.getDrawable("bg_dialog_ee");
        newStyle.titleFontColor = new Color(new Color(0xffffccff));
        newStyle.stageBackground = style.stageBackground;
        return newStyle;
    }
    
    @Override
    public void formatSelectBetLineDialog(AppDialog result) {
        // The base formatting runs first, then the negative top pad and the content padding adapt
        // the dialog to the bg_dialog_ee frame.
        super.formatSelectBetLineDialog(result);
        result.padTop(-40);
        result.getContentTable().pad(120, 40, 20, 30);
        
    }
    
    /**
     * currencyChanged picks this drawable name when the currency checkbox is unchecked.
     */
    public String getBgAvailableAmountChip() {
        return "bg_available_amount_chip";
    }
    
    /**
     * currencyChanged picks this drawable name when the currency checkbox is checked.
     */
    public String getBgAvailableAmountStar() {
        return "bg_available_amount_star";
    }
    
    @Override
    public int getFunctionalButtonFgColor() {
        return 0xf1c8cdff;
    }
    
    @Override
    public String getFunctionalButtonBg() {
        return "btn_square_bronze";
    }
    
    @Override
    public float getMachineHSpace() {
        // 177.6 equals the machine width 888 divided into 5 columns.
        return 177.6f;
    }
    
    @Override
    public float getMachineVSpace() {
        // 144.3 is close to the machine height 433 divided into 3 rows, about 144.33.
        return 144.3f;
    }
    
    @Override
    public String getSoundSpinning() {
        return "spinning";
    }
    
    @Override
    public int getLineButtonVPad() {
        return -25;
    }
    
    @Override
    public int getLineButtonHPad() {
        return 10;
    }
}

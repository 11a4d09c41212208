/*
 * Builds a themed 3x3 slot dialog: createSlotPanel returns an anonymous SlotPanel3x3 whose
 * overrides supply the styles, widgets, layout, functional buttons and win animations, and the
 * dialog itself places the close button. The panel's init adds a coin icon and a win caption to
 * the root, and layoutUI later positions them. layoutUI sizes and centres slotMachine before
 * calling super.layoutUI, then places the inherited widgets using coordinates read back from the
 * machine. Each of the three win animations builds a Group, adds it to the root and schedules its
 * removal after getEndingDuration. The checkbox and button helpers share one caption style and a
 * fixed height of 50.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ShowSlot3x3HelpCallback;
import com.tellelor.game.callback.ShowSlotRemoteDataCallback;
import com.tellelor.game.core.slot.BetLine;
import com.tellelor.game.core.slot.BetLineButton;
import com.tellelor.game.core.slot.SlotNakedDialog;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.core.slot.SlotPanel3x3;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class HolySwordSlotDialog extends SlotNakedDialog {

    @Override
    public SlotPanel createSlotPanel() {
        // winLabel and coinsIcon are created in init and dereferenced in layoutUI, so init must
        // run before layoutUI or the layout throws a NullPointerException.
        return new SlotPanel3x3(){
            private VisLabel winLabel;
            private VisImage coinsIcon;

            @Override
            public void init(){
                super.init();

                coinsIcon 			= new VisImage(App.getDrawable("coins_icon"));
                // Color(int) reads the value as RGBA8888, so each hex constant in this file is
                // red, green, blue, alpha, and the trailing FF means fully opaque.
                winLabel 			= new VisLabel(App.getString("SLOT.WIN_AMOUNT"), "b-tiny", new Color(0xE2E1E1FF));

                addToRoot(coinsIcon, true);
                addToRoot(winLabel, true);
            }

            @Override
            public VisTextButton.VisTextButtonStyle createAvailableBalanceButtonStyle() {
                VisTextButton.VisTextButtonStyle style       = new VisTextButton.VisTextButtonStyle();
                style.font										= VisUI.getSkin().getFont("b-xx-large");
                style.fontColor								= new Color(0x010101FF);
                return style;
            }

            @Override
            public Label.LabelStyle createPotAmountLabelStyle() {
                return VHSkin.createLabelStyle("b-small").fontColor(new Color(0xFFE900FF));
            }

            @Override
            public Label.LabelStyle createTotalBetLabelStyle() {
                return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xFFE900FF));
            }

            @Override
            public Label.LabelStyle createWinAmountLabelStyle() {
                return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xFFE900FF));
            }

            @Override
            public VisTextButton createBetAmountButton(VisTextButton.VisTextButtonStyle style, int value) {
                // The inherited factory builds the button, and the size is forced afterwards. At
                // 146 wide, with layoutUI centring the buttons at x -170, 0 and 170, this leaves a
                // gap of 24 between neighbours.
                VisTextButton button = super.createBetAmountButton(style, value);
                button.setSize(146,46);
                return button;
            }

            @Override
            public VisTextButton.VisTextButtonStyle createBetAmountButtonStyle() {
                VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
                style.up = App.getDrawable("btn_gray_round");
                style.checked = App.getDrawable("btn_yellow_round");
                style.font = VisUI.getSkin().getFont("b-medium");
                style.fontColor = Color.BLACK;
                return style;
            }

            @Override
            public VisTextButton.VisTextButtonStyle createBetLineButtonStyle() {
                VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
                // The cast requires "circle26" to be a TextureRegionDrawable, otherwise a
                // ClassCastException is thrown. tint returns a new drawable, so one region yields
                // all three colours. Down and checked share a colour, so a selected line looks
                // pressed.
                TextureRegionDrawable circle26 = (TextureRegionDrawable) App.getDrawable("circle26");
                style.up						= circle26.tint(new Color(0x4C0D06FF));
                style.down					= circle26.tint(new Color(0xAF3C1CFF));
                style.checked					= circle26.tint(new Color(0xAF3C1CFF));
                style.font						= VisUI.getSkin().getFont("tiny");
                style.fontColor				= new Color(0xFFE900FF);
                return style;
            }

            @Override
            public void layoutUI() throws Exception {
                // Size and position are set before super.layoutUI so that anything the parent
                // derives from slotMachine sees 560x393 centred on (0, 14), which puts its corner
                // at (-280, -182.5).
                slotMachine.setSize(560,393);
                slotMachine.setPosition(0, 14, Align.center);
                super.layoutUI();

                // Both values are read after super.layoutUI, so they include any move it makes.
                // With the placement above, funcLeftX is -280 - 80 = -360 and funcCentY is -182.5
                // + 196.5 = 14.
                float funcLeftX								= slotMachine.getX()-80;
                float funcCentY							    = slotMachine.getY() + slotMachine.getHeight()/2;

                potAmountLabel.setPosition(0, 250);
                potAmountLabel.setAlignment(Align.center);

                betAmountButtons[0].setPosition(-170, -320, Align.center);
                betAmountButtons[1].setPosition(0, -320, Align.center);
                betAmountButtons[2].setPosition(170, -320, Align.center);

                // findActor returns null when no actor carries the name, and setPosition would
                // then throw. Using -funcLeftX puts the three icons at x 360, stacked at y 94, 14
                // and -66, which is 80 apart.
                Actor ic_trophy                                 = findActor("function_ic_trophy");
                ic_trophy.setPosition(-funcLeftX,funcCentY+80, Align.center);
                Actor ic_history                                = findActor("function_ic_history");
                ic_history.setPosition(-funcLeftX,funcCentY, Align.center);
                Actor ic_help                               = findActor("function_ic_help");
                ic_help.setPosition(-funcLeftX, funcCentY-80, Align.center);

                // With funcCentY at 14, bottomY is -204. The coin icon's left edge sits at x 112,
                // and the total bet label starts 20 to its right. The win caption starts at x
                // -270, with its amount 20 to its right.
                float bottomY = funcCentY - 218;

                coinsIcon.setPosition(317-205, bottomY-2, Align.left);
                totalBetLabel.setPosition(coinsIcon.getX()+coinsIcon.getWidth()+20, bottomY,Align.left);

                winLabel.setPosition(0-270, bottomY, Align.left);
                winAmountLabel.setPosition(winLabel.getX()+winLabel.getWidth()+20, bottomY,Align.left);

                // spinRowY is 14 - 270 = -256. With Align.right the x given is the right edge, so
                // a line button 92 wide spans -194 to -102. The currency box then ends 4 before
                // it, spanning -290 to -198. Quick spin starts 10 right of the spin button's edge,
                // and auto spin starts 4 after quick spin.
                float spinRowY = funcCentY-270;
                spinButton.setPosition(0, spinRowY, Align.center);
                selectBetLineButton.setPosition(-10-selectBetLineButton.getWidth(), spinRowY, Align.right);
                currencyCheckBox.setPosition(selectBetLineButton.getX()-currencyCheckBox.getWidth()-4, spinRowY, Align.left);
                quickSpinCheckBox.setPosition(spinButton.getWidth()/2+10, spinRowY, Align.left);
                autoSpinCheckBox.setPosition(quickSpinCheckBox.getWidth()+quickSpinCheckBox.getX()+4, spinRowY, Align.left);

                // The balance button is still built by the parent, with the style from
                // createAvailableBalanceButtonStyle, but it is taken off the panel here, so it is
                // not shown.
                removeActor(availableBalanceButton);
            }

            @Override
            public void addFunctionalButtons(){
                // The trophy and history buttons each fetch a remote list chosen by the key
                // string. The help button shows the payout image through the 3x3 help callback.
                addFunctionalButton("ic_trophy", new ShowSlotRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
                addFunctionalButton("ic_history", new ShowSlotRemoteDataCallback(this, "LIST_HISTORY"));
                addFunctionalButton("ic_help", new ShowSlot3x3HelpCallback(this,"bg_hs_payout.png"));
            }

            @Override
            public Button createQuickSpinCheckBox() {
                // Quick spin, auto spin and the line button all use a width of 92, which the
                // spin-row arithmetic in layoutUI depends on.
                return createHsTaggedCheckbox(App.getString("SLOT.QUICK_SPIN"),"quick_spin_checkbox",92f);
            }

            @Override
            public Button createAutoSpinCheckBox() {
                return createHsTaggedCheckbox(App.getString("SLOT.AUTO_SPIN"),"auto_spin_checkbox",92f);
            }

            @Override
            public Button createSelectBetLineButton() {
                return createHsTaggedButton(App.getString("SLOT.LINE"),92f);
            }

            @Override
            public Button createSpinButton() {
                VisTextButton.VisTextButtonStyle spinStyle= new VisTextButton.VisTextButtonStyle();
                spinStyle.up             = App.getDrawable("btn_spin_hs");
                spinStyle.font         = VisUI.getSkin().getFont("b-xx-large");
                spinStyle.fontColor	= new Color(0x91330AFF);

                VisTextButton spinButtn = new VisTextButton(App.getString("SLOT.SPIN").toUpperCase(), spinStyle);
                // Padding the label cell's bottom raises the SPIN text inside the spin drawable.
                spinButtn.getLabelCell().padBottom(10);
                return spinButtn;
            }

            @Override
            public Button createCurrencyCheckBox() {
                // The currency box swaps the tick images for star and chip images: a checked box
                // shows "hs_spin_star" and an unchecked one shows "hs_spin_chip".
                return createHsTaggedCheckbox(App.getString("SLOT.TYPE"),"currency_checkbox","hs_spin_star","hs_spin_chip",92f);
            }

            private VisCheckBox createHsTaggedCheckbox(String text, String name,float lblWidth){
                return createHsTaggedCheckbox(text,name,"hs_checkbox_on","hs_checkbox_off",lblWidth);
            }

            // The box gets empty text, and the caption is added as a separate child label. Centred
            // at (lblWidth/2, 50) on a box 50 high, the caption straddles the top edge; for a
            // width of 92 its centre is (46, 50). setName lets the box be found later through
            // findActor.
            private VisCheckBox createHsTaggedCheckbox(String text,String name,String checkOnDrawable,String checkOffDrawable,float lblWidth){
                VisCheckBox.VisCheckBoxStyle budgetStyle = new VisCheckBox.VisCheckBoxStyle();
                budgetStyle.checked                            = App.getDrawable(checkOnDrawable);
                budgetStyle.up                                 = App.getDrawable(checkOffDrawable);
                budgetStyle.font                               = VisUI.getSkin().getFont("b-tiny");
                VisCheckBox autoSpinCheckBox                	= new VisCheckBox("", budgetStyle);
                autoSpinCheckBox.setSize(lblWidth, 50);
                VisLabel autoSpinCheckBoxLbl                	= new VisLabel(text, getHsLabelStyle());
                autoSpinCheckBoxLbl.setAlignment(Align.center);
                autoSpinCheckBoxLbl.setPosition(lblWidth/2, 50,Align.center);
                autoSpinCheckBox.addActor(autoSpinCheckBoxLbl);
                autoSpinCheckBox.setName(name);

                return autoSpinCheckBox;
            }

            // This builds the same top-edge caption as the checkbox helper but on a text button.
            // Its own text is empty, so the child label is the only visible caption.
            private VisTextButton createHsTaggedButton(String text,float lblWidth){
                VisLabel selectBetLineLbl = new VisLabel(text, getHsLabelStyle());
                selectBetLineLbl.setPosition(lblWidth/2, 50,Align.center);

                VisTextButton selectBetLineButton = App.createTextButton("", "hs_select_betline", null);
                selectBetLineButton.setSize(lblWidth, 50);
                selectBetLineButton.addActor(selectBetLineLbl);

                return selectBetLineButton;
            }

            private Label.LabelStyle getHsLabelStyle(){
                return VisUI.getSkin().get("b-x-orange-tiny", Label.LabelStyle.class);
            }

            // Amounts are prefixed with "+" after StringUtil formatting. The label is centred on
            // (0, 0), and each animation moves it afterwards.
            protected VisLabel createWinAmountLabel(long amount) {
                String winAmountTxt=   "+"+StringUtil.formatLongMoney(amount);
                VisLabel winAmountLabel 	= new VisLabel(winAmountTxt, "utm-alexander-57");
                winAmountLabel.setPosition(0, 0, Align.center);
                return winAmountLabel;
            }

            // Setting the origin to centre makes the ray spin in place, at one turn every 3
            // seconds. forever never ends on its own, so the ray keeps turning until removeActor
            // detaches the whole group.
            @Override
            public void animateNormalWin(long winAmount) {
                App.playSound("draw");
                VisImage holyswordLigthRay = new VisImage(App.getDrawable("hs_light_ray"));
                holyswordLigthRay.setOrigin(Align.center);
                holyswordLigthRay.setPosition(0, 0, Align.center);
                holyswordLigthRay.addAction(Actions.forever(Actions.rotateBy(360, 3f)));

                Group group = new Group();
                group.addActor(holyswordLigthRay);

                VisLabel winAmountLabel = createWinAmountLabel(winAmount);
                winAmountLabel.setPosition(0, 10, Align.center);
                group.addActor(winAmountLabel);

                // A normal win passes false, false to getEndingDuration, a big win true, false,
                // and a break-jar win false, true. A new Group has zero size, so centring it at
                // (0, 0) leaves its origin at (0, 0).
                group.addAction(Actions.sequence(Actions.delay(getEndingDuration(winAmount, false, false)), Actions.removeActor()));
                group.setPosition(0, 0, Align.center);
                addToRoot(group, false);
            }

            @Override
            public VisTextButton createBetLineDialogSelectButton(String txt) {
                VisTextButton selectButton = new VisTextButton(App.getString(txt).toUpperCase(), "btn_purple");
                selectButton.setSize(172, 60);
                return selectButton;
            }

            @Override
            public BetLineButton createBetLineDialogButton(BetLine betLine) {
                // "box" must be a NinePatchDrawable or the cast throws. The ButtonStyle arguments
                // are up, down and checked, so the button is greyer when idle and lighter when
                // pressed or selected.
                NinePatchDrawable bg = (NinePatchDrawable)App.getDrawable("box");
                Button.ButtonStyle buttonStyle = new Button.ButtonStyle(
                        bg.tint(new Color(0xAAA8A0FF)),
                        bg.tint(new Color(0xFFFCF6FF)),
                        bg.tint(new Color(0xFFFCF6FF)));

                return new BetLineButton(this, betLine, buttonStyle,
                        0xCE8B4AFF, 0x5C2914FF, 0x7C4924FF, 0xEEC000FF);
            }

            @Override
            public Window.WindowStyle createSelectBetLineDialogStyle() {
                // The copy constructor copies the skin's default style, so changes to the returned
                // style leave the shared skin entry unchanged.
                return new Window.WindowStyle(VisUI.getSkin().get("default", Window.WindowStyle.class));
            }

            @Override
            public void animateBigWin(long winAmount) {
                App.playSound("win");
                VisImage holyswordLigthRay = new VisImage(App.getDrawable("hs_light_ray"));
                holyswordLigthRay.setOrigin(Align.center);
                holyswordLigthRay.setPosition(0, 50, Align.center);
                holyswordLigthRay.addAction(Actions.forever(Actions.rotateBy(360, 3f)));

                VisImage bigWinBg = new VisImage(App.getDrawable("big_win"));
                bigWinBg.setOrigin(Align.center);
                bigWinBg.setPosition(0, 50, Align.center);

                // The pulse grows to 110% over 0.25 seconds and shrinks back over another 0.25, a
                // 0.5-second cycle around the centre origin.
                bigWinBg.addAction(Actions.forever(
                        Actions.sequence(
                        Actions.scaleTo(1.1f, 1.1f,.25f),
                        Actions.scaleTo(1.f, 1.f,.25f))));

                VisLabel winAmountLabel = createWinAmountLabel(winAmount);
                winAmountLabel.setPosition(0, -100, Align.center);

                Group group = new Group();
                group.addActor(holyswordLigthRay);
                group.addActor(bigWinBg);
                group.addActor(winAmountLabel);

                group.addAction(Actions.sequence(Actions.delay(getEndingDuration(winAmount, true,false)), Actions.removeActor()));
                // This centres the big-win group on the machine. With the placement from layoutUI
                // that is (-280 + 280, -182.5 + 196.5), which is (0, 14).
                group.setPosition(slotMachine.getWidth()/2+slotMachine.getX(), slotMachine.getHeight()/2+slotMachine.getY(), Align.center);
                addToRoot(group, false);
            }

            @Override
            public void animateBreakJar(long winAmount) {
                App.playSound("win");
                Group group = new Group();

                Group groupLight = new Group();

                VisImage holyswordLigthRay = new VisImage(App.getDrawable("hs_light_ray"));
                holyswordLigthRay.setPosition(0, 0, Align.center);
                groupLight.addActor(holyswordLigthRay);

                VisImage bigLigthRay = new VisImage(App.getDrawable("big_light_ray"));
                bigLigthRay.setOrigin(Align.center);
                bigLigthRay.setPosition(0, 0, Align.center);
                bigLigthRay.addAction(Actions.forever(Actions.rotateBy(360, 3f)));
                groupLight.addActor(bigLigthRay);

                VisImage bigWinBg = new VisImage(App.getDrawable("hs_break_jar"));
                bigWinBg.setPosition(0, 0, Align.center);

                VisImage breakJarstar = new VisImage(App.getDrawable("star_break_jar"));
                // bigWinBg is centred on (0, 0), so its top edge is at half its height. Aligning
                // the star's bottom there rests the star on top of the background.
                breakJarstar.setPosition(0, (bigWinBg.getY()+bigWinBg.getHeight()), Align.bottom);
                groupLight.addActor(breakJarstar);
                // Children draw in the order they are added, so the background is drawn over the
                // star and the rays wherever they overlap.
                groupLight.addActor(bigWinBg);

                // groupLight has zero size and default origin (0, 0), so it scales about (0, 0),
                // the point all its children are centred on, and the pulse stays in place.
                groupLight.addAction(Actions.forever(
                        Actions.sequence(
                                Actions.scaleTo(1.1f, 1.1f,.25f),
                                Actions.scaleTo(1.f, 1.f,.25f))));
                group.addActor(groupLight);

                group.setPosition(0, 0, Align.center);

                VisLabel winAmountLabel = createWinAmountLabel(winAmount);
                winAmountLabel.setPosition(0, -100, Align.center);
                group.addActor(winAmountLabel);

                group.addAction(Actions.sequence(Actions.delay(getEndingDuration(winAmount, false,true)), Actions.removeActor()));

                addToRoot(group, false);
            }

            @Override
            public void presentCurrentPromotion() {
                super.presentCurrentPromotion();

                // Positions are applied only after super.presentCurrentPromotion, so they replace
                // whatever the parent set. The container and the hour, day and countdown actors
                // are each checked for null before use.
                if (promotionContainer!=null) {
                    Actor promotionHour = promotionContainer.findActor("promotion_hour");
                    if (promotionHour!=null) {
                        promotionHour.setPosition(188, 170, Align.right);
                    }
                    Actor promotionDay = promotionContainer.findActor("promotion_day");
                    if (promotionDay!=null) {
                        promotionDay.setPosition(302, 170, Align.right);
                    }
                    Actor promotionRate = promotionContainer.findActor("promotion_rate");
                    promotionRate.setPosition(-226, 175, Align.center);
                    Actor promotionCountdown = promotionContainer.findActor("promotion_countdown");
                    if (promotionCountdown!=null) {
                        promotionCountdown.setPosition(220, 170, Align.center);
                    }
                }
            }

            @Override
            public String getCode() {
                return "holy_sword";
            }
            @Override
            public String getFunctionalButtonBg() {
                return "btn_circle_black";
            }

            @Override
            public int getFunctionalButtonFgColor() {
                return 0xFF7727FF;
            }

            @Override
            public float getMachineHSpace() {
                return 186.6f;
            }
            @Override
            public float getMachineVSpace() {
                return 131;
            }

            @Override
            public int getLineButtonHPad() {
                return 12;
            }

            @Override
            public int getLineButtonVPad() {
                return -12;
            }
        };
    }

    @Override
    protected void layoutUI(boolean bn) throws Exception {
        super.layoutUI(bn);
        // The close button goes at x 310 and 70 below half the background's height; a background
        // 600 high would put it at y 230. This runs after super.layoutUI so it overrides the
        // parent's placement.
        closeButton.setPosition(5+305, (slotPanel.bg.getHeight())/2-70, Align.center);

    }

    /**
     * This uses the same background as getFunctionalButtonBg, so the close button matches the
     * functional buttons.
     */
    @Override
    protected String getCloseButtonBg() {
        return "btn_circle_black";
    }

    @Override
    protected int getCloseButtonFgColor() {
        // This is the same orange as getFunctionalButtonFgColor, so the close icon shares the
        // functional buttons' colour.
        return 0xFF7727FF;
    }
}

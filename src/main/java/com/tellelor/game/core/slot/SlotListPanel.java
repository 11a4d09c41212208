/*
 * Base table for a slot list screen: it holds bet, currency, promotion and reel state for
 * subclasses and builds the background and the star balance button. init must run before anything
 * reads availableBalance, and layoutUI rebuilds the children from scratch on each call.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.ui.AnimatedNumberButton;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.List;

public abstract class SlotListPanel extends VisTable {
    /**
     * Default stake and currency, used until a subclass changes them.
     */
    public int betAmount = 100;
    public int currency = App.CURRENCY_STAR;
    public Button betAmountButton;
    public Button[] betAmountButtons;
    public Promotion currentPromotion;
    public Group promotionContainer;
    protected Button autoSpinCheckbox;
    protected VisTextButton selectBetLineButton;
    CPlayer player;
    public List<Button> betLineButtons;
    private float spinExtraDuration;
    private boolean spinning = false;

    public VisImage bg;
    public AnimatedNumberButton availableBalance;
    public Drawable[] symbols;
    public SlotMachine slotMachine;

    public AnimatedNumberLabel potAmountLabel;



    public SlotListPanel() {
        bg = new VisImage(App.getDrawable("login_bg"));

    }

    public void init() {
        availableBalance = createAvailableButton();
        CPlayer player = App.getCPlayer();
        availableBalance.setValue(player.getStarAvailableBalance());
    }

    public void layoutUI() throws Exception {
        // Clearing first lets layoutUI run repeatedly without stacking duplicate backgrounds.
        clearChildren();
        bg.setPosition(0, 0, Align.center);
        addActor(bg);

    }

    public AnimatedNumberButton createAvailableButton() {
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        // tint returns a new drawable, so the packed RGBA colour changes this button only and not
        // the shared drawable.
        style.up = ((TextureRegionDrawable) App.getDrawable("bg_available_amount")).tint(new Color(0xd70028ff));
        style.font = VisUI.getSkin().getFont("b-xx-large");
        // On the first init availableBalance is still null, so the button starts at 0. A later
        // init starts the new button from the old value before setValue moves it to the player's
        // star balance.
        return new AnimatedNumberButton(availableBalance != null ? availableBalance.getValue() : 0 , style);
    }

}

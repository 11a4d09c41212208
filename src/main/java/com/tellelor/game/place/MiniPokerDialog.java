/*
 * Runs a draggable mini poker slot dialog: a reel strip of card symbols, three bet buttons, a
 * chip/star toggle, an auto-spin box and a lever-style spin button. A spin press runs
 * spinCallback, which animates the lever and button and calls spin() mid-animation. spin() checks
 * and deducts the balance, sends MINI_POKER.SPIN, and on the reply starts the reels and schedules
 * the pot and win display. When the reels stop, spinningChanged calls autoSpin, which schedules
 * spinCallback again while auto-spin stays checked. The pot amount is polled about every five
 * seconds while the dialog is visible, and lastRetrievePotAmountTime is shared by the poll and the
 * spin reply so an older value does not overwrite a newer one.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowMiniPokerHelpCallback;
import com.tellelor.game.callback.ShowMiniPokerRemoteDataCallback;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.playingcard.PlayingCardSprite;
import com.tellelor.game.core.slot.SlotMachine;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.io.IOException;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class MiniPokerDialog extends NakedDialog {
    /**
     * Background texture loaded in the constructor; setStage disposes it when the dialog is taken
     * off its stage.
     */
    private Texture texture;
    private VisImage bg;
    /**
     * Card drawables, shared by the slot machine and the help callback.
     */
    public Drawable[] cardSymbols;
    private SlotMachine slotMachine;

    private Button[] betAmountButtons;
    private ButtonGroup betAmountButtonGroup;
    private AnimatedNumberLabel potAmountLabel;
    private VisCheckBox currencyCheckBox;
    private Button historyButton;
    private Button listJarBreakLogButton;
    private Button helpButton;
    private VisCheckBox autoSpinCheckBox;
    private VisImageButton spinButton;
    private VisImage btnSpinHandler;
    private int btnSpinHandlerPadding;
    /**
     * Delay in seconds before the next auto spin once the reels stop; each spin reply sets it to
     * 2.5 on a win and 1 otherwise, and it is 0 until the first reply.
     */
    private float spinExtraDuration;
    private VisImageButton closeButton;

    /**
     * Millisecond time of the last pot request or of the last pot value taken from a spin reply;
     * the poll skips while this is under 5000 ms old.
     */
    private long lastRetrievePotAmountTime;

    /**
     * Shared by the spin button click and by autoSpin, so manual and automatic spins take the same
     * guarded path.
     */
    private Callback spinCallback = new Callback() {
        @Override
        public void call() {
            // While the button's press animation is still running, a second click or scheduled
            // auto spin is ignored, so spin() runs at most once per press.
            if (spinButton.hasActions())
                return;
            if (slotMachine.isSpinning())
                return;
            float spinTargetX = spinButton.getX();
            // Target lies half the button height plus twice the handler's span above its origin,
            // plus padding, below the current Y; with the handler at height 100, origin Y 20 and
            // padding 8 that is (100 - 20 + 8) * 2 = 176 extra pixels down.
            float spinTargetY = spinButton.getY() - spinButton.getHeight() / 2 - (btnSpinHandler.getHeight() - btnSpinHandler.getOriginY() + btnSpinHandlerPadding)*2;
            // Flipping scaleY to -1 mirrors the handler about its pivot (origin Y 20), then
            // restores it, so it reads as a pulled lever.
            btnSpinHandler.addAction(Actions.sequence(
                    Actions.scaleTo(1, -1, 0.15f, Interpolation.sineIn),
                    Actions.scaleTo(1, 1, 0.25f)
            ));
            // spin() runs only once the button reaches the bottom, between the two moves; any
            // exception goes to App.handleException inside the runnable so the sequence still
            // moves the button to Y -16.
            spinButton.addAction(Actions.sequence(
                    Actions.moveTo(spinTargetX, spinTargetY, 0.15f, Interpolation.sineIn),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                spin();
                            } catch (Exception e) {
                                App.handleException(e);
                            }
                        }
                    }),
                    Actions.moveTo(spinTargetX, -16, 0.25f)
            ));
        }
    };


    public MiniPokerDialog() {
        Preferences prefs = getPreferences();
        // Defaults of 100 and chips apply when nothing is stored yet.
        final int betAmount = prefs.getInteger("betAmount", 100);
        final int currency = prefs.getInteger("currency", App.CURRENCY_CHIP);

        this.cardSymbols = new PlayingCardSprite(App.getAtlas(), 1f, 1f, 1f).getDrawables();

        int symbolWidth = Math.round(cardSymbols[0].getMinWidth() * 0.7f);
        int symbolHeight = Math.round(cardSymbols[0].getMinHeight() * 0.7f);

        symbolWidth += 2*4;

        // bg
        texture = App.loadInternalTexture("bg_minipoker.png");
        bg = new VisImage(texture);
        // Dragging the background moves the whole dialog and brings it in front of sibling actors.
        App.applyDragHandler(
                bg,
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        MiniPokerDialog.this.toFront();
                    }
                },
                null
        );
        // Children are centred on the dialog's local origin; resize() then centres the dialog
        // itself on screen.
        bg.setPosition(0, 0, Align.center);

        // When the reels stop, the next auto spin is chained after spinExtraDuration; failures
        // here are only printed.
        slotMachine = new SlotMachine(cardSymbols, 5, 0.7f, Align.center, symbolWidth, symbolHeight) {
            @Override
            protected void spinningChanged() {
                super.spinningChanged();
                if (!isSpinning()) {
                    try {
                        autoSpin(spinExtraDuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        slotMachine.pack();
        slotMachine.setPosition(-28, -80, Align.center);


        betAmountButtons = new Button[getBetAmountValues().length];
        betAmountButtonGroup = new ButtonGroup<Button>();

        // One style object is shared by all bet buttons.
        VisCheckBox.VisCheckBoxStyle style = new VisCheckBox.VisCheckBoxStyle();
        style.up = App.getDrawable("btn_white_gray");
        style.checked = App.getDrawable("btn_amount_blue");
        style.font = VisUI.getSkin().getFont("b-medium");
        style.fontColor = Color.BLACK;
        style.checkedFontColor = Color.WHITE;

        for (int i = 0; i < betAmountButtons.length; i++) {
            final int amount = getBetAmountValues()[i];

            final VisCheckBox button = new VisCheckBox(StringUtil.formatMoney(amount), style);

            // The amount lives in the user object; spin, retrievePotAmount and the click handler
            // read it back from the group's checked button.
            button.setUserObject(amount);
            App.addClickCallback(button, new Callback() {
                @Override
                public void call() {
                    // save bet amount value to preferences
                    int checkedAmount = (Integer) betAmountButtonGroup.getChecked().getUserObject();
                    Preferences prefs = getPreferences();
                    prefs.putInteger("betAmount", checkedAmount);
                    prefs.flush();

                    // The pot depends on bet and currency, so it is fetched again right away.
                    retrievePotAmount();
                }
            });
            button.setSize(137, 55);
            betAmountButtonGroup.add(button);
            betAmountButtons[i] = button;


            // ButtonGroup checks the first added button by default, so a stored amount matching
            // none of the values leaves 100 selected.
            if (amount == betAmount) {
                button.setChecked(true);
            }
        }
        // Buttons sit 158 pixels apart in a row, at X -178, -20 and 138.
        betAmountButtons[0].setPosition(-178, -208, Align.center);
        betAmountButtons[1].setPosition(-178 + 158, -208, Align.center);
        betAmountButtons[2].setPosition(-178 + 158*2, -208, Align.center);

        potAmountLabel = new AnimatedNumberLabel(0L, "b-x-large");
        potAmountLabel.setSize(240, 36);
        potAmountLabel.setPosition(-178 + 158, 46, Align.center);
        potAmountLabel.setColor(Color.YELLOW);
        potAmountLabel.setAlignment(Align.center);

        VisCheckBox.VisCheckBoxStyle currencyStyle = new VisCheckBox.VisCheckBoxStyle();
        currencyStyle.checked = App.getDrawable("ic_star_l");
        currencyStyle.up = App.getDrawable("ic_chip_l");
        currencyStyle.font = VisUI.getSkin().getFont("b-tiny");
        currencyCheckBox = new VisCheckBox("", currencyStyle);
        // Checked means star, unchecked means chip; getCurrency and the outgoing messages use the
        // same mapping.
        currencyCheckBox.setChecked(currency == App.CURRENCY_STAR);
        currencyCheckBox.setSize(60, 60);
        App.addClickCallback(currencyCheckBox, new Callback() {
            @Override
            public void call() {
                Preferences prefs = getPreferences();
                prefs.putInteger("currency", currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP);
                prefs.flush();

                retrievePotAmount();
            }
        });

        // Left column sits 32 pixels outside the background's left edge, with controls stacked at
        // Y -140, -76, -12 and 56.
        float leftX = -bg.getWidth()*0.5f - 32;
        historyButton = createFunctionalButton("ic_history", leftX, -76, new ShowMiniPokerRemoteDataCallback(this, "LIST_HISTORY"));
        listJarBreakLogButton = createFunctionalButton("ic_trophy", leftX, -12, new ShowMiniPokerRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
        helpButton = createFunctionalButton("ic_help", leftX, -140, new ShowMiniPokerHelpCallback(cardSymbols));
        currencyCheckBox.setPosition(leftX, 56, Align.center);

        autoSpinCheckBox = new VisCheckBox("");
        autoSpinCheckBox.setSize(64, 52);
        autoSpinCheckBox.setPosition(294, -200, Align.center);
        VisLabel autoLabel = new VisLabel(App.getString("SLOT.AUTO_SPIN"), "b-tiny");
        autoLabel.setAlignment(Align.center);
        autoLabel.setPosition(autoSpinCheckBox.getWidth()*0.5f, -8, Align.center);
        autoSpinCheckBox.addActor(autoLabel);
        // Checking the box disables the other controls and starts a spin with no delay; unchecking
        // only re-enables them, and the chain stops because autoSpin tests the box each time.
        App.addClickCallback(autoSpinCheckBox, new Callback() {
            @Override
            public void call() {
                updateButtonsState();
                autoSpin(0);
            }
        });

        btnSpinHandlerPadding = 8;
        Drawable btnSpinDrawable = App.getDrawable("spin_button");
        Drawable btnSpinHandlerDrawable = App.getDrawable("spin_handler");
        spinButton = new VisImageButton(btnSpinDrawable);
        spinButton.setSize(btnSpinDrawable.getMinWidth(), btnSpinDrawable.getMinHeight());
        App.addClickCallback(spinButton, spinCallback);
        // Button is centred so its bottom area rests on the handler, which is centred at Y -52;
        // with a handler drawable 100 high the centre Y is 50 - 52 + 8 = 6.
        spinButton.setPosition(292, btnSpinHandlerDrawable.getMinHeight()*0.5f - 52 + btnSpinHandlerPadding, Align.center);

        btnSpinHandler = new VisImage(btnSpinHandlerDrawable);
        btnSpinHandler.setPosition(292, -52, Align.center);
        btnSpinHandler.setSize(20, 100);
        // Pivot for the lever flip in spinCallback.
        btnSpinHandler.setOrigin(10, 20);

        closeButton = App.createCirclePurpleButton("ic_close", new Callback() {
            @Override
            public void call() {
                hide();
            }
        });
        closeButton.setPosition(280, bg.getHeight()/2 - 150, Align.center);

        // retrieve pot amount every 5 seconds
        addAction(Actions.forever(Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // The forever action ticks every 5 seconds, but a bet change, currency
                        // change or spin reply in the last 5000 ms makes this tick skip.
                        if (System.currentTimeMillis() - lastRetrievePotAmountTime < 5000) {
                            return;
                        }

                        // Walks up through every ancestor; if the dialog or any parent is hidden,
                        // no request is sent.
                        Group parent = MiniPokerDialog.this;
                        while (parent != null) {
                            if (!parent.isVisible()) {
                                return;
                            }
                            parent = parent.getParent();
                        }

                        retrievePotAmount();
                    }
                }),
                Actions.delay(5f)
        )));
    }

    /**
     * Sends one spin request and, on the reply, starts the reels and schedules the pot update and
     * win effects 2.5 seconds later.
     */
    private void spin() throws Exception {
        if (slotMachine.isSpinning()) {
            return;
        }

        final CPlayer cPlayer = App.getCPlayer();
        // Relies on the group always having one checked bet button.
        final int betAmount = (Integer)betAmountButtonGroup.getChecked().getUserObject();
        final boolean byStar = currencyCheckBox.isChecked();

        long currentBalance = byStar ? cPlayer.getStarAvailableBalance() : cPlayer.getChipAvailableBalance();
        // Compares against the available balance; on shortfall it shows a message naming the
        // currency, turns auto-spin off and re-enables the controls, which ends any auto-spin
        // chain.
        if (currentBalance < betAmount) {
            String currencyName = App.getString(byStar ? "STAR" : "CHIP");
            displayMessage(StringUtil.replaceAll(App.getString("SLOT.BALANCE_NOT_ENOUGH"), "$currency$", currencyName));
            autoSpinCheckBox.setChecked(false);
            updateButtonsState();
            return;
        }

        // The bet is subtracted from the local total balance before the server answers.
        if (byStar) {
            cPlayer.setStarBalance(cPlayer.getStarBalance() - betAmount);
        } else {
            cPlayer.setChipBalance(cPlayer.getChipBalance() - betAmount);
        }

        // Body is the currency byte followed by the bet int; retrievePotAmount writes the same two
        // fields in the opposite order.
        OutboundMessage outboundMessage = new OutboundMessage("MINI_POKER.SPIN");
        outboundMessage.writeByte((byte) (byStar ? App.CURRENCY_STAR : App.CURRENCY_CHIP));
        outboundMessage.writeInt(betAmount);
        App.send(outboundMessage, new ResponseProcessor() {
            @Override
            public void process(InboundMessage inboundMessage) throws Exception {
                // Fields must be read in this order: card ids, band type, one unused int, win
                // amount, pot amount and the jar-break flag.
                byte[] resultIds = inboundMessage.readBytes();
                final byte bandType = inboundMessage.readByte();
                inboundMessage.readInt();
                final long winAmount = inboundMessage.readLong();
                final long potAmount = inboundMessage.readLong();
                final boolean breakJar = inboundMessage.readByte() == 1;

                // A winning spin gets a longer pause before the next auto spin.
                MiniPokerDialog.this.spinExtraDuration = (winAmount > 0) ? 2.5f : 1f;

                // If a poll or a bet or currency change happens during the 2.5 second wait, the
                // timestamp no longer matches and this older pot value is dropped; otherwise it is
                // shown and restarts the 5 second poll wait.
                final long spinRetrievePotAmountTime = lastRetrievePotAmountTime;
                App.schedule(new Callback() {
                    @Override
                    public void call() {
                        if (lastRetrievePotAmountTime == spinRetrievePotAmountTime) {
                            potAmountLabel.setValue(potAmount);
                            lastRetrievePotAmountTime = System.currentTimeMillis();
                        }

                        if (winAmount > 0) {
                            if (breakJar) {
                                // Jar-break effect: rotating rays, a break-jar image and the win
                                // amount scale in over 1.5 s, hold 2 s, scale out over 1.5 s and
                                // are removed.
                                Group container = new Group();

                                VisImage rayLight = new VisImage(App.getDrawable("hs_light_ray"));
                                rayLight.setPosition(0, 0, Align.center);
                                rayLight.addAction(Actions.forever(Actions.rotateBy(360, 3f)));
                                rayLight.setOrigin(Align.center);
                                container.addActor(rayLight);

                                VisImage breakJar = new VisImage(App.getDrawable("break_jar"));
                                breakJar.setOrigin(Align.center);
                                breakJar.setPosition(0, 0, Align.center);
                                container.addActor(breakJar);

                                Label.LabelStyle winAmountLabelStyle = new Label.LabelStyle();
                                winAmountLabelStyle.font = VisUI.getSkin().getFont("font-robo-48-fire");
                                VisLabel winAmountLabel = new VisLabel("+" + StringUtil.formatLongMoney(winAmount), winAmountLabelStyle);
                                winAmountLabel.setPosition(0, -100, Align.center);
                                container.addActor(winAmountLabel);

                                container.setPosition(0, -50, Align.center);
                                container.addAction(sequence(
                                        scaleTo(0, 0),
                                        scaleTo(1, 1, 1.5f),
                                        delay(2f),
                                        scaleTo(0, 0, 1.5f),
                                        Actions.removeActor()
                                ));

                                addToRoot(container, false);
                            } else {
                                // The band image is chosen by appending the band type to the
                                // drawable name; it rises 48 pixels over 2 seconds and is removed,
                                // with the win shown as a message.
                                VisImage band = new VisImage(App.getDrawable("poker_band@" + bandType));
                                band.setOrigin(Align.center);
                                band.setPosition(0, 8, Align.center);
                                band.addAction(Actions.sequence(
                                        Actions.moveBy(0, 48, 2f),
                                        Actions.removeActor()
                                ));
                                addToRoot(band, false);

                                displayMessage("+" + StringUtil.formatMoney(winAmount));
                            }
                        }
                    }
                }, 2.5f);

                // Each reel gets a one-element array holding the card it should land on, after
                // mapping the server ids with CardUtil.
                final byte[] cardIds = CardUtil.svrIdsToIds(resultIds);
                byte[][] animationIds = new byte[cardIds.length][];
                for (int i=0; i<animationIds.length; i++) {
                    animationIds[i] = new byte[] {
                            cardIds[i]
                    };
                }
                slotMachine.spin(12, 40, 0.2f, animationIds);
            }
        }, true, true);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage == null) {
            texture.dispose();
        }
    }

    @Override
    public void resize(boolean animated) {
        super.resize(animated);

        // Centres the dialog on the client area, shifted 50 pixels up.
        setPosition(App.clientHW, App.clientHH + 50, Align.center);
    }

    @Override
    protected void layoutUI(boolean animated) {
        addToRoot(bg, true);
        for (Button button : betAmountButtons) {
            addToRoot(button, true);
        }
        addToRoot(autoSpinCheckBox, true);
        addToRoot(btnSpinHandler, true);
        addToRoot(spinButton, true);
        addToRoot(currencyCheckBox, true);
        addToRoot(historyButton, true);
        addToRoot(listJarBreakLogButton, true);
        addToRoot(helpButton, true);
        addToRoot(closeButton, true);

        addToRoot(potAmountLabel, false);
        addToRoot(slotMachine, false);
    }

    private Button createFunctionalButton(String icon, float x, float y, Callback callback) {
        VisImageButton button = App.createCirclePurpleButton(icon, callback);
        button.setPosition(x, y, Align.center);
        return button;
    }

    /**
     * Called with 0 from the auto-spin box and with spinExtraDuration when the reels stop; does
     * nothing unless auto-spin is checked.
     */
    private void autoSpin(float delay) {
        if (autoSpinCheckBox.isChecked()) {
            App.schedule(spinCallback, delay);
        }
    }

    /**
     * Sends the bet int then the currency byte and shows the returned long as the pot; the
     * timestamp is set when the request is sent, not when the reply arrives.
     */
    public synchronized void retrievePotAmount() {
        try {
            final int betAmount = (Integer)betAmountButtonGroup.getChecked().getUserObject();
            OutboundMessage outboundMessage = new OutboundMessage("MINI_POKER.GET_POT_AMOUNT");
            outboundMessage.writeInt(betAmount);
            outboundMessage.writeByte((byte) (currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP));
            App.send(outboundMessage, new ResponseProcessor() {
                @Override
                public void process(InboundMessage inboundMessage) throws Exception {
                    potAmountLabel.setValue(inboundMessage.readLong());
                }
            }, false, false);
            lastRetrievePotAmountTime = System.currentTimeMillis();
        } catch (IOException e) {
            App.handleException(e);
        }
    }

    /**
     * While auto-spin is checked, bet, spin and currency controls are disabled so the settings
     * cannot change between chained spins; history, jackpot log, help and close stay usable.
     */
    public void updateButtonsState() {
        for (Button button : betAmountButtons) {
            setButtonEnabled(button, !autoSpinCheckBox.isChecked());
        }
        setButtonEnabled(spinButton, !autoSpinCheckBox.isChecked());
        setButtonEnabled(currencyCheckBox, !autoSpinCheckBox.isChecked());
    }

    /**
     * Both are set: the disabled flag drives the disabled look and state, while Touchable.disabled
     * stops the actor receiving input at all.
     */
    public void setButtonEnabled(Button button, boolean enabled) {
        button.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
        button.setDisabled(!enabled);
    }

    /**
     * Display-only actors are made non-touchable so touches reach the controls underneath.
     */
    public void addToRoot(Actor ui, boolean interactive) {
        addActor(ui);
        if (!interactive) {
            ui.setTouchable(Touchable.disabled);
        }
    }

    public int getCurrency() {
        return currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP;
    }

    /**
     * Returns a new array on each call; its length must stay three to match the fixed button
     * positions.
     */
    public int[] getBetAmountValues() {
        return new int[] {100, 1000, 10000};
    }

    public Preferences getPreferences() {
        return Gdx.app.getPreferences("mini_poker");
    }

    /**
     * Shows a wrapped 520-pixel message that scales in over 1 s, holds 2 s, then fades out while
     * growing to double size over 1 s before removal.
     */
    public void displayMessage(String message) {
        VisLabel messageLabel = new VisLabel(message, "b-x-large");
        messageLabel.setAlignment(Align.center);
        messageLabel.setWrap(true);
        messageLabel.setWidth(520);
        messageLabel.setHeight(messageLabel.getPrefHeight());
        messageLabel.setPosition(0, 0, Align.center);
        // Sets the label colour from a packed RGBA8888 value.
        messageLabel.getColor().set(0x9999ccff);

        VisImage bg = new VisImage("message_bg");
        // Background is 64 pixels taller than the wrapped text, 32 above and 32 below.
        bg.setHeight(messageLabel.getHeight() + 64);
        bg.setPosition(0, 0, Align.center);

        Group messageContainer = new Group();
        // The empty group's centre is (0, 0) and both children are centred there, so scaling grows
        // from the message's middle.
        messageContainer.setOrigin(Align.center);
        messageContainer.addActor(bg);
        messageContainer.addActor(messageLabel);
        messageContainer.setPosition(0, -80);
        // Starts at zero scale so the message never shows at full size before its animation
        // begins.
        messageContainer.setScale(0, 0);
        addActor(messageContainer);

        messageContainer.addAction(sequence(
                scaleTo(0, 0),
                scaleTo(1, 1, 1),
                delay(2),
                parallel(
                    alpha(0, 1),
                    scaleTo(2, 2, 1)
                ),
                Actions.removeActor()
        ));
        // The message ignores input so it does not block the controls while it is on screen.
        messageContainer.setTouchable(Touchable.disabled);
    }
}

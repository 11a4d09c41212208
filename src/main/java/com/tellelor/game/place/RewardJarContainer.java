/*
 * Builds the collapsible reward-jar panel: three bet-size toggles above four jar rows, each
 * showing a pot value and opening a game through its callback. The chosen bet size is kept in
 * currentAmount and in preferences. retrievePotAmount asks the server for every pot and writes
 * only the values for that bet size into labels it finds by actor name. Pots refresh when the
 * panel opens, when the bet changes, and on a repeating action throttled by
 * lastRetrievePotAmountTime.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.HolySwordCallback;
import com.tellelor.game.callback.MiniPokerCallback;
import com.tellelor.game.callback.ShowAladdinDialogCallback;
import com.tellelor.game.callback.SlotGameSelectionCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class RewardJarContainer extends FloatAccordion {
    private int currentAmount;
    /**
     * Stamped when a request is sent, not when its reply arrives. A refresh caused by opening the
     * panel or changing the bet also delays the next timed refresh.
     */
    private long lastRetrievePotAmountTime;

    public RewardJarContainer() {
        super("reward_jar");
    }

    @Override
    public Group createContent() {
        final ButtonGroup group = new ButtonGroup();
        // bet amount group
        Table lobbyBetAmountGroup = new VisTable().background("btn_purple");
        lobbyBetAmountGroup.pad(2, 1, 2, 1).defaults().space(1);
        // Falls back to 100 when no bet size was stored; each button compares itself with this
        // value.
        currentAmount = getPreferences().getInteger("betAmount", 100);
        addBetAmountButton(100, "100", currentAmount, lobbyBetAmountGroup, group);
        addBetAmountButton(1000, "1K", currentAmount, lobbyBetAmountGroup, group);
        addBetAmountButton(10000, "10K", currentAmount, lobbyBetAmountGroup, group);

        // Here key is "reward_jar", so this uses the "reward_jar_bg" drawable and the rows use
        // "reward_jar_row_bg".
        final Table content = new VisTable().background(key + "_bg").pad(36, 18, 20, 18);
        content.defaults().space(8);
        content.add(lobbyBetAmountGroup).pad(8).row();
        addJarButton(content, "MINI_POKER", new MiniPokerCallback());
        addJarButton(content, "HOLY_SWORD", new HolySwordCallback());
        addJarButton(content, "EXPLORING_EGYPT", new SlotGameSelectionCallback());
        addJarButton(content, "ALADDIN", new ShowAladdinDialogCallback());
        content.pack();
        // offset
        content.setTransform(true);
        content.setOrigin(Align.top);
        content.setPosition(0, -24, Align.top);
        // refresh pot amounts periodically while the content is visible, at most once per 5 seconds
        addAction(Actions.forever(Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() - lastRetrievePotAmountTime < 5000) return;
                        // Walks from content up to the root; a hidden ancestor anywhere on the
                        // chain skips this run.
                        Group group = content;
                        while (group != null) {
                            if (!group.isVisible()) return;
                            group = group.getParent();
                        }
                        retrievePotAmount(true);
                    }
                }),
                Actions.delay(10)
        )));
        return content;
    }

    private void addBetAmountButton(int amount, String text, int selectedAmount, Table table, ButtonGroup<Button> group) {
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        style.font = VisUI.getSkin().getFont("b-medium");
        style.fontColor = Color.LIGHT_GRAY;
        style.overFontColor = Color.WHITE;
        style.checkedFontColor = Color.YELLOW;
        style.checked = App.getDrawable("btn_blue");
        VisTextButton button = new VisTextButton(text, style);
        App.addClickCallback(button, new Callback() {
            @Override
            public void call() {
                // The field is what the next reply is matched against, and the flushed preference
                // persists the choice. The refresh is unanimated, so labels jump straight to the
                // new bet's pots.
                currentAmount = amount;
                Preferences preferences = getPreferences();
                preferences.putInteger("betAmount", currentAmount);
                preferences.flush();
                retrievePotAmount(false);
            }
        });
        // Set before joining the group, because the group reads the checked state on add and keeps
        // one button checked.
        if (selectedAmount == amount) button.setChecked(true);
        table.add(button).size(96, 48);
        group.add(button);
    }

    private void addJarButton(Table table, String name, final Callback callback) {
        final Button button = App.createImageButton(key + "_row_bg", new Callback() {
            @Override
            public void call() throws Exception {
                // Collapses the panel before running the game callback.
                state = 0;
                updateState();
                callback.call();
            }
        });
        // For example, "MINI_POKER" gives the icon "ic_mini_poker", the text
        // App.getString("MINI_POKER") and the actor name "MINI_POKER_POT_VALUE" that reply entries
        // look up.
        VisImage icon = new VisImage("ic_" + name.toLowerCase());
        AnimatedNumberLabel amountLabel = new AnimatedNumberLabel(0L, "small");
        amountLabel.setColor(new Color(0xe9cb3cff));
        amountLabel.setWidth(192);
        VisLabel nameLabel = new VisLabel(App.getString(name), "small");
        nameLabel.setColor(new Color(0xc6c8ddff));
        nameLabel.setWidth(192);
        // Positions are relative to the row height: icon centred at x 28, name 14 above the
        // middle, amount 14 below.
        icon.setPosition(28, button.getHeight() / 2, Align.center);
        nameLabel.setPosition(80, button.getHeight() / 2 + 14, Align.left);
        amountLabel.setPosition(80, button.getHeight() / 2 - 14, Align.left);
        button.addActor(icon);
        button.addActor(nameLabel);
        button.addActor(amountLabel);
        amountLabel.setName(name + "_POT_VALUE");
        table.add(button).padLeft(16).row();
    }

    private synchronized void retrievePotAmount(final boolean animate) {
        try {
            OutboundMessage request = new OutboundMessage("GET_AVAILABLE_POT");
            request.writeByte((byte) App.CURRENCY_STAR);
            App.send(request, new ResponseProcessor() {
                @Override
                public void process(InboundMessage response) throws Exception {
                    // Reply layout: a byte entry count, then for each entry an ASCII name, a byte
                    // pair count and that many int bet, long pot pairs.
                    byte count = response.readByte();
                    for (int i = 0; i < count; i++) {
                        String name = response.readAscii();
                        AnimatedNumberLabel amountLabel = (AnimatedNumberLabel) content.findActor(name + "_POT_VALUE");
                        byte sizeCount = response.readByte();
                        // Every pair is read even without a match or label, so the stream stays
                        // aligned for the next entry. Only the pair equal to currentAmount at
                        // reply time is shown.
                        for (int j = 0; j < sizeCount; j++) {
                            int betValue = response.readInt();
                            long value = response.readLong();
                            if (betValue == currentAmount) {
                                if (amountLabel != null) {
                                    amountLabel.setValue(value);
                                    if (!animate) amountLabel.finishAnimation();
                                }
                            }
                        }
                    }
                }
            }, false, false);
            lastRetrievePotAmountTime = System.currentTimeMillis();
        } catch (Exception e) {
            App.handleException(e);
        }
    }

    @Override
    public void updateState() {
        // Cancels a half-finished open or close, including its pending removal, so reopening
        // mid-collapse grows from the current scale.
        content.clearActions();
        if (state == 1) {
            retrievePotAmount(false);
            addActorAt(0, content);
            content.addAction(Actions.scaleTo(1, 1, 0.25f));
        } else if (state == 0) {
            // Removal happens only after the 0.25 s shrink completes.
            content.addAction(Actions.sequence(Actions.scaleTo(0, 0, 0.25f), Actions.removeActor()));
        }
    }
}

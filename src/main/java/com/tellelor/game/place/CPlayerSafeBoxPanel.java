/*
 * Lets a verified player move star balance between available and locked amounts. init sends a
 * PLAYER_PROFILE request with code -5, and the reply's two balances go to layoutUI, which rebuilds
 * the panel; unverified players see only a verification prompt. The lock action sends
 * LOCK_STAR_BAL directly, while unlock opens UnlockStarBalDialog, and both reload through init
 * once done. The amount field and its validator are created once per panel and reused across every
 * rebuild.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.NumericInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class CPlayerSafeBoxPanel extends VisTable {

    /**
     * Kept as a field so the validator built in the constructor still covers it after each
     * rebuild.
     */
    private VisValidatableTextField amountField = new VisValidatableTextField();
    private FormValidator validator;

    private VisTextButton updateButton;

    public CPlayerSafeBoxPanel() throws Exception {
        amountField.setMessageText(getString("AMOUNT"));
        validator = new FormValidator(null);
        validator.notEmpty(amountField, App.getString("REQUIRED"));
        validator.custom(amountField, new NumericInputValidator());
        // The final true makes a value equal to 1 pass, so the amount must be at least 1.
        validator.valueGreaterThan(amountField, getString("AMOUNT_VIOLATED_TOO_SMALL"), 1f, true);

        init();
    }

    public void init() throws Exception {
        OutboundMessage msg = new OutboundMessage("PLAYER_PROFILE");
        msg.writeLong(App.getCPlayer().getId());
        msg.writeByte((byte) -5);// Request code
        msg.writeAscii("");
        msg.writeAscii("");
        App.send(msg, new ResponseProcessor() {

            @Override
            public void process(InboundMessage msg) throws Exception {
                // The two balances are read in the order available, then locked.
                long availableStarBal = msg.readLong();
                long lockedStarBal = msg.readLong();

                layoutUI(availableStarBal, lockedStarBal);
            }

        }, true, true);
    }

    private void layoutUI(long availableStarBal, long lockedStarBal) {
        clearChildren();
        defaults().space(12);
        final CPlayer cPlayer = App.getCPlayer();

        // Unverified players get only the verify prompt; the early return skips the rest of the
        // layout.
        if (!cPlayer.isVerified()) {
            add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
            add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback())).size(560, 60).padTop(16);
            return;
        }

        final VisLabel accountNameLabel = new VisLabel(getString("NICK_NAME") + ": " + cPlayer.getNickName());
        final VisLabel availableStarBalLabel = new VisLabel(getString("STAR_BAL") + ": " + StringUtil.formatMoney(availableStarBal));
        final VisLabel lockedStarBalLabel = new VisLabel(getString("LOCKED_STAR_BAL") + ": " + StringUtil.formatMoney(lockedStarBal));

        final VisCheckBox lockRadioButton = new VisCheckBox(getString("ACTION.1"));
        final VisCheckBox unlockRadioButton = new VisCheckBox(getString("ACTION.2"));
        final VisLabel actionLabel = new VisLabel(getString("ACTION"));

        // Layout UI
        add(accountNameLabel).colspan(3).left().row();
        add(availableStarBalLabel).colspan(3).left().row();
        add(lockedStarBalLabel).colspan(3).left().row();
        add(actionLabel);
        add(lockRadioButton).padLeft(16);
        add(unlockRadioButton).padLeft(16).row();

        // The button group makes the two check boxes behave as radio buttons.
        final ButtonGroup actionGroup = new ButtonGroup();
        actionGroup.add(lockRadioButton);
        actionGroup.add(unlockRadioButton);
        Callback updateTextCallback = new Callback() {
            @Override
            public void call() {
                // Lock shows UPDATE and unlock shows CONTINUE, since unlocking goes on to a
                // further dialog; updateButton is assigned further down, before any click can run
                // this.
                updateButton.setText(getString(actionGroup.getChecked() == lockRadioButton ? "UPDATE" : "CONTINUE").toUpperCase());
            }
        };
        App.addClickCallback(lockRadioButton, updateTextCallback);
        App.addClickCallback(unlockRadioButton, updateTextCallback);

        // Lock is preselected, matching the UPDATE text the button is created with.
        lockRadioButton.setChecked(true);

        // Set up amount input
        amountField.setText("");
        add(amountField).size(480, 60).colspan(5).padTop(16).row();

        updateButton = App.createTextButton(getString("UPDATE"), "btn_blue", new Callback() {
            @Override
            public void call() throws Exception {
                // Nothing is sent unless every rule on the amount field passes.
                validator.validate();
                if (validator.isFormInvalid()) return;

                boolean isLockAction = actionGroup.getChecked() == lockRadioButton;
                final long amount = Long.valueOf(amountField.getText());
                if (isLockAction) {
                    // Locking sends only the amount; the reply reloads the balances and reports
                    // the amount in the COMPLETED text by replacing its <%p> marker.
                    OutboundMessage msg = new OutboundMessage("LOCK_STAR_BAL");
                    msg.writeLong(amount);
                    App.send(msg, new ResponseProcessor() {
                        @Override
                        public void process(InboundMessage msg) throws Exception {
                            init();

                            App.alert(StringUtil.replaceAll(getString("COMPLETED"), "<%p>", StringUtil.formatMoney(amount)), 0);
                        }
                    }, true, true);
                } else {
                    // Unlocking passes both balances and the amount to the dialog, whose callback
                    // reloads this panel.
                    App.showDialog(new UnlockStarBalDialog(availableStarBal, lockedStarBal, amount, new Callback() {
                        @Override
                        public void call() throws Exception {
                            init();
                        }
                    }));
                }
            }
        });
        add(updateButton).colspan(5).size(360, 60).padTop(16);
    }

    private static String getString(String key) {
        return App.getString("CPLAYER_SAFE_BOX." + key);
    }
}

/*
 * Runs the same two-step withdrawal flow over WITHDRAW_STAR: an init request (mode 3) fetches a
 * percentage, an info text and a stored wallet address, then the panel builds either a verify
 * prompt or the input form. Continue validates and sends mode 1, and the accepted reply switches
 * the shared content cell to an OTP step. The OTP step's Withdraw button calls back into this
 * panel, which sends mode 2; success clears the form and switches back. Amounts and previews here
 * stay whole numbers, with the received value truncated toward zero.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.StarAmountInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.io.IOException;

/**
 * Acts as its own Callback: the OTP step's Withdraw button is given this panel, so pressing it
 * runs call().
 */
public class WithdrawStarPanel extends VisTable implements Callback {
    /**
     * Cell whose actor is switched between the input and OTP tables; it is set only in the
     * verified layout.
     */
    private Cell contentCell;
    private VisValidatableTextField walletAddressField = new VisValidatableTextField("");
    private VisValidatableTextField reWalletAddressField = new VisValidatableTextField("");
    private VisValidatableTextField amountField = new VisValidatableTextField("");
    private VisValidatableTextField purposeField = new VisValidatableTextField("");
    private VisLabel receivedAmountLabel = new VisLabel("0", new Color(0xFDB668FF));
    private FormValidator validator = new FormValidator(null);
    /**
     * Fraction of the entered amount shown as received; it is 0 until the init reply arrives.
     */
    private float receivedPct;
    /**
     * Address from the init reply, used only to prefill the recipient fields.
     */
    private String walletAddress;

    private VisTable mainInputTable = new VisTable();
    private VisValidatableTextField otpField = new VisValidatableTextField();
    /**
     * Kept apart from validator so the OTP step requires only the OTP field.
     */
    private FormValidator otpValidator = new FormValidator(null);


    public WithdrawStarPanel() {
        // Layout waits for the server's init reply, so the panel is empty until then.
        init();
    }

    public void init() {
        OutboundMessage out = new OutboundMessage("WITHDRAW_STAR");
        try {
            out.writeByte((byte) 3); // 3 -> init
        } catch (Exception ex) {
            App.handleException(ex);
        }
        // The reply holds a short percentage, the info text, then an ASCII wallet address that may
        // be empty.
        App.send(out, new ResponseProcessor() {
            @Override
            public void process(InboundMessage in) throws Exception {
                // The short is a whole percentage: 95 becomes 0.95, so an amount of 20000 previews
                // as 19000.
                receivedPct = (float) in.readShort() / 100;
                String verificationInfo = in.readString();
                walletAddress = in.readAscii();
                layoutUI(verificationInfo);
            }
        }, true, true);
    }

    public void layoutUI(String verificationInfo) {
        CPlayer player = App.getCPlayer();
        // Unverified players see only a message and a verify button; no validators, contentCell or
        // input form are created.
        if (!player.isVerified()) {
            add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
            add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback()))
                    .size(560, 60)
                    .padTop(16);

            return;
        }

        mainInputTable.defaults().space(12);

        validator.notEmpty(walletAddressField, App.getString("REQUIRED"));
        // Addresses must be 40 to 42 characters long.
        validator.length(walletAddressField, 40, 42, App.getString("LENGTH_VIOLATED", "40", "42"));

        // Passes only when the text exactly equals the first address field at validation time.
        validator.custom(reWalletAddressField, new FormInputValidator(App.getString("CONFIRM_WALLET_MISMATCH")) {
            @Override
            protected boolean validate(String s) {
                return s.equals(walletAddressField.getText());
            }
        });

        validator.notEmpty(amountField, App.getString("REQUIRED"));
        validator.custom(amountField, new StarAmountInputValidator());
        // With true as the last argument, exactly 10000 is accepted; anything smaller fails.
        validator.valueGreaterThan(amountField, getString("AMOUNT_VIOLATED_TOO_SMALL"), 10000f, true);

        validator.notEmpty(purposeField, App.getString("REQUIRED"));

        otpValidator.notEmpty(otpField, App.getString("REQUIRED"));

        {
            Table leftTable = new VisTable();
            leftTable.defaults().space(12);
            addLabel(leftTable, getString("AVAILABLE") + ": [YELLOW]" + StringUtil.formatMoney(player.getStarAvailableBalance()) + "[]").row();
            // Prefill happens only for a non-empty stored address, and it fills both fields so the
            // confirmation already matches.
            if (walletAddress != null && !walletAddress.isEmpty()) {
                walletAddressField.setText(walletAddress);
                reWalletAddressField.setText(walletAddress);
            }
            addInputControl(leftTable, "RECIPIENT", walletAddressField).row();
            addInputControl(leftTable, "CONFIRM_RECIPIENT", reWalletAddressField).row();
            // Paste copies the clipboard into both address fields, overwriting any prefilled
            // address.
            leftTable.add(App.createTextButton(getString("PASTE"), "btn_blue", new Callback() {
                @Override
                public void call() throws Exception {
                    setRecipient(Gdx.app.getClipboard().getContents());
                }
            })).row();
            addInputControl(leftTable, "AMOUNT", amountField).row();
            // Keeps the preview in step with every edit to the amount.
            amountField.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    updateExpectedAmount();
                }
            });
            // Points receivedAmountLabel at the label placed in this table, so later updates reach
            // the visible label; it must come before the call below.
            receivedAmountLabel = (VisLabel) addLabel(leftTable, "").getActor();
            leftTable.row();
            addInputControl(leftTable, "PURPOSE", purposeField);
            mainInputTable.add(leftTable).width(400).top();
        }
        // Initial fill, so the preview shows its caption before any typing.
        updateExpectedAmount();

        VisLabel infoL = new VisLabel(verificationInfo, "m-medium");
        infoL.setWrap(true);
        mainInputTable.add(infoL).width(600).top().padTop(40).row();

        String continueMsg = getString("CONTINUE");
        mainInputTable
                .add(App.createTextButton(continueMsg, "btn_blue", new Callback() {
                    @Override
                    public void call() throws Exception {
                        initWithdraw();
                    }
                }))
                .size(180, 60);

        contentCell = add(mainInputTable);
    }


    private void showMainInputForm() {
        contentCell.setActor(mainInputTable);
    }

    private void showOtpInputForm() {
        CPlayer player = App.getCPlayer();
        // Runs only after validation and an accepted mode 1 reply, so the amount is expected to
        // parse as a long.
        long amount = Long.valueOf(amountField.getText());
        long remain = player.getStarAvailableBalance() - amount;
        // The cast truncates: 12345 at 0.95 gives about 11727.75, which is shown as 11727.
        long receivedAmount = (long) (amount * receivedPct);

        Table table = new VisTable().top();
        table.defaults().space(12);

        addLabel(table, getString("REMAIN_AMOUNT") + ": [YELLOW]" + StringUtil.formatMoney(remain) + "[]").left().row();
        addLabel(table, getString("RECIPIENT") + ": [YELLOW]" + walletAddressField.getText() + "[]").left().row();
        addLabel(table, getString("RECEIVED_AMOUNT") + ": [YELLOW]" + StringUtil.formatMoney(receivedAmount) + "[]").left().row();
        addLabel(table, getString("PURPOSE") + ": [YELLOW]" + purposeField.getText() + "[]").left().row();

        // Requesting the code is handled by a separate callback; this step only collects it.
        table.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback()))
                .size(220, 60)
                .row();
        otpField.setAlignment(Align.center);
        addInputControl(table, "OTP", otpField).width(520).padTop(12).row();

        // Passing this makes the button run call() below.
        table.add(App.createTextButton(getString("WITHDRAW"), "btn_blue", this))
                .size(220, 60)
                .padTop(32);

        contentCell.setActor(table);
    }

    public void setRecipient(String recipient) {
        walletAddressField.setText(recipient);
        reWalletAddressField.setText(recipient);
    }


    @Override
    public void call() throws Exception {
        // Only the OTP field is checked here, because the main form was validated before this
        // step.
        otpValidator.validate();
        if (otpValidator.isFormInvalid()) return;

        OutboundMessage out = new OutboundMessage("WITHDRAW_STAR");
        // Only the code travels in mode 2; the withdrawal details went in the mode 1 request.
        out.writeByte((byte) 2); // 2 -> confirm otp
        out.writeAscii(otpField.getText());
        App.send(out, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage in, boolean success) {
                // Success clears all fields and recomputes the preview, so the form returns blank.
                if (success) {
                    walletAddressField.setText("");
                    reWalletAddressField.setText("");
                    amountField.setText("");
                    purposeField.setText("");
                    otpField.setText("");
                    updateExpectedAmount();
                    showMainInputForm();
                } else {
                    // On failure the first byte is an error code: 1 returns to the input form, and
                    // other codes keep the OTP step open. An unreadable reply is ignored.
                    try {
                        byte errorCode = in.readByte();
                        if (errorCode == 1) {
                            showMainInputForm();
                        }
                    } catch (Exception ex) {
                    }
                }
                // Hands the success flag back to App.send's handling unchanged.
                return success;
            }
        }, true, true);
    }

    private void initWithdraw() throws IOException {
        // Nothing is sent while any field fails validation.
        validator.validate();
        if (validator.isFormInvalid()) return;

        // Field order is mode, address, amount, currency byte, purpose; the receiver depends on
        // this order, so both sides must change together.
        OutboundMessage out = new OutboundMessage("WITHDRAW_STAR");
        out.writeByte((byte) 1); // 1 - init
        out.writeAscii(walletAddressField.getText());
        out.writeLong(Long.valueOf(amountField.getText()));
        out.writeByte((byte) App.CURRENCY_STAR);
        out.writeString(purposeField.getText());

        App.send(out, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage in, boolean success) {
                // Only an accepted request moves on to the OTP step.
                if (success) {
                    showOtpInputForm();
                }
                return success;
            }
        }, true, true);
    }


    public void updateExpectedAmount() {
        String amountS = amountField.getText();
        String rs = "";
        try {
            // Long.valueOf rejects decimals and empty text, so such input leaves rs empty and the
            // label shows the caption without a number.
            rs = StringUtil.formatMoney((long) (Long.valueOf(amountS) * receivedPct));
        } catch (Exception ex) {

        }

        String text = getString("RECEIVED_AMOUNT") + ": [YELLOW]" + rs + "[]";
        receivedAmountLabel.setText(text);
    }


    /**
     * The localized text is set as the field's placeholder; controls are 60 high and fill the
     * cell's width.
     */
    private Cell addInputControl(Table table, String key, Actor inputControl) {
        String displayName = getString(key);
        if (inputControl instanceof VisTextField) {
            ((VisTextField) inputControl).setMessageText(displayName);
        }

        return table.add(inputControl).height(60).growX();
    }

    /**
     * The argument is the displayed text, not a key to look up; wrapping plus growX keeps long
     * lines inside the column.
     */
    private Cell addLabel(Table table, String key) {
        VisLabel label = new VisLabel(key, "m-medium");
        label.setWrap(true);
        return table.add(label).growX();
    }


    /**
     * Keys are namespaced under WITHDRAW_STAR.; shared keys use App.getString directly.
     */
    private String getString(String key) {
        return App.getString("WITHDRAW_STAR." + key);
    }
}

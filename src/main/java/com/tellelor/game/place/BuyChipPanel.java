/*
 * Builds a panel that turns the player's star balance into chips. The constructor asks the server
 * for an exchange rate and two guide texts for the app's provider. The layout is built only when
 * that reply arrives, so the panel stays empty until then. An unverified player sees only a verify
 * prompt. Otherwise the panel shows an amount field with a live chip preview, an OTP field and two
 * buttons. The panel itself is the submit callback: it validates both fields, sends the amount and
 * OTP, and on success clears the form and shows the returned value.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.NumericInputValidator;
import com.tellelor.game.ui.StarAmountInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class BuyChipPanel extends VisTable implements Callback {
    /**
     * Zero until the constructor's reply arrives; only updateExpectedAmount reads it.
     */
    private double exchangeRate;
    /**
     * Created in layoutUI and left null for an unverified player, because layoutUI returns before
     * building the form.
     */
    private VisLabel expectedAmountLabel;

    private VisValidatableTextField amountInput = new VisValidatableTextField("");
    private VisValidatableTextField otpInput = new VisValidatableTextField("");

    /**
     * Holds the rules that layoutUI registers for both fields; call() runs them before anything is
     * sent.
     */
    private FormValidator validator = new FormValidator(null);

    public BuyChipPanel() throws Exception {
        OutboundMessage request = new OutboundMessage("BUY_CHIP.GET_DATA");
        // The request carries only the app's provider string.
        request.writeAscii(App.instance.getProvider());
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                // The server sends the rate in hundredths, kept as sent: the preview divides the
                // product, so 100 stars at 230 give 230 chips (a rate of 2.3 as a float gives 229).
                exchangeRate = response.readInt();
                String guide1 = response.readString();
                String guide2 = response.readString();
                // Layout happens inside the reply handler, so the guide texts and rate are both
                // known when the widgets are made.
                layoutUI(guide1, guide2);
            }
        }, true, true);
    }

    public void layoutUI(String guide1, String guide2) {
        // Clearing first lets a repeated call replace the content instead of appending a second
        // copy.
        clearChildren();
        CPlayer player = App.getCPlayer();
        if (!player.isVerified()) {
            add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
            add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback())).size(560, 60).padTop(16);
            return;
        }
        defaults().space(12);

        // Rules are checked in order: both fields non-empty, then the amount numeric, at least 1,
        // and a valid star amount.
        validator.notEmpty(otpInput, App.getString("REQUIRED"));
        validator.notEmpty(amountInput, App.getString("REQUIRED"));
        validator.custom(amountInput, new NumericInputValidator());
        validator.valueGreaterThan(amountInput, getString("AMOUNT_VIOLATED_TOO_SMALL"), 1, true);
        validator.custom(amountInput, new StarAmountInputValidator());

        Table inputTable = new VisTable();
        inputTable.defaults().space(12);

        addLabel(inputTable, getString("AVAILABLE") + ": [YELLOW]" + StringUtil.formatMoney(player.getStarAvailableBalance()) + "[]").row();
        addInputControl(inputTable, "AMOUNT", amountInput).row();
        // Recomputes the preview on every edit of the amount text.
        amountInput.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                updateExpectedAmount();
            }
        });
        // Starts empty; updateExpectedAmount fills it right after the form is built and on each
        // edit.
        expectedAmountLabel = (VisLabel) addLabel(inputTable, "").getActor();

        inputTable.row();
        addInputControl(inputTable, "OTP", otpInput).row();

        VisTable buttonGroup = new VisTable();
        buttonGroup.defaults().pad(8);
        buttonGroup.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).size(220, 60).padTop(32);
        // Passing this panel makes its call() the submit action.
        buttonGroup.add(App.createTextButton(getString("SUBMIT"), "btn_blue", this)).size(220, 60).padTop(32);
        inputTable.add(buttonGroup).growX();

        add(inputTable).width(480);
        // The field is empty here, so the parse fails and the label shows the caption with no
        // amount.
        updateExpectedAmount();

        Table guideTable = new VisTable().top().pad(12);
        guideTable.defaults().space(12);
        guideTable.add(new VisLabel(guide1, "m-b-medium")).row();
        addLabel(guideTable, guide2);
        // The guide sits in a scroll pane beside the 480-wide form, so long guide text scrolls.
        add(new ScrollPane(guideTable)).width(520).top();
    }


    /**
     * Shows the amount times the exchange rate (in hundredths), truncated to a whole number, e.g. 3
     * at rate 250 gives 7. Empty or non-numeric text makes the parse throw, and the label then shows no
     * amount.
     */
    public void updateExpectedAmount() {
        String s = amountInput.getText();
        String amount;
        try {
            amount = StringUtil.formatMoney((long) (Long.valueOf(s) * exchangeRate / 100));
        } catch (Exception e) {
            amount = "";
        }
        String s1 = getString("EXPECTED_AMOUNT") + ": [YELLOW]" + amount + "[]";
        expectedAmountLabel.setText(s1);
    }

    /**
     * The localized field name becomes placeholder text only for text fields; every control gets a
     * height of 60 and fills the row width.
     */
    private Cell addInputControl(Table parent, String fieldName, Actor input) {
        String hint = getString(fieldName);
        if (input instanceof VisTextField) {
            ((VisTextField) input).setMessageText(hint);
        }
        return parent.add(input).height(60).growX();
    }

    private Cell addLabel(Table parent, String text) {
        VisLabel label = new VisLabel(text, "m-medium");
        label.setWrap(true);
        return parent.add(label).growX();
    }

    /**
     * Prefixes panel keys, so "SUBMIT" looks up "BUY_CHIP.SUBMIT"; shared keys such as "REQUIRED"
     * go to App.getString directly.
     */
    private String getString(String key) {
        return App.getString("BUY_CHIP." + key);
    }

    @Override
    public void call() throws Exception {
        validator.validate();
        // Any failed rule stops here and nothing is sent.
        if (validator.isFormInvalid()) {
            return;
        }

        OutboundMessage request = new OutboundMessage("BUY_CHIP.EXECUTE");
        // The amount goes out as a long, followed by the OTP as ASCII.
        request.writeLong(Long.valueOf(amountInput.getText()));
        request.writeAscii(otpInput.getText());

        App.send(request, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage response, boolean success) throws Exception {
                if (success) {
                    // The amount is cleared before the preview is refreshed, so the label goes
                    // back to showing no amount.
                    amountInput.setText("");
                    updateExpectedAmount();
                    otpInput.setText("");
                    long value = response.readLong();
                    String message = getString("SUCCESS");
                    // The formatted value replaces the $VALUE$ placeholder in the localized
                    // success text.
                    message = StringUtil.replaceAll(message, "$VALUE$", StringUtil.formatMoney(value));
                    App.alert(message, 0);
                }
                return success;
            }
        }, true, true);
    }

}

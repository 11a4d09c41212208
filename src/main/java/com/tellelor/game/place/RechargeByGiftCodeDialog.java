/*
 * Asks for a gift code and redeems it: the Execute button runs call(), which validates the field,
 * sends the code to the server and, when the reply arrives, shows an alert with the code and the
 * credited value. An empty field fails validation and nothing is sent.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class RechargeByGiftCodeDialog extends AppDialog implements Callback {
    private VisValidatableTextField giftCodeField = new VisValidatableTextField();

    /**
     * No button is bound to the validator; validity is checked explicitly in call().
     */
    private FormValidator validator = new FormValidator(null);

    public RechargeByGiftCodeDialog() {
        super(App.getString("RECHARGE_BY_GIFT_CODE"), false);
        giftCodeField.setMessageText(App.getString("RECHARGE_BY_GIFT_CODE.INPUT_GIFT_CODE"));
        validator.notEmpty(giftCodeField, App.getString("REQUIRED"));
    }

    @Override
    protected void createUI(Table container) {
        container.add(giftCodeField).width(480f);
        addButton("EXECUTE", 1, this);
        addButton("CANCEL", 0, null);
    }

    public void call() throws Exception {
        cancel();
        validator.validate();
        if (validator.isFormInvalid()) {
            return;
        }
        try {
            OutboundMessage message = new OutboundMessage("RECHARGE_BY_GIFT_CODE");
            message.writeAscii(giftCodeField.getText());
            App.send(message, new ResponseProcessor() {
                @Override
                public void process(InboundMessage response) throws Exception {
                    // The reply carries the credited amount as a long; the success text's
                    // $GIFT_CODE$ and $VALUE$ placeholders are replaced with the entered code and
                    // the formatted amount.
                    long giftValue = response.readLong();
                    App.alert(
                            StringUtil.replaceAll(
                                    StringUtil.replaceAll(App.getString("RECHARGE_BY_GIFT_CODE.SUCCESS"),
                                            "$GIFT_CODE$", giftCodeField.getText()), "$VALUE$", StringUtil.formatMoney(giftValue)), 0);
                }
            }, true, true);
        } catch (Exception ex) {
            // Failures while building or sending the request go to the app's handler instead of
            // leaving the callback.
            App.handleException(ex);
        }
    }
}

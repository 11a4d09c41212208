/*
 * Form for redeeming a gift code, made of a code field, a captcha and a submit button, with the
 * panel itself as the button's callback. call validates the form, then sends the code, the captcha
 * text and the captcha client id through App.send. Every reply refreshes the captcha. On success
 * the field is cleared and an alert shows the credited amount read from the reply.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class GiftCodeRechargePanel extends VisTable implements Callback {
    private VisValidatableTextField giftCodeField;
    private CaptchaTable captchaTable;
    private FormValidator validator;

    public GiftCodeRechargePanel() throws Exception{
        giftCodeField = new VisValidatableTextField();

        validator = new FormValidator(null);
        // The same validator is passed to the captcha table, and the gift code must be non-empty
        // before call sends anything.
        captchaTable = new CaptchaTable(validator, 172, 60, 60);
        validator.notEmpty(giftCodeField, App.getString("REQUIRED"));

        defaults().space(12);

        VisTable table = new VisTable();
        table.defaults().space(12);

        addInputControl(table, "GIFT_CODE", giftCodeField).row();
        addInputControl(table, "CAPTCHA", captchaTable).row();

        table.add(App.createTextButton(getString("SUBMIT").toUpperCase(), "btn_blue", this))
            .size(320, 60).padTop(32);

        add(table).width(480);
    }

    /**
     * Uses the localized text as placeholder only when the actor is a VisTextField; other actors
     * are added without one. Every control gets a height of 60 and grows across the row. The cell
     * is returned so the caller can end the row.
     */
    private Cell addInputControl(Table table, String key, Actor actor) {
        String string = getString(key);
        if (actor instanceof VisTextField) ((VisTextField) actor).setMessageText(string);
        return table.add(actor).height(60).growX();
    }

    private String getString(String key) {
        // Keys are prefixed with the panel's namespace, so "SUBMIT" looks up
        // "RECHARGE_BY_GIFT_CODE.SUBMIT".
        return App.getString("RECHARGE_BY_GIFT_CODE." + key);
    }

    @Override public void call() throws Exception {
        validator.validate();
        if (validator.isFormInvalid()) return;

        OutboundMessage message = new OutboundMessage("RECHARGE_BY_GIFT_CODE");
        // Written as code, captcha text, then captcha client id, an order the reader must match.
        message.writeAscii(giftCodeField.getText());
        message.writeAscii(captchaTable.getText());
        message.writeLong(captchaTable.getClientId());

        App.send(message, new ResponseHandler() {
            @Override public boolean handle(InboundMessage message, boolean success) throws Exception {
                captchaTable.updateCaptcha();

                if (success) {
                    giftCodeField.setText("");
                    // The reply carries the credited amount as a long. It is formatted with
                    // formatMoney and substituted for $VALUE$ in the success text.
                    long money = message.readLong();

                    App.alert(
                        StringUtil.replaceAll(getString("SUCCESS"), "$VALUE$", StringUtil.formatMoney(money)),
                        0
                    );
                }

                return success;
            }
        }, true, true);
    }
}

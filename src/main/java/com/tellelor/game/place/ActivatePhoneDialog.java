/*
 * A dialog for verifying the player's phone with a one-time code. The static show method first
 * asks PLAYER_PROFILE for the current player's data and takes the third string of the reply as the
 * phone. Only then does it build and open the dialog. The dialog shows that phone read-only, a
 * button that requests a code and a code field. Submitting sends ACTIVATE_PHONE with the code, and
 * on success the dialog marks the player verified, hides itself and runs the optional callback.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ActivatePhoneDialog extends AppDialog implements Callback {
    private String phone;
    private VisValidatableTextField otpField = new VisValidatableTextField();

    private FormValidator validator = new FormValidator(null);
    private Callback activatedCallback;

    /**
     * The constructor is private, so instances are made only by show(), after the phone number has
     * been fetched.
     */
    private ActivatePhoneDialog(String unmaskedPhone, Callback activatedCallback) throws Exception {
        super(App.getString("ACTIVATE_PHONE"), false);

        this.activatedCallback = activatedCallback;
        this.phone = unmaskedPhone;

        validator.notEmpty(otpField, App.getString("REQUIRED"));
    }

    private Cell addLabel(Table table, String labelText) {
        return table.add(new VisLabel(labelText, "m-medium"));
    }

    public static void show(final Callback activatedCallback) throws Exception {
        OutboundMessage msg = new OutboundMessage("PLAYER_PROFILE");
        {
            // The request carries the player id, the byte -6 and two empty strings, in that order.
            msg.writeLong(App.getCPlayer().getId()); // Player ID

            msg.writeByte((byte) -6);

            msg.writeAscii("");
            msg.writeAscii("");
        }
        App.send(msg, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                // The first two strings of the reply are read and dropped; the phone is the third
                // string.
                response.readAscii();
                response.readAscii();

                String phone = response.readAscii();

                App.showDialog(new ActivatePhoneDialog(phone, activatedCallback));
            }
        }, true, true);
    }

    @Override
    protected void createUI(Table dialogTable) {
        final Table table = dialogTable;

        addReadOnlyInputControl(table, "PHONE", phone)
                .growX().row();
        // An empty cell 8 pixels high acts as a spacer between the phone field and the button.
        table.add().height(8).row();
        table.add(App.createTextButton(App.getString("GET_OTP"),
                "btn_blue", new GetOtpCallback()))
                .height(60).growX().row();
        addInputControl(table, "OTP", otpField)
                .growX().row();
        otpField.setMessageText(getString("OTP"));
        addButton("ACTIVATE_PHONE.UPDATE", 1, this);
    }

    @Override
    public void call() throws Exception {
        cancel();
        validator.validate();

        // If the code field is empty, validation fails and no request is sent.
        if (validator.isFormInvalid()) return;

        OutboundMessage msg = new OutboundMessage("ACTIVATE_PHONE");
        {
            msg.writeAscii(otpField.getText());
        }

        App.send(msg, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                App.alert(getString("COMPLETE"), 0);

                App.getCPlayer().setVerified(true);
                hide();

                if (activatedCallback != null) {
                    activatedCallback.call();
                }
            }
        }, true, true);
    }

    private Cell addInputControl(Table table, String friendlyNameSuffix, Actor actor) {
        String friendlyName = getString(friendlyNameSuffix);

        if (actor instanceof VisTextField) {
            ((VisTextField) actor).setMessageText(friendlyName);
            ((VisTextField) actor).setAlignment(Align.center);
        }

        // Every control added here gets the same cell size of 560 by 60 and stretches horizontally
        // where the caller adds growX.
        return table.add(actor).height(60).width(560);
    }

    private Cell addReadOnlyInputControl(Table table, String friendlyNameSuffix, String text) {
        VisTextField textField = new VisTextField(text);
        // The field is read-only, so the phone can be seen but not edited in this dialog.
        textField.setReadOnly(true);

        return addInputControl(table, friendlyNameSuffix, textField);
    }

    // Convenience method
    private String getString(String key) {
        // Prefixes every key with "ACTIVATE_PHONE.", so "OTP" becomes "ACTIVATE_PHONE.OTP".
        return App.getString("ACTIVATE_PHONE." + key);
    }
}

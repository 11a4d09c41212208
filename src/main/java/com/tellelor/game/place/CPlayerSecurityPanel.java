/*
 * Loads the player's contact and authenticator state with a PLAYER_PROFILE request using code -3,
 * and rebuilds the panel from the reply in layoutUI. The phone field and its validator are
 * recreated on every rebuild, and the field becomes read-only once the phone is verified. Every
 * action shares one refresh callback, which reloads the dialog's current tab while the dialog is
 * open and then reruns init. The update action sends UPDATE_PROFILE carrying only the phone number
 * and then branches on whether the player is verified.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.ActivateG2FACallback;
import com.tellelor.game.callback.ActivatePhoneCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangeEmailCallback;
import com.tellelor.game.callback.ChangeG2FACallback;
import com.tellelor.game.callback.ChangePhoneCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.NumericInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

/**
 * Security tab showing the phone number, with activate/change actions and a phone update, the
 * e-mail with its change action, and the authenticator's activate/change action.
 */
public class CPlayerSecurityPanel extends VisTable {

    /**
     * Replaced on each layoutUI so its rules always match the current phone field.
     */
    private FormValidator validator;

    private VisValidatableTextField phoneField;

    public CPlayerSecurityPanel() throws Exception {
        init();
    }

    public void init() throws Exception {
        OutboundMessage msg = new OutboundMessage("PLAYER_PROFILE");
        msg.writeLong(App.getCPlayer().getId());
        msg.writeByte((byte) -3);// Request code
        msg.writeAscii("");
        msg.writeAscii("");
        App.send(msg, new ResponseProcessor() {

            @Override
            public void process(InboundMessage msg) throws Exception {
                long updateTime = msg.readLong();
                // Each flag byte counts as true only when it equals 1.
                boolean verified = msg.readByte() == 1;
                String email = msg.readAscii();
                String phone = msg.readAscii();
                String phoneNumber = msg.readAscii();
                boolean phoneVerified = msg.readByte() == 1;

                layoutUI(updateTime, verified, email, phone, phoneNumber, phoneVerified);
            }

        }, true, true);
    }

    private void layoutUI(long updateTime, boolean verified, String email, String phone, String phoneNumber, boolean phoneVerfied) {
        clearChildren();
        final CPlayer cPlayer = App.getCPlayer();

        // The field starts out holding the phone number from the reply.
        phoneField = new VisValidatableTextField(phoneNumber);
        validator = new FormValidator(null);
        validator.notEmpty(phoneField, App.getString("REQUIRED"));
        phoneField.setMessageText(getString(""));

        // A verified number cannot be edited, so the numeric rule is added only while it is
        // unverified.
        if (phoneVerfied) {
            phoneField.setReadOnly(true);
        } else {
            validator.custom(phoneField, new NumericInputValidator());
        }

        pad(8);
        defaults().space(16);

        addInputControl("PHONE", phoneField);

        // This message text replaces the one set above, so ADD_PHONE is the placeholder shown.
        phoneField.setMessageText(getString("ADD_PHONE"));

        Callback refresh = new Callback() {
            @Override
            public void call() throws Exception {
                // The dialog may already be closed, so the tab reload runs only while an instance
                // is registered; init runs either way.
                if (CPlayerProfileTabbedDialog.instance != null) CPlayerProfileTabbedDialog.instance.reloadTab();
                init();
            }
        };

        ActivatePhoneCallback activatePhoneCallback = new ActivatePhoneCallback(refresh);
        // The field's text is captured now, when the callback is created.
        ChangePhoneCallback changePhoneCallback = new ChangePhoneCallback(refresh, phoneField.getText());

        // The change or activate button appears only when a phone number is on record: change when
        // verified, activate otherwise.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            add(phoneVerfied ? App.createTextButton(getString("CHANGE"), "btn_blue", changePhoneCallback) : App.createTextButton(getString("ACTIVATE"), "btn_blue", activatePhoneCallback)).width(180).height(60);
        }

        row();
        // Update button
        add(App.createTextButton(getString("UPDATE"), "btn_blue", new Callback() {
            @Override
            public void call() throws Exception {
                validator.validate();
                if (validator.isFormInvalid()) {
                    return;
                }

                OutboundMessage msg = new OutboundMessage("UPDATE_PROFILE");
                // The two leading bytes and the three empty strings are sent unchanged; only the
                // phone number varies.
                msg.writeByte((byte) 2);
                msg.writeByte((byte) 1);
                msg.writeAscii("");
                msg.writeString("");
                msg.writeString("");
                // Spaces are stripped before sending, so "090 123 4567" is sent as "0901234567".
                msg.writeAscii(phoneField.getText().replaceAll(" ", ""));// Phone number
                App.send(msg, new ResponseProcessor() {

                    @Override
                    public void process(InboundMessage msg) throws Exception {
                        // A verified player just gets a completion alert; otherwise a dialog
                        // offers to activate the phone.
                        if (cPlayer.isVerified()) {
                            App.alert(getString("UPDATE_COMPLETED.1"), 0);

                        } else {
                            new AppDialog(App.getString("ALERT"), true) {
                                @Override
                                protected void createUI(Table msgTable) {
                                    UIHelper.addDialogMessage(msgTable, StringUtil.stripUserContent(getString("UPDATE_COMPLETED.0")), "default");
                                    addButton("CPLAYER_SECURITY.PHONE_ACTIVATE", 1, 400, new ActivatePhoneCallback(null));
                                }
                            }.show(App.getStage());
                        }
                        // Refresh runs after either branch, so the panel and tab always reload
                        // after an update.
                        refresh.call();
                    }
                }, true, true);
            }
        })).colspan(3).width(180).height(60).padTop(8);

        row();
        VisTextField emailField = new VisTextField(email);
        // The e-mail is shown read-only; changes go through the change button's callback.
        emailField.setReadOnly(true);
        addInputControl("EMAIL", emailField);
        add(App.createTextButton(getString("CHANGE"), "btn_blue", new ChangeEmailCallback(refresh))).width(180).height(60).row();
        // verified tells whether the authenticator is on.
        add(new VisLabel(getString("G2FA"), "input")).left().padRight(8);
        // The empty cell keeps the authenticator button in the third column with the other action
        // buttons.
        add();
        add(App.createTextButton(getString(verified ? "CHANGE" : "ACTIVATE"), "btn_blue",
                verified ? new ChangeG2FACallback(refresh) : new ActivateG2FACallback(refresh))).width(180).height(60);
    }

    private Cell addInputControl(String key, Actor actor) {
        return App.addInputControl(this, "CPLAYER_SECURITY." + key, actor);
    }

    private static String getString(String key) {
        return App.getString("CPLAYER_SECURITY." + key);
    }
}

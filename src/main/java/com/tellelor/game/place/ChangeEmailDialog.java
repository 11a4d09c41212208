/*
 * A dialog that asks for a new email address, typed twice, plus the account password and a
 * one-time code, and sends a CHANGE_EMAIL request to the server. The constructor registers the
 * validation rules and createUI lays out the four fields. The update button runs call(), which
 * checks the form and, only if every rule passes, sends the request. The response handler shows a
 * completion alert with the new address, hides the dialog and runs the optional changedCallback.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ChangeEmailDialog extends AppDialog implements Callback {

    /**
     * The confirmation field exists only for the local match check; call() never sends its text.
     */
    private VisValidatableTextField emailField = new VisValidatableTextField();
    private VisValidatableTextField confirmEmailField = new VisValidatableTextField();
    private VisValidatableTextField passwordField = new VisValidatableTextField();
    private VisValidatableTextField otpField = new VisValidatableTextField();
    
    /**
     * The rules are registered once in the constructor and checked only when call() runs
     * validate().
     */
    private FormValidator validator = new FormValidator(null);
    
    /**
     * May be null; the success handler checks for null before calling it.
     */
    private Callback changedCallback;

    public ChangeEmailDialog(Callback changedCallback) {
        super(App.getString("CHANGE_EMAIL"), false);              
        
        this.changedCallback = changedCallback;
                        
        validator.notEmpty(emailField, App.getString("REQUIRED"));
        validator.custom(confirmEmailField, new FormInputValidator(getString("CONFIRM_EMAIL_MISMATCH")) {
            @Override
            protected boolean validate(String input) {                
                return input.equals(emailField.getText());
            }
        });
        
        validator.notEmpty(passwordField, App.getString("REQUIRED"));
        validator.notEmpty(otpField, App.getString("REQUIRED"));
    }

    @Override
    protected void createUI(Table table) {
        App.getCPlayer();
        
        new VisTable().defaults().space(12);
        
        emailField.setMessageText(getString("EMAIL"));

        confirmEmailField.setMessageText(getString("CONFIRM_EMAIL"));
        
        passwordField.setMessageText(getString("PASSWORD"));
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);
        
        otpField.setMessageText(getString("OTP"));
                
        App.addInputControl(table, "CHANGE_EMAIL.EMAIL", emailField).row();        
        App.addInputControl(table, "CHANGE_EMAIL.CONFIRM_EMAIL", confirmEmailField).row();        
        App.addInputControl(table, "CHANGE_EMAIL.PASSWORD", passwordField).row();        
        App.addInputControl(table, "CHANGE_EMAIL.OTP", otpField).row();        
                
        // The button is bound to this dialog, so pressing it runs call().
        addButton("CHANGE_EMAIL.UPDATE", 1, this);
    }
    
    private Cell addLabel(Table table, String text) {
        VisLabel label = new VisLabel(text, "m-medium");
        return table.add(label);
    }
    
    @Override
    public void call() throws Exception {
        cancel();                
        
        validator.validate();
        
        // Any failed rule stops here and nothing is sent.
        if( validator.isFormInvalid() )
            return;
        
        OutboundMessage request = new OutboundMessage("CHANGE_EMAIL");
        
        // The payload order is email, password, then OTP; the password is written with
        // writeString, and the other two fields with writeAscii.
        request.writeAscii(emailField.getText());
        request.writeString(passwordField.getText());
        request.writeAscii(otpField.getText());
        
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                    
                // The "$emailAddress$" placeholder in the localized message is replaced with the
                // address that was just submitted.
                App.alert(StringUtil.replaceAll(getString("COMPLETED"), "$emailAddress$", emailField.getText()), 0);
                
                hide();                
                
                if( changedCallback != null ) changedCallback.call();
            }
        }, true, true);                	
    }
    
    /**
     * Prefixes keys with "CHANGE_EMAIL.", so getString("OTP") looks up "CHANGE_EMAIL.OTP".
     */
    private static String getString(String key) {
        return App.getString("CHANGE_EMAIL."+key);
    }
}

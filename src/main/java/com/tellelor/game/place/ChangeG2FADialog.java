/*
 * A dialog that collects the account password and a one-time code and sends them in a CHANGE_G2FA
 * request. The constructor registers a not-empty rule for each field, and createUI lays out both
 * fields and the update button. When the button is pressed, call() validates the form and sends
 * the request only if every rule passes. On a successful response the handler shows an alert,
 * clears the current player's verified flag, hides the dialog and runs changedCallback if one was
 * given.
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
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ChangeG2FADialog extends AppDialog implements Callback {

    private VisValidatableTextField passwordField = new VisValidatableTextField();
    private VisValidatableTextField otpField = new VisValidatableTextField();
    
    /**
     * Both fields get only a not-empty rule, and it is checked in call() rather than while the
     * user types.
     */
    private FormValidator validator = new FormValidator(null);
        
    /**
     * May be null; the success handler checks for null before calling it.
     */
    private Callback changedCallback;

    public ChangeG2FADialog(Callback changedCallback) {
        super(App.getString("CHANGE_G2FA"), false);
        
        this.changedCallback = changedCallback;
                        
        validator.notEmpty(passwordField, App.getString("REQUIRED"));
        validator.notEmpty(otpField, App.getString("REQUIRED"));
    }

    @Override
    protected void createUI(Table table) {
        App.getCPlayer();
        
        new VisTable().defaults().space(12);
        
        passwordField.setMessageText(getString("PASSWORD"));
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);
        
        otpField.setMessageText(getString("OTP"));
                
        App.addInputControl(table, "CHANGE_G2FA.PASSWORD", passwordField).row();        
        App.addInputControl(table, "CHANGE_G2FA.OTP", otpField).row();        
                
        // Pressing the button runs this dialog's call().
        addButton("CHANGE_G2FA.UPDATE", 1, this);
    }
    
    private Cell addLabel(Table table, String text) {
        VisLabel label = new VisLabel(text, "m-medium");
        return table.add(label);
    }
    
    @Override
    public void call() throws Exception {
        cancel();                
        
        validator.validate();
        
        // An empty password or OTP ends the call here, so no request goes out.
        if( validator.isFormInvalid() )
            return;
        
        OutboundMessage request = new OutboundMessage("CHANGE_G2FA");
        
        // The password is written first with writeString, then the OTP with writeAscii.
        request.writeString(passwordField.getText());
        request.writeAscii(otpField.getText());
        
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                    
                App.alert(getString("COMPLETED"), 0);
                
                // After the change succeeds, the current player's verified flag is set to false.
                App.getCPlayer().setVerified(false);
                
                hide();                
                
                if( changedCallback != null ) changedCallback.call();
            }
        }, true, true);                	
    }
    
    /**
     * Builds keys under the "CHANGE_G2FA." prefix; for example, "COMPLETED" becomes
     * "CHANGE_G2FA.COMPLETED".
     */
    private static String getString(String key) {
        return App.getString("CHANGE_G2FA."+key);
    }
}

/*
 * A dialog that takes the old password, a new password and a confirmation of the new one, and
 * sends a CHANGE_PASSWORD request. All the fields and validation rules are set up in the
 * constructor, and createUI only places them. When the update button is pressed, call() validates
 * the form and sends the old and new passwords. The response handler shows an alert and hides the
 * dialog. Any exception raised while building or sending the request goes to App.handleException
 * instead of leaving call().
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ChangePasswordDialog extends AppDialog implements Callback {

    private VisValidatableTextField oldPasswordField = new VisValidatableTextField("");
    private VisValidatableTextField newPasswordField = new VisValidatableTextField("");
    private VisValidatableTextField confirmPasswordField = new VisValidatableTextField("");
    
    private FormValidator validator = new FormValidator(null);
    
    public ChangePasswordDialog() {
        super(App.getString("CHANGE_PASSWORD.TITLE"), false);                
        
        oldPasswordField.setMessageText(App.getString("CHANGE_PASSWORD.OLD_PASSWORD"));
        oldPasswordField.setPasswordCharacter('*');
        oldPasswordField.setPasswordMode(true);
        
        newPasswordField.setMessageText(App.getString("CHANGE_PASSWORD.NEW_PASSWORD"));
        newPasswordField.setPasswordCharacter('*');
        newPasswordField.setPasswordMode(true);
        
        confirmPasswordField.setMessageText(App.getString("CONFIRM_PASSWORD"));
        confirmPasswordField.setPasswordCharacter('*');
        confirmPasswordField.setPasswordMode(true);
        
        // The confirmation field gets no not-empty rule of its own; its match rule below is what
        // catches a blank value when the new password is set.
        validator.notEmpty(oldPasswordField, App.getString("REQUIRED"));
        validator.notEmpty(newPasswordField, App.getString("REQUIRED"));
        
        // The new password must be 6 to 30 characters long, so "abc12" fails and "abc123" passes.
        validator.length(newPasswordField, 6, 30, App.getString("LENGTH_VIOLATED", "6", "30"));
        
        validator.custom(newPasswordField, new FormInputValidator(App.getString("WEAK_PASSWORD")) {
            @Override
            protected boolean validate(String input) {
                // This rejects only passwords that are all digits and at most 8 characters long.
                // "123456" fails, while "123456789" and "abc123" pass. Together with the length
                // rule above, an all-digit password needs 9 to 30 digits.
                return input.length() > 8 || !input.matches("\\d+");
            }
        });
        
        validator.custom(confirmPasswordField, new FormInputValidator(App.getString("CONFIRM_PASSWORD_MISMATCH")) {
            @Override
            protected boolean validate(String input) {
                // The rule compares against the new password's text when validation runs, so the
                // match is exact and case-sensitive.
                return input.equals(newPasswordField.getText());
            }
        });
    }
    
    @Override
    protected void createUI(Table table) {
        
        App.addInputControl(table, "CHANGE_PASSWORD.OLD_PASSWORD", oldPasswordField).row();
        App.addInputControl(table, "CHANGE_PASSWORD.NEW_PASSWORD", newPasswordField).row();
        App.addInputControl(table, "CONFIRM_PASSWORD", confirmPasswordField).row();
        
        // Pressing UPDATE runs call() on this dialog.
        addButton("UPDATE", 1, this);
    }

    @Override
    public void call() throws Exception {
        cancel();
        
        validator.validate();
        
        // If any rule fails, call() returns before the try block, so nothing is sent.
        if( validator.isFormInvalid() )
            return;
        
        // Failures while building or sending the request are passed to App.handleException instead
        // of being thrown from call().
        try {
            OutboundMessage request = new OutboundMessage("CHANGE_PASSWORD");

            // Only the old and new passwords are sent, in that order; the confirmation value stays
            // on the client.
            request.writeString(oldPasswordField.getText());
            request.writeString(newPasswordField.getText());

            App.send(request, new ResponseProcessor() {
                @Override
                public void process(InboundMessage response) throws Exception {
                    
                    App.alert(App.getString("CHANGE_PASSWORD.COMPLETE"), 0);
                    
                    hide();                
                }
            }, true, true);
        } catch(Exception ex) {
            App.handleException(ex);
        }
    }
}

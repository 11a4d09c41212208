/*
 * A dialog that changes the account's phone number. The user enters a number, requests a one-time
 * code with the GET_OTP button, then enters that code. createUI builds the layout with its own
 * addInputControl, which sets each field's hint from a "CHANGE_PHONE." key and gives every field
 * the same fixed size. call() validates both fields, sends a CHANGE_PHONE request, and on success
 * clears the player's verified flag, hides the dialog, runs the optional callback and then shows
 * the completion alert.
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
import com.tellelor.game.ui.NumericInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ChangePhoneDialog extends AppDialog implements Callback {

    private VisValidatableTextField phoneField = new VisValidatableTextField();
    private VisValidatableTextField otpField = new VisValidatableTextField();
    
    private FormValidator validator = new FormValidator(null);
        
    /**
     * May be null; the success handler checks for null before calling it.
     */
    private Callback changedCallback;
    
    private String oldPhoneNumber;

    public ChangePhoneDialog(Callback changedCallback, String oldPhoneNumber) throws Exception {
        super(App.getString("CHANGE_PHONE"), false);
        
        this.changedCallback = changedCallback;
        this.oldPhoneNumber = oldPhoneNumber;
                                       
        validator.notEmpty(phoneField, App.getString("REQUIRED"));
        // The phone field has two rules, not-empty and a NumericInputValidator, and both must
        // pass.
        validator.custom(phoneField, new NumericInputValidator());                
        validator.notEmpty(otpField, App.getString("REQUIRED"));
    }

    @Override
    protected void createUI(Table table) {
        
        addInputControl(table, "PHONE", phoneField).row();
        // The OTP button runs a fresh GetOtpCallback. It sits between the phone and OTP fields and
        // grows to the table's width.
        table.add( App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback()) ).height(60).growX().row();
        addInputControl(table, "OTP", otpField).row();
        // The completion button runs this dialog's call().
        addButton("CHANGE_PHONE.COMPLETE", 1, this);
    }    
    
    @Override
    public void call() throws Exception {
        cancel();                
        
        validator.validate();
        
        if( validator.isFormInvalid() )
            return;
        
        OutboundMessage request = new OutboundMessage("CHANGE_PHONE");
                
        // The phone number and then the OTP are sent, both written with writeAscii.
        request.writeAscii(phoneField.getText());        
        request.writeAscii(otpField.getText());
        
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                                                    
                // Unlike the email dialog, this handler shows its alert last, after the dialog is
                // hidden and the callback has run.
                App.getCPlayer().setVerified(false);
                
                hide();
                
                if( changedCallback != null ) changedCallback.call();
                
                App.alert(getString("COMPLETED"), 0);
            }
        }, true, true);			
    }

    /**
     * The key is a short name such as "PHONE" and is prefixed to "CHANGE_PHONE.PHONE" for the hint
     * text. Only text fields get the hint and centered alignment. Every control gets a 60-high,
     * 560-wide cell.
     */
    private Cell addInputControl(Table table, String key, Actor control) {
        String title = getString(key);
        
        if( control instanceof VisTextField) {            
            VisTextField textField = (VisTextField) control;
            textField.setMessageText(title);
            textField.setAlignment(Align.center);                        
        }
        
        return table.add(control).height(60).width(560);
    }
    
    /**
     * Every key this class looks up through this helper is read under the "CHANGE_PHONE." prefix.
     */
    private static String getString(String key) {
        return App.getString("CHANGE_PHONE."+key);
    }
}

/*
 * The wallet address is entered twice, with a paste button that fills both fields from the system
 * clipboard. The user also supplies the password and a one-time code. The constructor registers
 * the validation rules, and createUI builds the form, adding a warning label only when showWarning
 * is set. call() validates the form and sends CHANGE_WALLET. On success the dialog hides, shows an
 * alert naming the new address, and has the RechargeCryptoPanel it was given clear and rebuild
 * itself.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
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

/**
 * Form for changing the account's wallet address. On success the given panel reloads, showing the
 * new address.
 */
public class ChangeWalletDialog extends AppDialog implements Callback {

    private VisValidatableTextField walletField = new VisValidatableTextField();
    private VisValidatableTextField confirmWalletField = new VisValidatableTextField();
    private VisValidatableTextField passwordField = new VisValidatableTextField();
    private VisValidatableTextField otpField = new VisValidatableTextField();
    
    private FormValidator validator = new FormValidator(null);
    
    /**
     * Chosen by the caller; when true, createUI adds the wrapped WARNING label above the update
     * button.
     */
    private boolean showWarning;
    /**
     * The panel that the success handler clears and re-initializes; it is used without a null
     * check.
     */
    private RechargeCryptoPanel panel;

    public ChangeWalletDialog(RechargeCryptoPanel panel, boolean showWarning) {
        super(App.getString("CHANGE_WALLET"), true);              
        
        this.panel = panel;
                        
        validator.notEmpty(walletField, App.getString("REQUIRED"));
        // The match is exact and checked against the wallet field's text when validation runs, so
        // a trailing space on either side makes it fail.
        validator.custom(confirmWalletField, new FormInputValidator(getString("CONFIRM_WALLET_MISMATCH")) {
            @Override
            protected boolean validate(String input) {                
                return input.equals(walletField.getText());
            }
        });
        
        validator.notEmpty(passwordField, App.getString("REQUIRED"));
        validator.notEmpty(otpField, App.getString("REQUIRED"));
        
        this.showWarning = showWarning;
    }

    @Override
    protected void createUI(Table table) {
        App.getCPlayer();
        
        new VisTable().defaults().space(12);
        
        walletField.setMessageText(getString("WALLET"));

        confirmWalletField.setMessageText(getString("CONFIRM_WALLET"));
        
        passwordField.setMessageText(getString("PASSWORD"));
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);
        
        otpField.setMessageText(getString("OTP"));
                
        App.addInputControl(table, "CHANGE_WALLET.WALLET", walletField).row();        
        App.addInputControl(table, "CHANGE_WALLET.CONFIRM_WALLET", confirmWalletField).row();        
        
        // Pasting copies the same clipboard text into both fields, so the confirmation rule passes
        // whenever the paste succeeds.
        table.add(App.createTextButton(App.getString("CHANGE_WALLET.PASTE"), "btn_blue", new Callback() {
            @Override
            public void call() {
                String text = Gdx.app.getClipboard().getContents();
                
                // If the clipboard is null or empty, the user sees the CHANGE_ADDRESS_WARNING
                // alert.
                if( text == null || text.isEmpty()) {
                    App.alert(App.getString("CHANGE_WALLET.CHANGE_ADDRESS_WARNING"), 0);
                }
                
                walletField.setText(text);
                confirmWalletField.setText(text);
            }
        })).width(172).colspan(2).width(172).row();        
        
        App.addInputControl(table, "CHANGE_WALLET.PASSWORD", passwordField).row();     
        // Like the phone dialog, this button runs a fresh GetOtpCallback and spans both columns.
        table.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).width(172).colspan(2).width(172).row();
        App.addInputControl(table, "CHANGE_WALLET.OTP", otpField).row();
        
        if( showWarning ) {
            VisLabel label = new VisLabel(getString("WARNING"), "m-b-medium");
            label.setAlignment(Align.center);
            label.setWrap(true);
            
            // The label spans both columns at 560 wide and wraps, so a long warning grows downward
            // instead of widening the dialog.
            table.add(label).colspan(2).width(560);
        }
        
        // The update button runs call() on this dialog.
        addButton("CHANGE_WALLET.UPDATE", 1, this);
    }
    
    @Override
    public void call() throws Exception {
        cancel();                
        
        validator.validate();
        
        // If any rule fails, nothing is sent and the dialog stays open with the invalid fields
        // marked.
        if( validator.isFormInvalid() )
            return;
        
        OutboundMessage request = new OutboundMessage("CHANGE_WALLET");
        
        // The wallet address is written first, then the password with writeString, then the OTP;
        // the confirmation copy is not sent.
        request.writeAscii(walletField.getText());
        request.writeString(passwordField.getText());
        request.writeAscii(otpField.getText());
        
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                                    
                hide();                
                
                // The "$walletAddress$" placeholder in the message is replaced with the submitted
                // address.
                App.alert(StringUtil.replaceAll(getString("COMPLETED"), "$walletAddress$", walletField.getText()), 0);

                // The recharge panel is rebuilt from the server, with the address it just accepted.
                panel.clearChildren();
                panel.init();
            }
        }, true, true);                	
    }
    
    /**
     * Prefixes keys with "CHANGE_WALLET.", so getString("WARNING") reads "CHANGE_WALLET.WARNING".
     */
    private static String getString(String key) {
        return App.getString("CHANGE_WALLET."+key);
    }
}

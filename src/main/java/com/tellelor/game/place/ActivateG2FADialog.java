/*
 * A dialog that turns on two-factor authentication. It shows a QR code image and a secret key
 * supplied by the caller, lets the user copy the key, and takes a one-time code. On submit it
 * validates the code field and sends ACTIVATE_G2FA with the key and the code. A successful reply
 * shows an alert, marks the current player verified, hides the dialog and runs the optional
 * callback. The QR texture is decoded from the image bytes in the constructor and disposed when
 * the dialog leaves the stage.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.DatePicker;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ActivateG2FADialog extends AppDialog implements Callback {
    private String g2faCode;
    private Texture qrCodeTexture;
    private VisValidatableTextField otpField = new VisValidatableTextField();

    private FormValidator validator = new FormValidator(null);
    private Callback activatedCallback;

    public ActivateG2FADialog(byte[] qrCode, String g2faCode, Callback activatedCallback) {
        super(App.getString("ACTIVATE_G2FA"), false);
        // Pixmap decodes the encoded image bytes, using the whole array from offset 0.
        Pixmap pixmap = new Pixmap(qrCode, 0, qrCode.length);
        qrCodeTexture = new Texture(pixmap);
        qrCodeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The texture has already been uploaded from the pixmap, so the pixmap can be freed right
        // away.
        pixmap.dispose();

        this.g2faCode = g2faCode;
        this.activatedCallback = activatedCallback;

        // The validator has no button attached, so call() checks the result itself. An empty code
        // field makes the form invalid.
        validator.notEmpty(otpField, App.getString("REQUIRED"));

        otpField.setAlignment(Align.center);
    }

    @Override
    protected void createUI(Table dialogTable) {
        dialogTable.pad(6).defaults().space(12);
        final Table table = dialogTable;

        // The colour comes from a packed RGBA8888 int, and the same value is used for every guide
        // label in this dialog.
        VisLabel infoLabel = new VisLabel(getString("OTP_GUIDE_STEP_1"), "small", new Color(-70843137));
        infoLabel.setAlignment(Align.center);
        infoLabel.setWrap(true);
        table.add(infoLabel).width(680).row();

        VisTable g2faTable = new VisTable();
        {
            g2faTable.defaults().space(12);

            VisTable qrTable = new VisTable();
            {
                qrTable.defaults().space(12);

                qrTable.add(new VisLabel(getString("SCAN_QR_CODE"), "small", new Color(-70843137))).row();
                qrTable.add(new VisImage(qrCodeTexture)).size(200).row();
            }
            g2faTable.add(qrTable);

            VisLabel noteLabel = new VisLabel(getString("BACKUP_NOTE"), "small", new Color(Color.RED));
            noteLabel.setWrap(true);
            // Each blink cycle fades out over 0.4 s, fades back in over 0.4 s and holds for 0.8 s,
            // so one cycle takes 1.6 s and repeats until the label is removed.
            noteLabel.addAction(
                    Actions.forever(Actions.sequence(Actions.alpha(0, 0.4f), Actions.alpha(1, 0.4f), Actions.delay(0.8f)))
            );
            g2faTable.add(noteLabel).width(240).row();

            VisTable secretKeyTable = new VisTable();
            {
                secretKeyTable.defaults().space(12);

                secretKeyTable.add(new VisLabel(getString("ENTER_SECRET_KEY"), "small", new Color(-70843137))).row();
                // The negative top padding pulls the key up closer to its label.
                secretKeyTable.add(new VisLabel(g2faCode, "b-small")).padTop(-10).row();
            }
            g2faTable.add(secretKeyTable);

            g2faTable.add(App.createTextButton(getString("COPY"), "btn_blue", new Callback() {
                @Override
                public void call() throws Exception {
                    Gdx.app.getClipboard().setContents(g2faCode);
                }
            })).size(172, 60);
        }
        table.add(g2faTable).pad(12).row();

        VisLabel infoLabel2 = new VisLabel(getString("OTP_GUIDE_STEP_2"), "small", new Color(-70843137));
        infoLabel2.setAlignment(Align.center);
        infoLabel2.setWrap(true);
        table.add(infoLabel2).growX().row();

        Table inputTable = new VisTable();
        {
            inputTable.defaults().space(12);

            addInputControl(inputTable, "OTP", otpField, 320, 60);
        }
        table.add(inputTable);

        // Pressing this button runs call() on this dialog.
        addButton("ACTIVATE_G2FA.UPDATE", 1, this);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);

        // A null stage means the dialog has been removed. The texture is nulled after disposal so
        // a second removal does not dispose it again.
        if (stage == null && qrCodeTexture != null) {
            qrCodeTexture.dispose();
            qrCodeTexture = null;
        }
    }

    @Override
    public void call() throws Exception {
        cancel();
        validator.validate();

        // If the code field is empty, nothing is sent.
        if (validator.isFormInvalid()) {
            return;
        }

        OutboundMessage msg = new OutboundMessage("ACTIVATE_G2FA");
        {
            String g2faCode = this.g2faCode;
            String otp = otpField.getText();

            // The key is written before the code, and the reader on the other side relies on that
            // order.
            msg.writeAscii(g2faCode);
            msg.writeAscii(otp);
        }

        App.send(msg, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                App.alert(getString("COMPLETE"), 0);

                // This runs only when the reply is processed, after the server accepts the code.
                App.getCPlayer().setVerified(true);
                hide();

                if (activatedCallback != null) {
                    activatedCallback.call();
                }
            }
        }, true, true);
    }

    private Cell addInputControl(Table table,
                                 String friendlyNameSuffix,
                                 Actor actor,
                                 float targetWidth, float targetHeight) {
        String friendlyName = App.getString("ACTIVATE_G2FA." + friendlyNameSuffix);

        Cell cell = table.add(actor);
        // A width or height of zero or less leaves that dimension of the cell unset.
        if (targetWidth > 0)    cell.width(targetWidth);
        if (targetHeight > 0)   cell.height(targetHeight);

        // Only a DatePicker or a text field gets the looked-up name as placeholder text; any other
        // actor is added without one.
        if (actor instanceof DatePicker) {
            ((DatePicker) actor).setMessageText(friendlyName);
        } else if (actor instanceof VisTextField) {
            ((VisTextField) actor).setMessageText(friendlyName);
        }

        return cell;
    }

    // Convenience method
    private String getString(String key) {
        // Prefixes every key with "ACTIVATE_G2FA.", so "COPY" is looked up as
        // "ACTIVATE_G2FA.COPY".
        return App.getString("ACTIVATE_G2FA." + key);
    }
}

/*
 * Shows a dialog that asks for a full name. The name must not be empty, must be 6 to 12 characters
 * long and may use only letters, digits and underscore. The create button validates the name and
 * sends REFINE_PROFILE with the trimmed name and a zero long. When the server replies, the current
 * player's name is updated, an alert offers a shortcut to the security tab, and this dialog hides.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.UIHelper;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.text.ParseException;

public class RefineProfileDialog extends AppDialog implements Callback{

	private FormValidator validator;
	private VisValidatableTextField fullNameField;

	public RefineProfileDialog(String from) throws ParseException {
		super (App.getString("REFINE_PROFILE"), false, false, false);
		this.validator = new FormValidator(null);
		this.fullNameField = new VisValidatableTextField("");

		// Full name
		fullNameField.setMessageText(App.getString("REFINE_PROFILE.FULL_NAME"));
		validator.notEmpty(fullNameField, App.getString("REQUIRED"));
		// The "6" and "12" message arguments repeat the bounds, so change both together.
		validator.length(fullNameField, 6, 12, App.getString("LENGTH_VIOLATED",  "6", "12"));
		validator.custom(fullNameField, new FormInputValidator(App.getString("NOT_USE_SPECIAL_CHARACTER")) {
			@Override
			protected boolean validate(String input) {
				// The * pattern also accepts an empty string; the notEmpty rule above is what
				// rejects that case.
				return input.matches("[a-zA-Z0-9_]*");
			}
		});
	}

	@Override
	protected void createUI(Table mainTable) {
		mainTable.add(new VisLabel(App.getString("REFINE_PROFILE.NOTICE1"))).row();

		mainTable.add(fullNameField).size(480, 60).growX().row();

		Label lb = new VisLabel(App.getString("REFINE_PROFILE.NOTICE2"));
		lb.setWrap(true);
		mainTable.add( lb).width(600).pad(16, 48, 8, 48).row();

		addButton("REFINE_PROFILE.CREATE", 2, 320, this);
	}

	@Override
	public void call() throws Exception {
		// cancel() runs before validation, so it also happens when the form turns out to be
		// invalid and the method returns early.
		cancel();

		validator.validate();
		if (validator.isFormInvalid()) {
			return;
		}

		try {
			OutboundMessage req = new OutboundMessage("REFINE_PROFILE");

			// The pattern already rejects spaces, so trimming changes nothing for any input that
			// passed validation.
			String fullName = fullNameField.getText().trim();
			req.writeAscii(fullName);
			req.writeLong(0);

			App.send(req, new ResponseProcessor() {

				@Override
				public void process(InboundMessage response) throws Exception {
					// The local name is updated only after the server confirms, never
					// optimistically.
					App.getCPlayer().setFullName(fullName);

					new AppDialog(App.getString("ALERT"), true) {
						@Override
						protected void createUI(Table mainTable) {
							// info
							UIHelper.addDialogMessage(mainTable, StringUtil.stripUserContent(App.getString("REFINE_PROFILE.COMPLETE")), "default");

							// buttons
							addButton("REFINE_PROFILE.ACTIVATE_G2FA", 1, 400, new Callback() {
								@Override
								public void call() throws Exception {
									CPlayerProfileTabbedDialog.show("SECURITY");
								}
							});
						}
					}.show(App.getStage());

					// The outer dialog hides only after the alert is shown, so the player is never
					// left with no dialog on screen.
					RefineProfileDialog.this.hide();
				}

			}, true, true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
}

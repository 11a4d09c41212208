/*
 * Form check that passes empty or null input.
 */
package com.tellelor.game.ui;

import com.tellelor.game.App;
import com.kotcrab.vis.ui.util.form.FormInputValidator;

public class EmailInputValidator extends FormInputValidator {

	public EmailInputValidator() {
		super(App.getString("INVALID_EMAIL"));
	}

	@Override
	protected boolean validate(String input) {
		if( input == null || input.isEmpty() ) {
			return true;
		}
		String[] terms = input.split("@");
		return terms.length == 2 && terms[1].contains(".");
	}

}

/*
 * Form validator accepting empty input, or text made only of the ASCII digits '0' to '9' once
 * spaces are removed, so signs and decimal points fail.
 */
package com.tellelor.game.ui;

import com.tellelor.game.App;
import com.kotcrab.vis.ui.util.form.FormInputValidator;

public class NumericInputValidator extends FormInputValidator {
	public NumericInputValidator() {
		super(App.getString("NUMBER_ONLY"));
	}
	
	@Override
	protected boolean validate(String input) {
		if (input == null || input.isEmpty()) return true;
		int code;
		for (char c : input.replaceAll(" ", "").toCharArray()) {
			code = (int)c;
			if (code < 48 || code > 57) return false;
		}
		return true;
	}
}

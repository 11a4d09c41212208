/*
 * Accepts a star amount field when it is empty, or when it holds a whole number no larger than the
 * current player's available star balance; otherwise the form shows the localized message for that
 * key.
 */
package com.tellelor.game.ui;

import com.tellelor.game.App;
import com.kotcrab.vis.ui.util.form.FormInputValidator;

public class StarAmountInputValidator extends FormInputValidator {

    public StarAmountInputValidator() {
        super(App.getString("SHOULD_NOT_EXCEED_AVAIL_BAL"));
    }

    @Override
    protected boolean validate(String input) {
        if (input == null || input.isEmpty()) {
            return true;
        }
        long amount;
        long balance;
        // Non-numeric or out-of-range input, or any failure while getting the balance, counts as
        // invalid.
        try {
            amount = Long.valueOf(input);
            balance = App.getCPlayer().getStarAvailableBalance();
        }
        catch (Exception e) {
            return false;
        }
        return amount <= balance;
    }

}

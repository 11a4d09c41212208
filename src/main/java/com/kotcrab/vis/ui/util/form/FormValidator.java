package com.kotcrab.vis.ui.util.form;

import com.badlogic.gdx.scenes.scene2d.utils.Disableable;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.tellelor.game.App;

/**
 * The project's form validator, in VisUI's package so that it takes the place of VisUI's own
 * FormValidator (no VisUI class uses that one). It adds a length rule and tells whether the last
 * validate() found the form invalid.
 */
public class FormValidator extends SimpleFormValidator {

    private boolean formInvalid;

    private final VisLabel message;

    public FormValidator(Disableable targetToDisable) {
        this(targetToDisable, new VisLabel());
    }

    private FormValidator(Disableable targetToDisable, VisLabel message) {
        super(targetToDisable, message);
        this.message = message;
        // validate() disables every target exactly when the form is invalid, so this target keeps
        // that state.
        addDisableTarget(new Disableable() {
            @Override
            public void setDisabled(boolean isDisabled) {
                formInvalid = isDisabled;
            }

            @Override
            public boolean isDisabled() {
                return formInvalid;
            }
        });
    }

    /**
     * The field is invalid while its text is shorter than min or longer than max characters.
     */
    public FormInputValidator length(VisValidatableTextField field, final int min, final int max, String errorMsg) {
        return custom(field, new FormInputValidator(errorMsg) {
            @Override
            protected boolean validate(String input) {
                return input.length() >= min && input.length() <= max;
            }
        });
    }

    /**
     * Asked by a form before it submits: an invalid form shows the message of its first failed rule.
     */
    public boolean isFormInvalid() {
        if (formInvalid)
            App.alert(message.getText().toString(), 0);
        return formInvalid;
    }
}

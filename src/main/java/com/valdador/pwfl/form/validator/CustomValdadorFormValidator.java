/*
 * Contract of the activity validators: each reads the form and its parameters, in the order its
 * CustomValidator annotation lists them, and adds any problems to the shared ValidationErrors.
 */
package com.valdador.pwfl.form.validator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

/** A validator run when an activity is accepted; it reports problems through ValidationErrors. */
public interface CustomValdadorFormValidator {

    void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters);
}

/*
 * Rejects an empty form field, given as the only parameter, by marking that field with a message
 * and adding a global prompt to check the form. Exceptions are logged and rethrown.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Sprawdza uzupełnienie pola formularza
 */
@CustomValidator(
        description = "Sprawdzenie czy wymagane dane sa uzupelnione",
        parameters = { "Pole formularza" })
public class CheckRequiredData implements CustomValdadorFormValidator {

    private static final Logger log = LoggerFactory.getLogger(CheckRequiredData.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
        try {
            String reqData = parameters[0].getValue();

            // Spring's isEmpty is true for null and for "", so a field holding only spaces passes.
            if (StringUtils.isEmpty(reqData)) {
                errors.addFormFieldError(parameters[0].getId(), "To pole jest wymagane");
                errors.addGlobalError("Sprawdź formularz");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Rethrowing lets the caller see failures such as a missing parameter.
            throw e;
        }
    }
}

/*
 * Requires a user to be chosen in the single parameter field. When its value is empty, the field
 * is marked and a global prompt is added; exceptions are logged and rethrown.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
        description = "Walidacja pola zawierajacego dane uzytkownika realizujacego kolejny etap procesu",
        parameters = { "Użytkownik" })
public class CheckUserValidator implements CustomValdadorFormValidator {

	private static final Logger log = LoggerFactory.getLogger(CheckUserValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		// The value is read outside the try, so a missing parameter is not logged here.
		String user = parameters[0].getValue();

		try {

			// Only the empty string fails. A null value makes isEmpty throw NullPointerException,
			// which is logged and rethrown.
			if (user.isEmpty()) {
				errors.addFormFieldError(parameters[0].getId(), "Wybierz użytkownika z listy");
				errors.addGlobalError("Sprawdź formularz");
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}

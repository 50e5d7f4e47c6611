/*
 * Requires the binder label to be filled in for every document type except F, adding a field error
 * on the label field when it is blank.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Weryfikacja poprawnosci pola oznaczenia segregatora.", parameters = {"Oznaczenie segregatora",
	"Typ dokumentu - identyfikator"})
public class CheckLabel implements CustomValdadorFormValidator {
	private static Logger log = LoggerFactory.getLogger(CheckLabel.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		String oznaczenie = parameters[0].getValue();
		String typDokumentuId = parameters[1].getValue();

		// The comparison ignores case; a null or any non-F type still requires the label.
		if (StringUtils.equalsIgnoreCase(typDokumentuId, "F"))
			return;

		try {
			// isBlank treats null, empty and whitespace-only text as missing.
			if (StringUtils.isBlank(oznaczenie)) {
				errors.addFormFieldError("oznaczenie_segregatora", "To pole jest wymagane");
			}
		} catch (IndexOutOfBoundsException e) {
			errors.addGlobalError("Proszę uzupełnić pole [Oznaczenie segregatora]");
			log.error("Brak wartości w polu oznaczenie_segregatora");
		}
	}
}

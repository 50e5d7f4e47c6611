/*
 * Rejects a print count that is not a positive whole number. Either failed check reports the same
 * single global error.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator(description = "weryfikacja liczby wydrukowanych kodów", parameters = {"Liczba kodów do wydrukowania"})
public class CheckPrintingBarcodes implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		// Integer.valueOf throws NumberFormatException on null, empty or non-digit input, such as
		// "5a", so such input is rejected before parsing.
		String value = parameters[0].getValue();
		if (!isNumeric(value)) {
			errors.addGlobalError("Liczba kodów do wydrukowania musi być większa od 0");
			return;
		}
		int barcodes = Integer.valueOf(value);

		// isNumeric lets "0" and "000" through, so zero is caught here; a leading minus sign never
		// reaches this point.
		if (barcodes <= 0)
			errors.addGlobalError("Liczba kodów do wydrukowania musi być większa od 0");

	}

	// Matches ASCII digits only, so "-3", "+3" and " 3" are all refused by the caller.
	public static boolean isNumeric(String str) {
		if (str == null)
			return false;
		return str.matches("[0-9]+");
	}

}

/*
 * Adds a field error when the first parameter's value is longer than the limit given as text in
 * the second parameter. A value whose length equals the limit passes.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Sprawdzanie czy skrócony nr faktury nie przekracza podanej ilości znaków.", parameters = {
		"Skrócony nr faktury",
		"Maksymalna ilość znaków"
})
public class AbbreviatedInvoiceNumberValidator implements CustomValdadorFormValidator {
	private static final Logger log = LoggerFactory.getLogger(AbbreviatedInvoiceNumberValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {

		try {
			String abbreviatedInvoiceNumberId = parameters[0].getId();
			String abbreviatedInvoiceNumber = parameters[0].getValue();
			int abbreviatedInvoiceNumberLength = abbreviatedInvoiceNumber.length();
			String sMaxChars = parameters[1].getValue();
			// A non-numeric limit throws NumberFormatException here, and a null value has already
			// thrown above. Both are logged and rethrown below.
			int maxChars = Integer.valueOf(sMaxChars);
			// Example: an 8-character value with a limit of 6 fails, and the error is attached to
			// the first parameter's field.
			if(abbreviatedInvoiceNumberLength>maxChars){
				errors.addFormFieldError(abbreviatedInvoiceNumberId, "To pole może zawierać max "+maxChars+" znaków.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}

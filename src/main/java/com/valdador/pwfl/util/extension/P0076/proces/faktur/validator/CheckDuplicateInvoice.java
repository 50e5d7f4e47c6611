/*
 * Requires the duplicate issue date when the duplicate flag parameter equals TAK. In that case it
 * marks the date field and also adds a global prompt to check the form.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.jooq.tools.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Sprawdzenie czy w przypadku duplikatu faktury, data wystawienia duplikatu zostala uzupelniona", parameters = {
	"Duplikat",
	"Data wystawienia duplikatu"
})

public class CheckDuplicateInvoice implements CustomValdadorFormValidator{
	private static final Logger log = LoggerFactory.getLogger(CheckDuplicateInvoice.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		try {
			String duplikat = parameters[0].getValue();
			String dataDuplikatu = parameters[1].getValue();
			// Both checks are null-safe: a null flag never matches, and a null or empty date
			// counts as missing. Any other flag value, including lowercase tak, skips the check.
			if (StringUtils.equals(duplikat, "TAK") && StringUtils.isEmpty(dataDuplikatu)) {
				errors.addFormFieldError(parameters[1].getId(), "To pole jest wymagane");
				errors.addGlobalError("Sprawdź formularz");
			}
		} catch (Exception e) {
			// Failures are logged and rethrown.
			log.error(e.getMessage(), e);
			throw e;
		}
	}

}

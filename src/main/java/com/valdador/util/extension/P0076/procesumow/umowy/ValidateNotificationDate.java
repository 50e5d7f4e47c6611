/*
 * Form validator that rejects a notification send date, held in the form variable
 * data_wyslania_powiadomi, when it lies before the current date. A failure adds both a field error
 * and a global error.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.util.extension.P0076.procesumow.validators.ValidatorTools;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja wysłania umowy")
public class ValidateNotificationDate implements CustomValdadorFormValidator {

	private static String sDataWyslaniaPowID = "data_wyslania_powiadomi";
	
	private static Logger log = Logger.getLogger(ValidateNotificationDate.class);

	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
		
		log.debug("Uruchamiam walidację daty wysłania wiadomości dla procesu umów");
		
		Map<String,String> formValues = customActivityForm.getVariables();
		
		String sDataWyslaniaPowiadomienia = formValues.get(sDataWyslaniaPowID);
		
		
		// The variable must be present in the form. An empty value means no date was entered, and
		// the check is skipped.
		if(!sDataWyslaniaPowiadomienia.isEmpty()) {
			// The field id is passed, not its value, because the helper reads the form itself. A
			// negative result is taken to mean the date is earlier than now.
			if (ValidatorTools.compareDateWithCurrentDate(sDataWyslaniaPowID, customActivityForm, validationErrors)<0) {
				validationErrors.addFormFieldError(sDataWyslaniaPowID, "Data wysłania powiadomienia nie może być wcześniejsza od obecnej");
				validationErrors.addGlobalError("Sprawdź formularz");
			}
		}		
	}
}

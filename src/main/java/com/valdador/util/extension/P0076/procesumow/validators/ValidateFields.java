/*
 * A form validator that checks that listed form fields are filled in and adds a global "Sprawdź
 * formularz" error when that check reports a problem. Parameter 0 supplies the per-field message,
 * with "Uzupełnij pole" as the fallback. The parameters from index 1 onward go to
 * CustValidatorTools.getFileToCheck, which builds the map of fields passed to
 * validateFieldFromForm. That call receives validationErrors and returns a result string.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One message slot and five field slots; getFileToCheck is given start index 1 so the message slot
 * is skipped.
 */
@CustomValidator(
        description = "Walidacja uzupełnienia pola",
        parameters = { "komentarz", "pole do weryfikacji", "pole do weryfikacji",
                "pole do weryfikacji", "pole do weryfikacji", "pole do weryfikacji" }
)
public class ValidateFields implements CustomValdadorFormValidator{

    private static Logger log = Logger.getLogger(ValidateFields.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("Walidacja uzupełnienia pola w zależności od wartości w polu");

        Map<String,String> valuesToCheck = CustValidatorTools.getFileToCheck(customParameters,1);
        String sResult = CustValidatorTools.validateFieldFromForm(valuesToCheck,validationErrors,
                CustValidatorTools.getCustomParameterValueOrStandard(customParameters[0],"Uzupełnij pole"));

        // The returned string must not be null, since isEmpty is called on it; any non-empty text
        // adds the global error.
        if (!sResult.isEmpty()){
            validationErrors.addGlobalError("Sprawdź formularz");
        }
    }
}

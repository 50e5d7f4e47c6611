/*
 * A form validator that adds a configured global error when a field value matches, or fails to
 * match, an expected value. The compared value is read from the value of parameter 0. The equality
 * flag, the expected value and the message are read from the ids of parameters 1 to 3.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.log4j.Logger;

@CustomValidator(
        description = "",
        parameters = { "fieldId","isEquals","fieldExpectValue", "errorMSG" }
)
public class ValidateCondition implements CustomValdadorFormValidator {

    // Log output goes to the logger category of ValidateDocumentByCriteria.
    private static Logger log = Logger.getLogger(ValidateDocumentByCriteria.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("Uruchamiam walidację dla procesu umów");

        String sFieldValue = customParameters[0].getValue();
        String sIsEquals = customParameters[1].getId();
        String sFieldExpectValue = customParameters[2].getId();
        String sErrorMSG = customParameters[3].getId();

        // Only "FALSE" in any letter case turns the flag off; "no", "0" or any other text counts
        // as true.
        boolean iIsEquals = !(sIsEquals.equalsIgnoreCase("FALSE"));

        // The error marks the forbidden state. With the flag true, value "A" and expected "A" add
        // the error. With the flag false, value "B" and expected "A" add it. equals is
        // case-sensitive, so "a" and "A" differ.
        if (iIsEquals && sFieldValue.equals(sFieldExpectValue)){
            log.debug("Zmienna równa założonej");
            validationErrors.addGlobalError(sErrorMSG);
        }else if (!iIsEquals && !sFieldValue.equals(sFieldExpectValue)) {
            log.debug("Zmienna różna od założonej");
            validationErrors.addGlobalError(sErrorMSG);
        }
    }
}

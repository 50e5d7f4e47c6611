/*
 * Reports an error when two form dates stand in a configured relation. The parameters are the
 * comment text, the first date, the second date and the relation name. Both dates must be filled
 * first: each blank one gets a field error, one global error is added, and the comparison is
 * skipped. Otherwise, when compareDateInForm returns true, the comment is attached to the first
 * date field and also added globally. That happens when the relation holds or when a date could
 * not be parsed.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(
        description = "Walidacja warunkowa dat. Jeśli stosunek dat się zgadza walidator zwraca komentarz o błędzie",
        parameters = {"treść komentarza", "pierwsza data", "druga data", "stosunek dat ('wieksza','wiekszaRowna','rowna','mniejsza','mniejszaRowna')"}
)
public class CompareDate implements CustomValdadorFormValidator{

    @Override
    public void validate(final CustomActivityForm customActivityForm, final ValidationErrors validationErrors, final CustomParameter... customParameters) {

        log.debug("Walidacja warunkowa dat");

        String sComment = CustValidatorTools.getCustomParameterValueOrStandard(customParameters[0], "Uzupełnij pole");
        Map<String, String> valuesToCheck = new HashMap<>();
        // Keys are parameter IDs, so two parameters sharing an ID collapse into one entry and only
        // one date is checked for blankness.
        valuesToCheck.put(customParameters[1].getId(), customParameters[1].getValue());
        valuesToCheck.put(customParameters[2].getId(), customParameters[2].getValue());

        String sResult = CustValidatorTools.validateFieldFromForm(valuesToCheck, validationErrors, "Uzupełnij datę");

        if(!sResult.isEmpty()) {
            validationErrors.addGlobalError("Uzupełnij wszytskie daty");
        } else if(CustValidatorTools.compareDateInForm(customParameters[1],customParameters[2],customParameters[3], sComment)) {
            validationErrors.addFormFieldError(customParameters[1].getId(),sComment);
            validationErrors.addGlobalError(sComment);
        }
    }
    
    // Static fields are initialized when the class loads, so validate can use this logger although
    // it is declared below.
    private static Logger log = Logger.getLogger(CompareDate.class);
}

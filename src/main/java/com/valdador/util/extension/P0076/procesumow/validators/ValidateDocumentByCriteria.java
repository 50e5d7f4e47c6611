/*
 * A form validator that requires a document of a given class only when a form field meets a
 * condition. It reads scope, class, field, equality flag, expected value and an optional message
 * from the parameters. When the condition holds, it calls
 * ValidateDocument.validatorCheckAddingDocument and adds a global error if no matching document
 * exists. When the condition does not hold, no document check is made.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.log4j.Logger;

@CustomValidator(
        description = "Walidacja wypełnienia odbiorcy zadania, zadanie zawiera następujące prametry 1. Ustawić na FALSE  gdy dokument mógł być dodany w innym zadaniu i TRUE gdy miał być dodany w tym zadaniu  2. Nazwa klasy dokumentów 3. pole z którego pobieramy warto do porównania  4. Ustawić FALSE gdy ma być różna od oczekiwanej wartości  lub TRUE gdy ma być taka sama 5. oczekiawana wartość",
        parameters = { "inThisActiv", "docClass" ,"fieldId","isEquals","fieldExpectValue", "message" }
)
public class ValidateDocumentByCriteria implements CustomValdadorFormValidator{

    private static Logger log = Logger.getLogger(ValidateDocumentByCriteria.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("Uruchamiam walidację dla procesu umów");
        String sInThisActiv = customParameters[0].getId();
        String sDocClass = customParameters[1].getId();
        // Parameter 2 serves twice: its id names the field in the default message, and its value
        // is the value being compared.
        String sFieldId = customParameters[2].getId();
        String sFieldValue = customParameters[2].getValue();
        String sIsEquals = customParameters[3].getId();
        String sFieldExpectValue = customParameters[4].getId();
        String sAlert = "null";

        try {
            // The message parameter is optional; a missing sixth parameter leaves the "null"
            // marker in place.
            sAlert = customParameters[5].getId();
        } catch (Exception e) {}

        String sProcessId = customActivityForm.getProcessId();
        // "false" means the document may come from any activity, so an empty activity id makes the
        // lookup search the whole process.
        String sActivityId = sInThisActiv.equalsIgnoreCase("false") ? "" : customActivityForm.getActivityId();

        // Only "FALSE" in any letter case turns the flag off.
        boolean iIsEquals = !(sIsEquals.equalsIgnoreCase("FALSE"));

        // Example default message: flag true, expected "TAK", field "rodzaj_umowy", class "Umowy"
        // gives "Dla wartości  równej 'TAK' w polu rodzaj umowy należy dodać dokument do klasy
        // Umowy". Underscores in the field id become spaces.
        if (sAlert.equalsIgnoreCase("null")){
            String sEqAlert = iIsEquals ? " równej " : " różnej od ";
            sAlert = "Dla wartości " + sEqAlert + "'" + sFieldExpectValue
                    + "' w polu " + sFieldId.replace("_", " ")
                    + " należy dodać dokument do klasy " + sDocClass;
        }

        // With the flag true, value "TAK" and expected "TAK" trigger the document check. With the
        // flag false, only a differing value does. The comparison is case-sensitive.
        if (iIsEquals && sFieldValue.equals(sFieldExpectValue)){
            log.debug("Poszukuję dokumentu dla równej wartości");
            if (!ValidateDocument.validatorCheckAddingDocument(sProcessId, sActivityId, sDocClass)) {
                validationErrors.addGlobalError(sAlert);
            }
        }else if (!iIsEquals && !sFieldValue.equals(sFieldExpectValue)) {
            log.debug("Poszukuję dokumentu dla różnej wartości");
            if (!ValidateDocument.validatorCheckAddingDocument(sProcessId, sActivityId, sDocClass)) {
                validationErrors.addGlobalError(sAlert);
            }
        }
    }
}

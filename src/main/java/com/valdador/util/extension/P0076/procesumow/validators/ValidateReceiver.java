/*
 * A form validator for choosing the user who receives the task. Parameter 0 carries the chosen
 * login as its value, and parameter 1 carries the display name, whose id is used as the field that
 * receives the errors.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.log4j.Logger;

@CustomValidator(
        description = "Walidacja wypełnienia odbiorcy zadania",
        parameters = { "receiverLogin", "receiverUserName" }
)
public class ValidateReceiver implements CustomValdadorFormValidator {

    private static Logger log = Logger.getLogger(ValidateReceiver.class);

    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("Uruchamiam walidację dla procesu umów");

        log.debug("Uruchamiam osoby do której przesyła się zadanie lub konsultanta");
        String sResult = "";
        // Both values empty means nobody was chosen, so a field error is added on the user-name
        // field.
        if (customParameters[1].getValue().isEmpty() && customParameters[0].getValue().isEmpty()){
            validationErrors.addFormFieldError(customParameters[1].getId(),"Wybierz użytkownika");
            sResult = "Sprawdź formularz";
        } else if (customParameters[0].getValue().equals(customActivityForm.getUserId())){
            validationErrors.addFormFieldError(customParameters[1].getId(),"Wybierz innego użytkownika");
            sResult = "Sprawdź formularz";
        }

        // A non-empty sResult means one of the field errors was added, so a matching global error
        // is added as well.
        if (!sResult.isEmpty()){
            validationErrors.addGlobalError(sResult);
        }
    }
}

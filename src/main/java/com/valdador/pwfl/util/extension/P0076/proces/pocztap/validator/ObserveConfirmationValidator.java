/*
 * Blocks the receipt-confirmation action potwierdz_odbior_korespondencji when the form marks the
 * correspondence as added to the observed list. Other actions are not checked.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
		description = "Walidator sprawdzający czy użytkownik dodal dodobserwowanych korespondencje.",
		parameters = {}
			)
public class ObserveConfirmationValidator implements CustomValdadorFormValidator {
    private static Logger log = LoggerFactory.getLogger(ObserveConfirmationValidator.class);
    
    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
        log.trace("*** ObserveConfirmationValidator ***");
        
        String actionName = form.getActionName();
        Map<String, String> contextMap = form.getVariables();
        // Boolean.parseBoolean returns true only for "true", ignoring case, so a missing variable
        // or any other text counts as not observed.
        boolean isAddedToObserve = Boolean.parseBoolean(contextMap.get("dodaj_do_obserwowanych"));
        
        //potwierdzenie odbioru nie jest dozwolone, gdy korespondencja została dodana do obserwowanych
        
        if (StringUtils.equals(actionName, "potwierdz_odbior_korespondencji")){
        	if (isAddedToObserve){
                // The error is global rather than tied to a field, and it names the buttons to use
                // instead.
                errors.addGlobalError("W przypadku dodania korespondencji do <b>obserwowanych</b> należy wybrać "
                        + "przycisk <b>Prześlij</b>/<b>Odeślij</b> lub <b>Przekaż do realizacji</b>.");        		
        	}
        }
    }
}

/*
 * Runs the same date relation check as CompareDate, but first gates it with
 * CustValidatorTools.checkCondition on parameters 0 to 2. The comment, the two dates and the
 * relation move to parameters 3 to 6. When the condition fails, the validator returns without
 * adding any error. For example, with the condition field holding A, the expected values A@B and
 * TAK, the date check runs; with NIE it is skipped.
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
        parameters = {"pole z wartością do porównania", "wartość w polu", "czy równe (TAK/NIE)", "treść komentarza", "pierwsza data", "druga data", "stosunek dat ('wieksza','wiekszaRowna','rowna','mniejsza','mniejszaRowna')"}
)
public class CompareDateByCondition implements CustomValdadorFormValidator{
	
	@Override
	public void validate(CustomActivityForm customActivityForm,
			ValidationErrors validationErrors, CustomParameter... customParameters) {

		log.debug("Walidacja warunkowa dat");
		
		// zmienna condition
		if (!CustValidatorTools.checkCondition(customParameters[0], customParameters[1], customParameters[2])) {
			return;
		}
		
        // reszta parametrów
        String sComment = CustValidatorTools.getCustomParameterValueOrStandard(customParameters[3], "Uzupełnij pole");
        Map<String,String> valuesToCheck = new HashMap<String,String>();
        valuesToCheck.put(customParameters[4].getId(), customParameters[4].getValue());
        valuesToCheck.put(customParameters[5].getId(), customParameters[5].getValue());
        
        String sResult = CustValidatorTools.validateFieldFromForm(valuesToCheck, validationErrors, "Uzupełnij datę");
        
        // A non-empty result means at least one date was blank and already has a field error, so
        // the comparison is never attempted on incomplete data.
        if(!sResult.isEmpty()) {
  
        	validationErrors.addGlobalError("Uzupełnij wszytskie daty");
        	
        } else if(CustValidatorTools.compareDateInForm(customParameters[4],customParameters[5],customParameters[6], sComment)) {
        	
        	validationErrors.addFormFieldError(customParameters[4].getId(),sComment);
        	validationErrors.addGlobalError(sComment);
        }
	}

	private static Logger log = Logger.getLogger(CompareDateByCondition.class);
}

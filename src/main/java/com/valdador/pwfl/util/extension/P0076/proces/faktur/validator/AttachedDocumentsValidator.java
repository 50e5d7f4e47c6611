/*
 * Adds one global error for each required document that has not been attached to the process. Rows
 * are built from the required-documents column ids: the first column gives the name, the second
 * the attached flag and the fourth the state.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.P0076.Z;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Sprawdzanie czy wymagane dokumenty zostały podpięte do procesu", parameters = {
})
public class AttachedDocumentsValidator implements CustomValdadorFormValidator {
	private static final Logger log = LoggerFactory.getLogger(AttachedDocumentsValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		
		Map<String, String> context = form.getVariables();
		Map<String, Object> contexMap = new HashMap<String, Object>(context);
		// This is a set, so rows with the same document name produce a single error.
		Set<String> alerts = new HashSet<String>();
		
		try {									
			List<Map<String,String>> documentsTable = DynamicTableFunctions.convertFromMapToListOfMaps(contexMap, Z.idsTabelaWymaganychDokumentowKosztowa);
			for(Map<String, String> docData : documentsTable) {
				String docName=docData.get(Z.idsTabelaWymaganychDokumentowKosztowa[0]);
				String isDocAttached=docData.get(Z.idsTabelaWymaganychDokumentowKosztowa[1]);
				String docState=docData.get(Z.idsTabelaWymaganychDokumentowKosztowa[3]);
				// Both comparisons are exact and case-sensitive, so only NIE together with
				// wymagany raises an alert. A null cell throws here, and the exception is logged
				// and rethrown.
				if(isDocAttached.equals("NIE") && docState.equals("wymagany")) {
					alerts.add("Wymagany dokument o nazwie "+docName+" nie został podłączony do procesu.");
				}
			}
			// Errors are added only after the loop, so none are reported if any row throws first.
			for(String alert: alerts) {
				errors.addGlobalError(alert);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}		
	}
}

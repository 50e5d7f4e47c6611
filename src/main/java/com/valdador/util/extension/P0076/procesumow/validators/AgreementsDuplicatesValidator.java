/*
 * Flags a possible duplicate invoice in the agreements process. It reads three form parameters
 * (contractor code, foreign number, issue date). Only when all three are non-blank does it search
 * processes of the same definition whose indexes hold those exact values. A match that belongs to
 * another process adds a confirmation prompt rather than a blocking error, so the user may still
 * continue. Any exception raised during the check is logged and turned into a global validation
 * error.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
	    description = "Walidacja występowania duplikatów faktur w procesie umów", 
	    parameters = { "", "", "" }
	)
public class AgreementsDuplicatesValidator implements CustomValdadorFormValidator {
	
	   private final static Logger log = LoggerFactory.getLogger(AgreementsDuplicatesValidator.class);

	public void validate(CustomActivityForm form, ValidationErrors errors,
			CustomParameter... parameters) {

		String processDefId= form.getProcessDefId();
		String processId = form.getProcessId();
		
		// Parameters are read by position, 0 to 2, and before the try block, so a form configured
		// with fewer than three parameters throws here and gets no validation error.
		String formContractorCode= parameters[0].getValue();
    	String formForeignNumber = parameters[1].getValue();
    	String formDateOfIssue = parameters[2].getValue();
    	
    	try {
			if (!StringUtils.isBlank(formContractorCode) && !StringUtils.isBlank(formForeignNumber) && !StringUtils.isBlank(formDateOfIssue)) {
				boolean isDuplicateFound = isDuplicate(processDefId, processId, formContractorCode, formForeignNumber, formDateOfIssue);
				if (isDuplicateFound) {
					
					String alert = "W systemie zarejestrowano już dokument z danymi: Kod kontrahenta = '" + formContractorCode + "', Nr obcy = '"
							+ formForeignNumber + "', Data wystawienia = '" + formDateOfIssue +"'. Czy chcesz kontynuować obieg? ";
					errors.addConfirmation("Znaleziono duplikat!", alert);
				}			
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			errors.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
		}
    	
	}
	
    // Returns true when at least one process found through the three index values has an ID
    // different from processId. For example, results holding the current process and one other
    // give true, while results holding only the current process, or nothing, give false. A null
    // processId differs from every found ID, so any match counts.
    public static boolean isDuplicate(String processDefId, String processId, String contractorCode, String foreignNumber, String dateOfIssue) {
    	boolean duplicateFound = false;
	  	ProcessFinder processFinder = FinderFactory.getProcessFinder();
	  	Map<String, Object> indexes = new HashMap<>();
    	indexes.put("kod_klienta", contractorCode);
		indexes.put("numer_obcy", foreignNumber);
		indexes.put("data_wystawienia", dateOfIssue);

		List<com.valdador.pwfl.workflow.process.Process> processesList = processFinder.findByIndexes(processDefId, indexes, new String[] {"processDefinition"});
		// any matching process other than the current one counts as a duplicate
		for (com.valdador.pwfl.workflow.process.Process process : processesList) {
			String currentProcessId = process.getProcessId();
			if (!StringUtils.equals(currentProcessId, processId)) {
				duplicateFound = true;
			}
		}
		return duplicateFound;
	}

	
}

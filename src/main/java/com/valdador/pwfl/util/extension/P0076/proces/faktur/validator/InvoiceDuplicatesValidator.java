/*
 * Looks for other processes of the same definition that share this invoice's barcode, or that
 * share its NIP, invoice number and issue date together. Both searches call
 * ProcessFinder.findProcessIdsByIndexes with parameter ids as keys and form values as values, and
 * they skip the current process id. A barcode match adds an error and stops. A match on the
 * three-field key only asks for confirmation. Exceptions inside the try become a global validation
 * error.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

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

@CustomValidator(description="Walidacja występowania duplikatów faktur",
				parameters={"Kod kreskowy", "NIP", "Nr Faktury", "Data wystawienia"})
public class InvoiceDuplicatesValidator implements CustomValdadorFormValidator {
	
	private static final Logger log = LoggerFactory.getLogger(InvoiceDuplicatesValidator.class);

	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		String processDefId = form.getProcessDefId();
		String processId = form.getProcessId();
		
		
		
		// Parameters are read by position before the try, so passing fewer than four throws
		// outside the catch.
		String formNrBarcode = parameters[0].getValue();
		String formNrBarcodeIndexId = parameters[0].getId();
		
		String formNIP = parameters[1].getValue();
		String formNIPId = parameters[1].getId();
		
		String formNrFaktury = parameters[2].getValue();
		String formNrFakturyId = parameters[2].getId();
		
		String formDataWystawienia = parameters[3].getValue();	
		String formDataWystawieniaId = parameters[3].getId();
		
		
		try{
			String newAlert = "";
			if (!StringUtils.isBlank(formNrBarcode)){
				Map<String, Object> indexes = new HashMap<String, Object>();
				indexes.put(formNrBarcodeIndexId,formNrBarcode);
				// The index map is keyed by the barcode parameter's id, with its form value.
				List<String> foundProcessIds = processFinder.findProcessIdsByIndexes(processDefId, indexes);
				for (String currentProcessId: foundProcessIds){
					// The current process is skipped so an invoice never counts as its own
					// duplicate.
					if (StringUtils.equals(currentProcessId, processId)){
						continue;
					}else{
						newAlert = "W systemie istnieje już dokument z kodem kreskowym <"+formNrBarcode+"> - proszę anulować proces ";
						errors.addGlobalError(newAlert);
						return;
					}
				}
			}
			// Reached only when no barcode hit returned early; all three fields must be non-blank,
			// otherwise the second search is skipped.
			if (newAlert=="" && !StringUtils.isBlank(formNIP) && !StringUtils.isBlank(formNrFaktury) && !StringUtils.isBlank(formDataWystawienia)){
				Map<String, Object> indexes = new HashMap<String, Object>();
				indexes.put(formNIPId,formNIP);
				indexes.put(formNrFakturyId,formNrFaktury);
				indexes.put(formDataWystawieniaId,formDataWystawienia);
				List<String> foundProcessIds = processFinder.findProcessIdsByIndexes(processDefId, indexes);
				for (String currentProcessId: foundProcessIds){
					if (StringUtils.equals(currentProcessId, processId)){
						continue;
					}else{
						newAlert = "W systemie zarejestrowano już dokument z danymi: " + parameters[1].getId() + "='" + formNIP + "', "  + parameters[2].getId() + "='" + formNrFaktury + "', " + parameters[3].getId() + "='" + formDataWystawienia + "'. Czy chcesz kontynuować? ";
						// A confirmation rather than an error, so the user can choose to continue
						// despite the matching invoice.
						errors.addConfirmation("Znaleziono duplikat!", newAlert); 
						return;
					}
				}		
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
			errors.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
		}
	}
}

/*
 * Blocks passing the process on for booking when RequiredDataVeryfier.checkInvoiceTableData, given
 * the form variables and typ_faktury, reports the XML invoice table as incomplete. Exceptions are
 * logged and rethrown.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.P0076.RequiredDataVeryfier;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Walidacja zgodnosci danych formularza z faktura")
public class RequiredDataValidator implements CustomValdadorFormValidator {

	private static final Logger log = LoggerFactory.getLogger(RequiredDataValidator.class);
	/**
	 * Used only to name the table in the error message.
	 */
	private static final String tableName = "TABELA DANYCH Z PLIKU XML";

	@SuppressWarnings("unchecked")
	@Override
	public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... cp) {
		try {
			Map<String, String> table = caf.getVariables();
			// The variables are copied into an Object-valued map for checkInvoiceTableData, while
			// the type is read directly from the form variables.
			Map<String, Object> contextMap = new HashMap<String, Object>(table);
			String typFaktury = caf.getVariables().get("typ_faktury");
			
			// A true result means the table data is incomplete and adds the blocking error.
			boolean isEmptyTableVariable = RequiredDataVeryfier.checkInvoiceTableData(contextMap,typFaktury);
				if (isEmptyTableVariable){
					verr.addGlobalError(
						"Nie można przekazać procesu do księgowania, ponieważ dane w \"" + tableName
							+ "\" są niekompletne.");
				}
			}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	

}

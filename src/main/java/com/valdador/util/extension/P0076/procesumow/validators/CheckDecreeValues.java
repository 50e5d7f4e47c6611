/*
 * Checks two dynamic tables on the decree form, the approvers table and the required documents
 * table, by running a ClientTableValidator over each. Both are built with mayBeEmpty set to true,
 * so no minimum-row rule applies and only blank cells in the listed columns are reported, each
 * against its row. Both tables are always checked, and their errors accumulate in the same
 * ValidationErrors.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CustomValidator(
    description = "Walidacja dekretu" 
)
public class CheckDecreeValues implements CustomValdadorFormValidator {

	private static String[] aColumnsToValidateForFirstTable = new String[]{ "nazwa_etapu", "uzytkownik_akceptujacy" };
	private static String[] aColumnsToValidateForSecondTable = new String[]{ "nazwa_klasy_dokumentu", "nazwa_dokumentu", "status" };
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		Map<String, String> formData = form.getVariables();

		// ClientTableValidator keeps this list and its setClientCompareObject appends to it, so
		// each call builds a fresh ArrayList instead of passing the shared static array.
		List<String> columnsToValidateForFirstTable = new ArrayList<>();
		for(String columnToValidate : aColumnsToValidateForFirstTable) {
			columnsToValidateForFirstTable.add(columnToValidate);
		}
		ClientTableValidator ctvforFirstTable = new ClientTableValidator(formData, true, "tabela_osob_akceptujacych", columnsToValidateForFirstTable, "Uzupełnij pola tabeli osób akceptujących uzupełnione na czerwono");
		ctvforFirstTable.validate(errors);
		
		List<String> columnsToValidateForSecondTable = new ArrayList<>();		
		for(String columnToValidate : aColumnsToValidateForSecondTable) {
			columnsToValidateForSecondTable.add(columnToValidate);
		}
		ClientTableValidator ctvForSecondTable = new ClientTableValidator(formData, true, "tabela_wymaganych_dokumentow", columnsToValidateForSecondTable, "Uzupełnij pola tabeli wymaganych dokumentów uzupełnione na czerwono");
		ctvForSecondTable.validate(errors);
	}

}

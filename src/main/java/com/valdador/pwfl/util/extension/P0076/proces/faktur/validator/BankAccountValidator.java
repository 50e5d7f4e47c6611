/*
 * Checks that the bank account from the second parameter is one of the accounts stored for the
 * supplier number in the first parameter, and adds a global error otherwise. getRowsFromDB returns
 * the distinct accounts as single-entry maps keyed konto. validate builds a map of the same shape
 * so that List.contains can compare them by map equality.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Walidacja nr konta bankowego na podstawie nr SAP", parameters = {"Nr SAP", "Nr konta bankowego"})
public class BankAccountValidator implements CustomValdadorFormValidator {
	private static final Logger log = LoggerFactory.getLogger(BankAccountValidator.class);
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... customParameters) {
		boolean isCorrectBankAccount = false;
		
		try {
			
			String sapNumber = customParameters[0].getValue();
			String bankAccount = customParameters[1].getValue();
			
			Map<String, Object> bankAccountMap = new HashMap<>();
			bankAccountMap.put("konto", bankAccount);
			
			log.info("Nr SAP = {}, Nr konta bankowego = {}", sapNumber, bankAccount);
			
			List<Map<String, Object>> bankAccountList = getRowsFromDB(sapNumber);
			
			// Map equality needs the identical string, so an account that differs only in spaces
			// or letter case is rejected. An empty result always fails.
			if(bankAccountList.contains(bankAccountMap)) 
				isCorrectBankAccount = true;
			
			if(!isCorrectBankAccount)
				errors.addGlobalError("Rachunek odczytany z faktury nie zgadza się z rachunkiem z kartoteki.");
		} catch(Exception e) {
			// Any exception, such as a failed query, becomes a global validation error instead of
			// propagating, so the form is blocked.
			log.error(e.getMessage(), e);
			errors.addGlobalError("Błąd walidacji:"+e.getLocalizedMessage());
		}
	}
	
	// pobranie rachunków z tabeli pm_st_rachunek dla podanego nr SAP
	private static List<Map<String, Object>> getRowsFromDB(String sapNumber) {
		String query = "SELECT DISTINCT iban as konto FROM pm_st_rachunek WHERE suppliernumber=:nrsap";
		SQLBuilder builder = new SQLBuilder(query);
		// Declares konto as a string scalar, so each row maps konto to a String, matching the map
		// built in validate.
		builder.addScalar("konto", StandardBasicTypes.STRING);
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("nrsap", sapNumber);
		builder.setParameters(condition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		return finder.find(builder);
	}	
}

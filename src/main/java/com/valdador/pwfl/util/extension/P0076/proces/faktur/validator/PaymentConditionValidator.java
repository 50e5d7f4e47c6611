/*
 * Checks that the invoice's payment condition is a known code and whether it agrees with the
 * condition recorded for the seller. validate first counts rows for the code in
 * pm_st_warunki_platnosci and adds an error when there are none. Otherwise it reads
 * terminplatnosci from pm_st_klient by SAP number and company, and asks for confirmation on a
 * mismatch. Exceptions are logged and turned into a global error.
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
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Walidacja warunku płatności", parameters = { "Warunek płatności",
		"Nr SAP sprzedawcy", "Kod spółki" })
public class PaymentConditionValidator implements CustomValdadorFormValidator {

	private static final Logger log = LoggerFactory.getLogger(PaymentConditionValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		try {
			String paymentCondition = parameters[0].getValue();
			String sapNumber = parameters[1].getValue();
			String partnership = parameters[2].getValue();
	
			log.info("Warunek płatności = {}, Nr konta bankowego = {}", paymentCondition);

			// Only existence matters: any positive count accepts the code.
			int foundRows = getAmountOfFoundRowsFromDB(paymentCondition);
			
			if(foundRows <= 0) {
				errors.addGlobalError("Podany warunek płatności jest niepoprawny.");
			}
			else {
				// Reached only for a known code; the client lookup also filters on typ fixed to D.
				Map<String, Object> paymentConditionForClientMap = getRowsFromKlienci(sapNumber, partnership);				
				// Only the first row is used; because the query selects DISTINCT values, a client
				// with several conditions yields several rows and the pick depends on their order.
				String paymentConditionForClient = (String) paymentConditionForClientMap.get("terminplatnosci");
				
				// A mismatch only asks for confirmation, so the user may continue; a null
				// condition on the client row also counts as a mismatch.
				if(!StringUtils.equals(paymentCondition, paymentConditionForClient)) {
					errors.addConfirmation("Warunek płatności",
							"Warunek płatności z faktury nie zgadza się z warunkiem z kartoteki. Czy mimo to chcesz kontynuować ?");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			errors.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
		}
	}
	
	private static int getAmountOfFoundRowsFromDB(String paymentCondition) {
		
		String query = "SELECT kod FROM pm_st_warunki_platnosci WHERE kod=:kod";
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("kod", StandardBasicTypes.STRING);
		
		Map<String,Object> condition = new HashMap<String,Object>();
		condition.put("kod", paymentCondition);
		builder.setParameters(condition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		
		return finder.find(builder).size();
	}
	
	// Returns the first row of the client lookup; an empty result makes get(0) throw, and
	// validate's catch reports that as a validation error.
	private static Map<String, Object> getRowsFromKlienci(String sapNumber, String partnership) {
		String query = "SELECT DISTINCT terminplatnosci FROM pm_st_klient WHERE nrsap=:nrsap and typ=:typ and spolka=:spolka";
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("terminplatnosci", StandardBasicTypes.STRING);
		
		Map<String,Object> condition = new HashMap<String,Object>();
		condition.put("nrsap", sapNumber);
		condition.put("typ", "D");
		condition.put("spolka", partnership);
		builder.setParameters(condition);

		SQLFinder finder = FinderFactory.getSQLFinder();
		
		return finder.find(builder).get(0);
	}

}

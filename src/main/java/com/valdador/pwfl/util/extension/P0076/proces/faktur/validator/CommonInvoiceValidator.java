/*
 * Checks invoice header data taken from fixed form variable names: gross must not be below net,
 * the issue date must not follow the receipt date, and the payment due date must not precede the
 * issue date. It then looks up the number of days for the payment-term code in the database and
 * expects the due date to equal the issue date plus those days. Every rule adds a blocking global
 * error except a due date that disagrees with the term, which only asks for confirmation. Parse
 * and lookup failures are logged and rethrown.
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

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
        description = "Walidacja merytoryczna faktury",
        parameters = {})
public class CommonInvoiceValidator implements CustomValdadorFormValidator {

	private static final Logger log = LoggerFactory.getLogger(CommonInvoiceValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		try {

			Map<String, String> contextMap = form.getVariables();
			// A missing or non-numeric value makes the BigDecimal constructor throw, which ends
			// validation through the rethrow below.
			BigDecimal wartoscNetto = new BigDecimal(contextMap.get("wartosc_faktury_netto_w"));
			BigDecimal wartoscBrutto = new BigDecimal(contextMap.get("wartosc_faktury_brut_w"));
			DateTime dataWystawienia = new DateTime(contextMap.get("data_wystawienia_faktur"));
			String kodWarunkuPlatnosci = contextMap.get("kod_warunku_platnosci");
			DateTime dataWplywu = new DateTime(contextMap.get("data_wplywu_dokumentu"));
			DateTime dataWarunkuPlatnosci = new DateTime(contextMap.get("termin_platnosci"));

			// Equal amounts pass; only a gross strictly below net is rejected.
			if (wartoscBrutto.compareTo(wartoscNetto) == -1) {
				errors.addGlobalError("Nie można kontynuować. Wartość brutto nie może być mniejsza niż wartość netto.");
			}

			if (dataWystawienia.isAfter(dataWplywu.getMillis())) {
				errors.addGlobalError(
						"Nie można kontynuować. Data wystawienia nie może być późniejsza niż data wpływu.");
			}

			if (dataWarunkuPlatnosci.isBefore(dataWystawienia.getMillis())) {
				errors.addGlobalError(
						"Nie można kontynuować. Termin płatności jest wcześniejszy niż data wystawienia faktury.");
			}

			String days = getDaysFromDB(kodWarunkuPlatnosci);

			if (!org.apache.commons.lang.StringUtils.isBlank(days)) {
				// An issue date of the 1st with 14 days must have a due date of exactly the 15th.
				// isEqual compares instants, so a different time of day also triggers the
				// confirmation. A non-numeric day count throws NumberFormatException.
				if (!dataWystawienia.plusDays(Integer.valueOf(days)).isEqual(dataWarunkuPlatnosci)) {
					errors.addConfirmation("Data warunku płatności", "Data terminu płatności jest nieprawidłowa w stosunku do warunku płatności.<br>Czy chcesz kontynuować?");
				}
			} else {
				// Reached when the code has no row or its day count is blank.
				errors.addGlobalError("Nie można kontynuować. Niepoprawny kod warunku płatności.");
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	// Binds the code as the named parameter kod and returns the day count of the first matching
	// row as a string, or null when no row matches.
	private static String getDaysFromDB(String code) {

		String query = "SELECT iloscdni FROM pm_st_warunki_platnosci WHERE kod=:kod ";

		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("iloscdni", StandardBasicTypes.STRING);

		Map<String, Object> condition = new HashMap<>();
		condition.put("kod", code);
		builder.setParameters(condition);

		SQLFinder finder = FinderFactory.getSQLFinder();

		List<Map<String, Object>> listOfMaps = finder.find(builder);

		if (listOfMaps.size() > 0) {
			return (String) listOfMaps.get(0).get("iloscdni");
		}

		return null;
	}
}

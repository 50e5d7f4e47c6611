/*
 * Blocks the form unless the discrepancy status is one of three accepted literals, and for two of
 * them also requires the header net value to equal the sum of a table column. validate reads its
 * three parameters and turns the form variables into row maps that hold only the net column. It
 * then calls isCorrectNetSum and branches on the status. Exceptions are logged and rethrown.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.P0076.Tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description="Walidacja statusu rozbieżności wraz ze sprawdzeniem rozbieżności wartości netto nagłówka z sumą wartości netto tabeli",
		parameters={"Status rozbieżnosci", "Pole wartości netto", "Kolumna wartości netto (SAP)"})
public class DiscrepancyStateValidator implements CustomValdadorFormValidator{
	
	private static final Logger log = LoggerFactory.getLogger(DiscrepancyStateValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		try {
			String statusRozbieznosci = parameters[0].getValue();
			String wartoscNettoNaglowka = parameters[1].getValue();
			// The third parameter is used by its id, not its value: the id names the table column
			// whose cells are summed.
			String idKolumnyZWartosciamiNetto = parameters[2].getId();

			String[] colIDs = new String[]{idKolumnyZWartosciamiNetto};
			// The variables are copied into an Object-valued map because
			// convertFromMapToListOfMaps takes that type, while form.getVariables() holds String
			// values.
			Map<String,Object> contextMap = new HashMap<String,Object>(form.getVariables());
			List<Map<String,String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, colIDs);

			// The sum is computed before the status is examined, so it runs for every status,
			// including the ones that never use it.
			boolean isCorrectNetSum = isCorrectNetSum(table,idKolumnyZWartosciamiNetto,wartoscNettoNaglowka);

			// The comparison is exact and case-sensitive; a null status fails every comparison and
			// falls through to the final error branch.
			if (StringUtils.equals(statusRozbieznosci, "BRAK ROZBIEŻNOŚCI.")){
				return;
			}else if (StringUtils.equals(statusRozbieznosci, "BRAK SPAROWANIA LUB SPAROWANIE CZĘŚCIOWE - istnieją niesparowane pozycje w Tabeli Danych Faktury.")
					|| StringUtils.equals(statusRozbieznosci,"SPAROWANIE RĘCZNE - pozycje faktury zostały sparowane ręcznie w module PZ.")){
				// For the two pairing statuses, the form passes only when the header value and the
				// table sum match.
				if(isCorrectNetSum){
					return;
				}else{
					errors.addGlobalError("Nie można kontynuować z powodu rozbieżności kwot.");
					return;
				}
			}else{
				// Any other status adds an error that echoes the status, including null or a
				// literal that differs only in spacing.
				errors.addGlobalError("Nie można kontynuować z powodu nastepującego statusu rozbieżności: <b>" + statusRozbieznosci + "</b>."); 
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	
	// Adds up the net column of every row and compares the total with the header value using
	// compareTo, which ignores scale, so 100.0 and 100.00 are equal. Only the sum is rounded to
	// two places with HALF_UP: rows 10.005 and 5 give 15.005, which becomes 15.01, while the
	// header value is used unrounded.
	private boolean isCorrectNetSum(List<Map<String, String>> table, String idKolumnyZWartosciamiNetto,
			String wartoscNettoNaglowka) {
		BigDecimal tableNetSum = new BigDecimal(0);
		BigDecimal headerNetValue = Tools.convertStringToBigDecimal(wartoscNettoNaglowka);
		
		for (Map<String, String> row : table){
			String sNetValue = row.get(idKolumnyZWartosciamiNetto);
			BigDecimal netValue = Tools.convertStringToBigDecimal(sNetValue);
			tableNetSum = tableNetSum.add(netValue);
		}
		
		tableNetSum = tableNetSum.setScale(2,RoundingMode.HALF_UP);
		
		if (headerNetValue.compareTo(tableNetSum)==0){
			return true;
		}else{
			return false;
		}
	}
	
}

/*
 * Flags rows of invoice_data_table whose net or gross amount equals zero. It marks each such cell
 * and adds at most one global alert per column. Only the two column ids named by the parameters
 * are pulled from the form variables into per-row maps. Each cell is then converted with Tools and
 * compared to zero.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Sprawdzenie wystepowania wartości pustych w kolumnach tabeli dynamicznej.", parameters = {
		"Kolumna wartości netto",
		"Kolumna wartości brutto"
})
public class CheckEmptyRowByColumnIds implements CustomValdadorFormValidator{
	private static final Logger log = LoggerFactory.getLogger(CheckEmptyRowByColumnIds.class);
	private static String TABLE_ID = "invoice_data_table"; 
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		
		String netColumnId = parameters[0].getId();					
		String grossColumnId = parameters[1].getId();		
			
		Map<String, String> context = form.getVariables();
		// This is a set, so there is a single alert per column no matter how many rows fail.
		Set<String> alerts = new HashSet<String>();
		
		try {										
			
			// The index is zero-based and shown that way in the cell messages, so the first row is
			// reported as 0.
			int rowIndex=0;
			Map<String, Object> contexMap = new HashMap<String, Object>(context);
			final String[] colIDs = {netColumnId,grossColumnId};
			final List<Map<String,String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(contexMap, colIDs);
									
			
			
			for (Map<String,String> row : table)
			{	
				BigDecimal rowNetValue = Tools.convertStringToBigDecimal(row.get(netColumnId));								
				BigDecimal rowGrossValue = Tools.convertStringToBigDecimal(row.get(grossColumnId));						
				// Recomputed on every row, although it does not depend on the row.
				BigDecimal zero = Tools.convertStringToBigDecimal(Tools.format2(BigDecimal.ZERO));
				
				// BigDecimal.compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero.
				if(rowNetValue.compareTo(zero) == 0) {					
					errors.addVariableSetFieldError(TABLE_ID, rowIndex, netColumnId, "<b>Nieprawidłowa wartość w komórce dla wiersza</b> "+rowIndex);
					alerts.add("W kolumnie zawierającej kwoty <b>netto</b> występują wartości <b>0.00</b>");
				}
				
				if(rowGrossValue.compareTo(zero) == 0) {					
					errors.addVariableSetFieldError(TABLE_ID, rowIndex, grossColumnId, "<b>Nieprawidłowa wartość w komórce dla wiersza</b> "+rowIndex);
					alerts.add("W kolumnie zawierającej kwoty <b>brutto</b> występują wartości <b>0.00</b>");
				}
				
				rowIndex++;
			}
			
			// Global alerts are added only after every row is checked. An exception in any row,
			// which is logged and rethrown below, skips them.
			for(String alert: alerts) {
				errors.addGlobalError(alert);
			}
			
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}				
	}	
}

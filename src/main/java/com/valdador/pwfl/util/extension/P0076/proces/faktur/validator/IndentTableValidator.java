/*
 * Rejects an order table that is empty or that repeats a value within a column. validate converts
 * the form variables into row maps for the column ids in Z.idsTabelaZamowienMagazynowe. It then
 * calls findDuplicates once per column, adding one global error for each column with repeats and
 * another when there are no rows.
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

@CustomValidator(description="Walidacja tabeli z zamówieniami",
		parameters={})
public class IndentTableValidator implements CustomValdadorFormValidator {
	
	private static final Logger log = LoggerFactory.getLogger(IndentTableValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		Map<String,String> contextMap = form.getVariables();
		Map<String,Object> newContextMap = new HashMap<String, Object>(contextMap);
		String[] columnIDs = Z.idsTabelaZamowienMagazynowe;
		List<Map<String,String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(newContextMap, columnIDs);
		
		// Each listed column is checked on its own, so a repeated value in any one of them raises
		// an error naming that column.
		for (String key : columnIDs){
			Set<String> duplicates = findDuplicates(table, key);
			if (duplicates.size()>0){
				log.info("Znaleziono {} identycznych numerów zamówienia dla kolumny o id={}", duplicates.size(), key);
				errors.addGlobalError("Nie można kontynuować. Znaleziono powtarzające się wartości w kolumnie o id="+key +". Powtarzające się elementy to: "+duplicates.toString());
			}
		}
		// This runs after the duplicate loop; an empty table produces no duplicates, so only this
		// error appears for it.
		if (table.size()==0){
			log.info("Tabela zamówień jest pusta.");
			errors.addGlobalError("Nie można kontynuować. Tabela zamówień jest pusta.");
		}
	}
	
	
    // Returns each value that occurs more than once, listed once: a value goes into setToReturn
    // when set.add reports it is already present. Column values A, B, A, A give {A}. A row without
    // the key reads as null, so two such rows count as a duplicate null.
    public static Set<String> findDuplicates(List<Map<String,String>> table, String key)
    {
    	Set<String> setToReturn = new HashSet<>();
    	Set<String> set = new HashSet<>();

        for (Map<String,String> value : table)
        {
            if (!set.add(value.get(key)))
            {
                setToReturn.add(value.get(key));
            }
        }
        return setToReturn;
    }

}

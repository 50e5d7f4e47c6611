/*
 * Rejects the form when any column of the dynamic table in the form variables holds a repeated
 * value. The variables are copied into an Object-valued map for DynamicTableFunctions and turned
 * into one map per row. Each column id is then checked on its own through findDuplicates, which
 * gives one global error per affected column listing its repeated values.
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

@CustomValidator(description = "Sprawdzanie występowania duplikatów umów na liście", parameters = {})
public class AgreementsListValidator implements CustomValdadorFormValidator {
	private static final Logger log = LoggerFactory.getLogger(AgreementsListValidator.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {

		Map<String, String> contextMap = form.getVariables();
		Map<String, Object> newContextMap = new HashMap<String, Object>(contextMap);
		final String[] columnIDs = Z.idsTabelaUmowKosztowa;

		try {
			List<Map<String, String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(newContextMap, columnIDs);

			for (String key : columnIDs) {
				Set<String> duplicates = findDuplicates(table, key);

				if (duplicates.size() > 0) {
					log.info("Znaleziono {} identycznych umów dla kolumny o id={}", duplicates.size(), key);
					errors.addGlobalError("Nie można kontynuować. Znaleziono powtarzające się wartości w kolumnie o id="
							+ key + ". Powtarzające się elementy to: " + duplicates.toString());
				}
			}

		} catch (Exception e) {
			// Failures are logged and then rethrown unchanged, so the caller still sees them.
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	// Returns every value that occurs more than once under key, each listed once: for A, B, A, A
	// it returns {A}. Rows lacking the key give null, so two such rows put null into the result.
	public static Set<String> findDuplicates(List<Map<String, String>> table, String key) {

		final Set<String> setToReturn = new HashSet<String>();
		final Set<String> set = new HashSet<String>();

		for (Map<String, String> value : table) {
			if (!set.add(value.get(key))) {
				setToReturn.add(value.get(key));
			}
		}

		return setToReturn;
	}
}

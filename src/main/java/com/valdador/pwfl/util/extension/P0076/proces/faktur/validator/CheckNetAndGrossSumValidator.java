/*
 * Compares a header net amount and a header gross amount from the parameters with the sums of
 * chosen columns in a dynamic table held in the form variables, and adds one global error for each
 * mismatch. Each of the two checks runs only when both its header value and its column id are
 * present. Each check builds its own one-column table through DynamicTableFunctions and sums it
 * with calculateTheSum. Exceptions thrown inside the checks are logged and turned into a global
 * validation error instead of propagating.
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Porównanie wartości netto/brutto fomularza z wartościami sum netto/brutto wybranych kolumn z tabeli
 */
@CustomValidator(
        description = "Porównanie wartości netto/brutto nagłowka z sumą wartości netto/brutto z tabeli",
        parameters = {"Wartość netto z nagłówka", "Wartość brutto z nagłówka", "Kolumna wartości netto",
                "Kolumna wartości brutto"})
public class CheckNetAndGrossSumValidator implements CustomValdadorFormValidator {

    private static final Logger log = LoggerFactory.getLogger(CheckNetAndGrossSumValidator.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
        String sNetValue = parameters[0].getValue();
        String sGrossValue = parameters[1].getValue();
        // Column parameters are read by id, while header amounts are read by value.
        String sNetColumnID = parameters[2].getId();
        String sGrossColumnID = parameters[3].getId();

        Map<String, String> contextMap = form.getVariables();
        // The variables are copied into a Map<String, Object> because the table conversion takes
        // that type.
        Map<String, Object> newContextMap = new HashMap<>(contextMap);

        try {
            // When either the header value or the column id is blank, the net check is skipped and
            // no error is reported for it.
            if (!valueIsBlank(sNetValue) && !valueIsBlank(sNetColumnID)) {
                BigDecimal netValue = Tools.convertStringToBigDecimal(sNetValue);
                String [] columnIDs = {sNetColumnID};
                List<Map<String, String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(newContextMap, columnIDs);
                BigDecimal netColumnSum = calculateTheSum(table, sNetColumnID);

                // compareTo ignores scale, so a header of 10.0 matches a column sum of 10.00.
                if (netValue.compareTo(netColumnSum) != 0) {
                    errors.addGlobalError("Wartość netto z nagłówka różni się od sumy wartości netto z tabeli.");
                }
            }

            if (!valueIsBlank(sGrossValue) && !valueIsBlank(sGrossColumnID)) {
                BigDecimal grossValue = Tools.convertStringToBigDecimal(sGrossValue);
                String [] columnIDs = {sGrossColumnID};
                List<Map<String, String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(newContextMap, columnIDs);
                BigDecimal grossColumnSum = calculateTheSum(table, sGrossColumnID);
                if (grossValue.compareTo(grossColumnSum) !=0) {
                    errors.addGlobalError("Wartość brutto z nagłówka różni się od sumy wartości brutto z tabeli.");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errors.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
        }
    }

    // Adds the named column over every row, starting from zero, so an empty table sums to 0. The
    // same method serves both the net check and the gross check.
    private BigDecimal calculateTheSum(List<Map<String, String>> table, String netColumnID) {
        BigDecimal sum = new  BigDecimal(0);
        for (Map<String, String> value : table) {
            sum = sum.add(Tools.convertStringToBigDecimal( value.get(netColumnID)));
        }
        return sum;
    }

    private boolean valueIsBlank(String val) {
        // True for null, for the literal text "null" and for the empty string; a value of only
        // spaces counts as present.
        return !(val != null && !val.equals("null") && !val.equals("") && val.length() != 0);
    }
}

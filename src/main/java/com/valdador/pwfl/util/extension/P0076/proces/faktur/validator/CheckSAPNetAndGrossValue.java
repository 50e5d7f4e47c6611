/*
 * Compares the header net and gross amounts with sums over a decree table built from two form
 * columns: a net column and a VAT-code column. The net sum adds the net column directly. The gross
 * sum takes each row's net plus net times the VAT fraction found for its code, using a map that
 * getConvertedVATValueMap reads from the database. Both sums are rounded to two decimals before
 * the comparison. A net mismatch is a blocking global error, while a gross mismatch is only a
 * confirmation that the user may accept and continue past.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.Tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sprawdza zgodność sum kwot netto i brutto zawartych w tabeli dekretu z wartościami netto i brutto nagłówka
 */
@CustomValidator(
        description = "Przeliczenie sumy wartości netto i brutto tabeli dekretu z wartością netto i brutto nagłówka",
        parameters = {"Pole wartości netto", "Pole wartości brutto", "Kolumna wartości netto (SAP)", "Kolumna stawki VAT (SAP)"})
public class CheckSAPNetAndGrossValue implements CustomValdadorFormValidator {

    private static final Logger log = LoggerFactory.getLogger(CheckSAPNetAndGrossValue.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
        try {
            BigDecimal netValue = Tools.convertStringToBigDecimal(parameters[0].getValue());
            BigDecimal grossValue = Tools.convertStringToBigDecimal(parameters[1].getValue());
            // IllegalAccessError is an Error, not an Exception; it is caught below, logged and
            // rethrown.
            if (StringUtils.isBlank(parameters[2].getId()) || StringUtils.isBlank(parameters[3].getId()) ) {
                throw new IllegalAccessError("Kolumna wartości netto (SAP) lub Kolumna stawki VAT (SAP) jest pusta.");
            }
            String[] colIDs = new String[] {parameters[2].getId(),parameters[3].getId()};

            Map<String, Object> contextMap = new HashMap<>(form.getVariables());

            List<Map<String, String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, colIDs);
            // The VAT rates are queried again on every validation call.
            Map<String, BigDecimal> vatData = getConvertedVATValueMap();

            BigDecimal grossSum = getGrossSum(parameters[2].getId(), parameters[3].getId(), table, vatData);
            BigDecimal netSum = getNetSum(parameters[2].getId(), table);
            // The header amount is not rounded, but compareTo ignores scale, so a header of 100
            // matches a rounded sum of 100.00.
            if (netValue.compareTo(netSum) != 0) {
                errors.addGlobalError("Wartość <b>netto</b>=<b>" + netValue + "</b> nagłówka formularza "
                                      + "różni się od sumy wartości <b>netto</b>=<b>" + netSum + "</b> w [<b>TABELA DEKRETU FAKTURY</b>]");
            }
            if (grossValue.compareTo(grossSum) != 0) {
                // Uses a confirmation with a title and message rather than an error, so the user
                // may still proceed past this check.
                errors.addConfirmation("Nieprawidłowa wartość brutto","Wartość <b>brutto</b>=<b>" + grossValue + "</b> nagłówka formularza "
                                            + "różni się od sumy wartości <b>brutto</b>=<b>" + grossSum + "</b> w [<b>TABELA DEKRETU FAKTURY</b>].<br>Czy chcesz kontynuować?");
            }
        } catch (NumberFormatException ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } catch (IllegalAccessError ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    // Adds the net column over all rows and rounds the total to two decimals with HALF_UP, so an
    // empty table gives 0.00.
    private BigDecimal getNetSum(String netColumnId, List<Map<String, String>> table) {
        BigDecimal netSum = new BigDecimal(0);
        for (Map<String, String> row : table) {
            String sNetValue = row.get(netColumnId);
            BigDecimal netValue = Tools.convertStringToBigDecimal(sNetValue);
            netSum = netSum.add(netValue);
        }
        return roundBigDecimalValue(netSum, 2);
    }

    private BigDecimal getGrossSum(String netColumnId, String vatColumnId,List<Map<String, String>> table, Map<String, BigDecimal> vatData) {
        BigDecimal grossSum = new BigDecimal(0);
        for (Map<String, String> row : table) {
            String sNetValue = row.get(netColumnId);
            String vatCodeToFind = row.get(vatColumnId);

            // A row whose VAT code is absent from the map is only logged and adds nothing to the
            // gross sum, so the sum falls short by that row's gross amount.
            if (vatData.containsKey(vatCodeToFind)) {
                BigDecimal multiplicand = vatData.get(vatCodeToFind);
                BigDecimal netValue = Tools.convertStringToBigDecimal(sNetValue);
                // For a net of 100 and a stored rate of 23, the multiplicand is 0.23 and the row
                // adds 100 + 23.00 = 123.00.
                BigDecimal grossValue = netValue.add(netValue.multiply(multiplicand));
                grossSum = grossSum.add(grossValue);
            } else {
                log.error("Nie znaleziono Stawki VAT = {} w bazie dnaych.", vatCodeToFind);
            }
        }
        return roundBigDecimalValue(grossSum, 2);
    }

    private List<Map<String, Object>> getVATDataFromDB() {
        SQLFinder finder = FinderFactory.getSQLFinder();
        SQLBuilder builder = new SQLBuilder();


        // Reads each distinct pair of code and rate string, with ".00" removed from the rate and
        // the result further trimmed, under the alias stawka_procent.
        builder.setQuery("select distinct kod, trim( replace(stawka, '.00', '' ), '- ') as stawka_procent from pm_st_podatek");
        builder.addScalar("kod", StandardBasicTypes.STRING);
        builder.addScalar("stawka_procent", StandardBasicTypes.STRING);
        return finder.find(builder);
    }

    /**
     * Mapa kod VAT -> stawka jako ułamek (np. 23 -> 0.23)
     */
    private Map<String, BigDecimal> getConvertedVATValueMap() {
        Map<String, BigDecimal> vatMap = new HashMap<>();
        List<Map<String, Object>> vatData = getVATDataFromDB();
        for (Map<String, Object> row : vatData) {
            String sVATCode = (String)row.get("kod");
            String sVATValue = (String)row.get("stawka_procent");
            // A missing rate counts as 0, so rows with that code contribute a gross equal to their
            // net.
            sVATValue = org.apache.commons.lang.StringUtils.isEmpty(sVATValue) ? "0" : sVATValue;
            BigDecimal vatValue = Tools.convertStringToBigDecimal(sVATValue);
            // Dividing by 100 always terminates, so no MathContext is needed; a rate of 23 becomes
            // 0.23.
            vatValue = vatValue.divide(new BigDecimal(100));
            // If a code appears with more than one rate, the last row read wins.
            vatMap.put(sVATCode,vatValue);
        }
        return vatMap;
    }

    // Sets the scale with HALF_UP, so 123.455 becomes 123.46. If that throws, the value is
    // returned unchanged.
    private BigDecimal roundBigDecimalValue(BigDecimal value, int roundingScale) {
        BigDecimal result = BigDecimal.ZERO;
        try {
            result = value.setScale(roundingScale, RoundingMode.HALF_UP);
        } catch (NumberFormatException | NullPointerException | ArithmeticException e) {
            log.error(e.getMessage(), e);
            return value;
        }
        return result;
    }
}

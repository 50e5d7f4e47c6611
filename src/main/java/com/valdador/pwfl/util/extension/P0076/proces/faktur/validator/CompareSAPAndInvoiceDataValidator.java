/*
 * Checks that two dynamic tables in the form, an invoice table and a SAP table, have equal column
 * sums. validate gathers the non-blank column ids from the parameters in order, treats the first
 * half as invoice columns and the second half as SAP columns, and builds one table for each half.
 * compareTables sums every column and compares the invoice and SAP sums position by position, so
 * the k-th invoice column is matched with the k-th SAP column. Problems are reported as global
 * errors, including any exception, which is also logged.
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Porównanie danych tabeli zwracanych przez SAP z tabelą związaną z fakturą uwzględniając sumę wartości netto i brutto wybranych kolumn 
 */
@CustomValidator(
        description = "Porównanie danych tabeli zwracanych przez SAP z tabelą związaną z fakturą uwzględniając sumę wartości netto i brutto wybranych kolumn",
        parameters = {"Id kolumny z wartościami netto (faktura)",
                      "Id kolumny z wartościami brutto (faktura)",
                      "Id kolumny z wartościami netto (SAP)",
                      "Id kolumny z wartościami brutto (SAP)"})

public class CompareSAPAndInvoiceDataValidator implements CustomValdadorFormValidator {

    private static final Logger log = LoggerFactory.getLogger(CompareSAPAndInvoiceDataValidator.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
        StringBuilder parametersInString = new StringBuilder();

        for (CustomParameter param : parameters) {
            // Ids that are blank or the literal text "null" are left out, which shifts the
            // positions of the ids after them.
            if ((!StringUtils.isBlank(param.getId())) && !param.getId().equals("null")) {
                parametersInString.append(param.getId() + ",");
            }
        }
        try {
                // With no ids collected, splitting the empty string yields one empty element, so
                // the count is odd and the parameter error below is reported. The trailing comma
                // adds no element.
                String[] columnIds = parametersInString.toString().split(",");
                if ((columnIds.length % 2) != 0) {
                    errors.addGlobalError("Źle ustawione parametry wejściowe. Wymagana parzysta liczba kolumn");
                } else {
                    // With four ids, the first two go to the invoice table and the last two to
                    // SAP. If only invoice net and SAP gross are set, those two are paired with
                    // each other.
                    int firstTableColumnsIDsLength = columnIds.length / 2;
                    // Since the count is even here, both halves have the same length.
                    int secondTableColumnsIDsLength = columnIds.length - firstTableColumnsIDsLength;
                    String[] invoiceColumnIDs = new String[firstTableColumnsIDsLength];
                    String[] sapColumnIDs = new String[secondTableColumnsIDsLength];
                    for(int i = 0; i < firstTableColumnsIDsLength; i++) {
                        invoiceColumnIDs[i] = columnIds[i];
                    }
                    for (int i = firstTableColumnsIDsLength; i < columnIds.length; i++) {
                        sapColumnIDs[i - firstTableColumnsIDsLength] = columnIds[i];
                    }

                    Map<String, String> contextMap = form.getVariables();
                    Map<String, Object> newContextMap = new HashMap<>(contextMap);
                    List<Map<String, String>> invoiceTable = DynamicTableFunctions.convertFromMapToListOfMaps(newContextMap, invoiceColumnIDs);
                    List<Map<String, String>> sapTable = DynamicTableFunctions.convertFromMapToListOfMaps(newContextMap, sapColumnIDs);

                    boolean isCorrect = compareTables(invoiceTable, sapTable, invoiceColumnIDs, sapColumnIDs);

                    if(!isCorrect) {
                        errors.addGlobalError("Suma wartości Netto lub Brutto różnią się w obu tabelach. Proszę poprawić wartości i spróbować ponownie.");
                    }
                }
            } catch(Exception e) {
                log.error(e.getMessage(), e);
                errors.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
        }
    }

   /**
   * Method to compare data (Net and Gross values) from two tables defined by elements from invoiceColumnIDs and sapColumnIDs
   */
    private static boolean compareTables(List<Map<String, String>> invoiceTable, List<Map<String, String>> sapTable, String[] invoiceColumnIDs, String[] sapColumnIDs) {
        // Each sum starts at zero, so an empty table gives 0 for every column.
        boolean isCorrect = true;
        BigDecimal[] invoiceSumInParams = new BigDecimal[invoiceColumnIDs.length];
        for (int i = 0; i < invoiceSumInParams.length; i++) {
            invoiceSumInParams[i] = new BigDecimal(0);
        }
        BigDecimal[] sapSumInParams = new BigDecimal[sapColumnIDs.length];
        // The loop is bounded by the invoice length, which equals the SAP length as split in
        // validate.
        for (int i = 0; i < invoiceSumInParams.length; i++) {
            sapSumInParams[i] = new BigDecimal(0);
        }

        for (Map<String, String> invoiceRow : invoiceTable) {
            for (int i = 0; i < invoiceSumInParams.length; i++) {
                invoiceSumInParams[i] = invoiceSumInParams[i].add(Tools.convertStringToBigDecimal(invoiceRow.get(invoiceColumnIDs[i])));
            }
        }

        for (Map<String, String> sapRow : sapTable) {
            for (int i = 0; i < sapSumInParams.length; i++) {
                sapSumInParams[i] = sapSumInParams[i].add(Tools.convertStringToBigDecimal(sapRow.get(sapColumnIDs[i])));
            }
        }
        // Stops at the first column whose sums differ. compareTo ignores scale, so 5.0 and 5.00
        // count as equal.
        for (int i = 0; i < invoiceSumInParams.length; i++) {
            if (invoiceSumInParams[i].compareTo(sapSumInParams[i]) != 0) {
                isCorrect = false;
                break;
            }
        }
        return isCorrect;
    }
}

/*
 * Builds the posting data for one invoice type and serves as the base for EksportFakturyZ0_Z1_Z2,
 * which swaps in its own table columns through getNaglowkiTabelaDekretacji and getCustomParameter.
 * Each builder method rebuilds the table with prepareTableData and splits its rows by two columns:
 * rows with a purchase-order number and no rodzaj_kosztu become item rows, rows with rodzaj_kosztu
 * and no order number become G/L lines, and TRANSPORT rows are summed into the header's DEL_COSTS.
 * Tax lines instead sum every row's tax amount per tax code, whatever the row kind.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ExportFaktur;

import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.Z;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class EksportFakturyZ4 extends EksportFaktury {

    /**
     * Maps the logical keys PO_NUMBER and PO_ITEM to table column ids; being private and static,
     * the subclass's own map takes effect only through the overridden getCustomParameter.
     */
    private static Map<String, String> customItemDataParameters = new HashMap<>();
    private static String[] naglowkiTabelaDekretacji;

    static {
        customItemDataParameters.put("PO_NUMBER", "zs_t1_ndz");
        customItemDataParameters.put("PO_ITEM", "zs_t1_npdz");
        naglowkiTabelaDekretacji = Z.idsTabelaDekretacji;
    }

    @Override
    protected Map<String, Object> prepareHeaderDataParameters(Map<String, Object> activityContextMap) throws ParseException, IllegalArgumentException {
        Map<String, Object> headerDataParameters = new HashMap<>();
        headerDataParameters.put("INVOICE_IND", "X");
        headerDataParameters.put("DOC_TYPE", activityContextMap.get("typ_faktury"));
        Object value = activityContextMap.get("data_wystawienia_faktur");
        // Only null is treated as missing here; an empty string goes to parseDate and throws
        // ParseException.
        headerDataParameters.put("DOC_DATE", value != null ? parseDate((String) value) : "");
        value = activityContextMap.get("data_ksiegowania");
        headerDataParameters.put("PSTNG_DATE", value != null ? parseDate((String) value) : "");
        // REF_DOC_NO jezeli skrocony nr faktury istnieje wypelnij REF_DOC_NO skroconym nr faktury w innym przypadnku wypelnij nr faktury
        Object nrFaktury = activityContextMap.get("skrocony_nr_faktury");
        headerDataParameters.put("REF_DOC_NO", StringUtils.isBlank((String) nrFaktury) ? activityContextMap.get("nr_faktury") : nrFaktury);
        headerDataParameters.put("COMP_CODE", activityContextMap.get("kod_spolki"));
        headerDataParameters.put("CURRENCY", activityContextMap.get("kod_waluty"));
        headerDataParameters.put("CURRENCY_ISO", "");
        value = activityContextMap.get("kurs_waluty");
        // A missing rate becomes BigDecimal.ZERO, which the validator's blank-text check still
        // accepts since it prints as 0; a present value must be a Double.
        headerDataParameters.put("EXCH_RATE", value != null ? Tools.convertDoubleToBigDecimal(((Double) value).doubleValue()) : BigDecimal.ZERO);
        headerDataParameters.put("EXCH_RATE_V", BigDecimal.ZERO);
        value = activityContextMap.get("wartosc_faktury_brut_w");
        // A missing gross amount becomes zero, which EksportFakturyWalidator then rejects with its
        // 'Kwota brutto' message; a present one is rounded HALF_EVEN to two places.
        headerDataParameters.put("GROSS_AMOUNT", value != null ? Tools.convertDoubleToBigDecimal(((Double) value).doubleValue()).setScale(2, RoundingMode.HALF_EVEN) : BigDecimal.ZERO);
        headerDataParameters.put("CALC_TAX_IND", getCalcTaxType(activityContextMap.get("oblicz_vat_automatyczni")));
        headerDataParameters.put("DIFF_INV", activityContextMap.get("nr_sap_sprzedawcy"));
        headerDataParameters.put("PMNTTRMS", activityContextMap.get("kod_warunku_platnosci"));
        String typBanku = getTypBanku((String) activityContextMap.get("nr_sap_sprzedawcy"));
        if (typBanku != null) {
            headerDataParameters.put("PARTNER_BK", typBanku);
        }
        headerDataParameters.put("PMNT_BLOCK", getBlokadaPlatnosci(activityContextMap.get("blokada_platnosci")));
        // Adds DEL_COSTS only when the table holds at least one TRANSPORT row.
        addTransportParameter(activityContextMap, headerDataParameters);
        Tools.printMap(headerDataParameters);
        return headerDataParameters;

    }

    @Override
    protected List<Map<String, Object>> prepareItemDataParameters(Map<String, Object> activityContextMap) {

        List<Map<String, Object>> itemDataParameters = new ArrayList<>();
        // Read through the getter rather than the field, so the subclass's column set is used.
        List<Map<String, String>> tabela = prepareTableData(activityContextMap, getNaglowkiTabelaDekretacji());

        int numerLinii = 1;
        if (tabela != null) {
            for (Map<String, String> i : tabela) {
                // Rows with a blank order number or any rodzaj_kosztu are skipped and do not
                // advance the counter, e.g. rows [G/L, item, item] number the items 000010 and
                // 000020.
                if (!isItItemData(i)) {
                    continue;
                }

                log.debug("numerLinii: " + numerLinii);
                Map<String, Object> row = new HashMap<>();
                row.put("INVOICE_DOC_ITEM", String.format("%05d", (numerLinii)) + "0");
                row.put("PO_NUMBER", i.get(this.getCustomParameter("PO_NUMBER")));
                row.put("PO_ITEM", i.get(this.getCustomParameter("PO_ITEM")));

                // REF_DOC, REF_DOC_YEAR and REF_DOC_IT must be non-blank Strings, and ITEM_AMOUNT
                // and QUANTITY above zero, or EksportFakturyWalidator rejects the item list.
                row.put("REF_DOC", i.get("zs_t1_ndm"));
                row.put("REF_DOC_YEAR", i.get("zs_t1_rdm"));
                row.put("REF_DOC_IT", i.get("zs_t1_pwdm"));
                row.put("DE_CRE_IND", "");
                row.put("TAX_CODE", i.get("zs_t1_ksv"));
                row.put("TAXJURCODE", "");
                row.put("ITEM_AMOUNT", Tools.convertStringToBigDecimal(i.get("zs_t1_wp")));
                row.put("QUANTITY", Tools.convertStringToBigDecimal(i.get("zs_t1_ip")));
                row.put("PO_UNIT", Tools.convertToSAPUnit(i.get("zs_t1_jp")));
                row.put("PO_UNIT_ISO", "");
                row.put("PO_PR_QNT", new BigDecimal(0));
                row.put("PO_PR_UOM", "");
                row.put("PO_PR_UOM_ISO", "");
                row.put("COND_TYPE", "");
                row.put("COND_ST_NO", 0);
                row.put("COND_COUNT", 0);
                row.put("SHEET_NO", i.get("zs_t1_dostawa"));
                row.put("ITEM_TEXT", "");
                row.put("FINAL_INV", "");
                row.put("SHEET_ITEM", "");
                itemDataParameters.add(row);
                Tools.printMap(row);
                numerLinii++;
            }
        }
        //Jeżeli itemDataParameters jest pusta to zwracamy null.
        if (itemDataParameters.size() == 0) {
            return null;
        }
        return itemDataParameters;
    }

    @Override
    protected List<Map<String, Object>> prepareTaxDataParameters(Map<String, Object> activityContextMap) {

        List<Map<String, Object>> taxData = new ArrayList<>();
        List<Map<String, String>> tabela = prepareTableData(activityContextMap, getNaglowkiTabelaDekretacji());

        String taxCalcType = getCalcTaxType(activityContextMap.get("oblicz_vat_automatyczni"));
        // Tax lines exist only when getCalcTaxType gives an empty string; the sums cover every
        // table row with the code, including TRANSPORT and G/L rows, e.g. rows of 23.00 and 4.60
        // under one code give 27.60.
        if (StringUtils.equals(taxCalcType, "") && tabela != null) {
            Set<String> taxCodeSet = Tools.getAllTaxCode(tabela);
            for (String code : taxCodeSet) {
                BigDecimal taxSum = new BigDecimal(0);
                Map<String, Object> row = new HashMap<>();
                for (Map<String, String> i : tabela) {
                    if (StringUtils.equals(code, i.get("zs_t1_ksv"))) {
                        taxSum = taxSum.add(Tools.convertStringToBigDecimal(i.get("zs_t1_kwotasv")));
                    }
                }
                row.put("TAX_CODE", code);
                row.put("TAX_AMOUNT", taxSum);
                row.put("TAXJURCODE", "");
                taxData.add(row);
                Tools.printMap(row);
            }
        }
        //Jeżeli taxData jest pusta to zwracamy null.
        if (taxData.size() == 0) {
            return null;
        }
        return taxData;
    }

    private boolean isItItemData(Map<String, String> dataRow) {
        // An item row needs a non-blank order number in the column named by getCustomParameter and
        // a blank rodzaj_kosztu; a row carrying both is neither an item nor a G/L line.
        if (StringUtils.isNotBlank(dataRow.get(this.getCustomParameter("PO_NUMBER")))
                && StringUtils.isBlank(dataRow.get("rodzaj_kosztu"))) {

            return true;
        }
        return false;
    }

    /**
     * Hook overridden by EksportFakturyZ0_Z1_Z2; returns null for any key other than PO_NUMBER and
     * PO_ITEM.
     */
    protected String getCustomParameter(String parametreKey) {
        return customItemDataParameters.get(parametreKey);
    }

    protected String[] getNaglowkiTabelaDekretacji() {
        return naglowkiTabelaDekretacji;
    }

    @Override
    protected List<Map<String, Object>> prepareGlAccountData(Map<String, Object> activityContextMap) {
        List<Map<String, Object>> glAccountData = new ArrayList<>();
        List<Map<String, String>> tabela = prepareTableData(activityContextMap, getNaglowkiTabelaDekretacji());
        int numerLinii = 1;
        if (tabela != null) {
            for (Map<String, String> i : tabela) {
                if (!isItGlAccountData(i)) {
                    continue;
                }
                log.debug("numerLinii: " + numerLinii);
                Map<String, Object> row = new HashMap<>();
                // G/L lines are numbered with six plain digits, e.g. the second accepted row gives
                // 000002, unlike the item rows which append a 0.
                row.put("INVOICE_DOC_ITEM", String.format("%06d", numerLinii));
                row.put("ITEM_AMOUNT", Tools.convertStringToBigDecimal(i.get("zs_t1_wp")));
                row.put("COMP_CODE", (String) activityContextMap.get("kod_spolki"));
                row.put("COSTCENTER", i.get("mpk"));
                row.put("GL_ACCOUNT", i.get("rodzaj_kosztu"));
                row.put("DB_CR_IND", "S");
                //jeżeli kwota pozycji = 0,01 to wypełniamy tylko kod VAT XV, w innym przypadku wszystkie dostępne dane.
                if (i.get("zs_t1_wp").equals("0.01")) {
                    row.put("TAX_CODE", "XV");
                } else {
                    row.put("QUANTITY", Tools.convertStringToBigDecimal(i.get("zs_t1_ip")));
                    row.put("TAX_CODE", i.get("zs_t1_ksv"));
                    row.put("ITEM_TEXT", "dekret ręczny");
                    // The unit is passed through unconverted, unlike the item rows, which map it
                    // with Tools.convertToSAPUnit.
                    row.put("BASE_UOM", i.get("zs_t1_jp"));
                }

                glAccountData.add(row);
                Tools.printMap(row);
                numerLinii++;
            }
        }
        //Jeżeli glAccountData jest pusta to zwracamy null.
        if (glAccountData.size() == 0) {
            return null;
        }
        return glAccountData;
    }

    private boolean isItGlAccountData(Map<String, String> dataRow) {
        // TRANSPORT is compared ignoring case, so a transport row in any casing stays out of the
        // G/L lines and is counted only in DEL_COSTS.
        if (StringUtils.isBlank(dataRow.get(this.getCustomParameter("PO_NUMBER")))
                && StringUtils.isNotBlank(dataRow.get("rodzaj_kosztu"))
                && !StringUtils.equalsIgnoreCase(dataRow.get("rodzaj_kosztu"), "TRANSPORT")) {
            return true;
        }
        return false;
    }

    private void addTransportParameter(Map<String, Object> activityContextMap, Map<String, Object> headerDataParameters) {
        // Rebuilds the table separately from the item and G/L builders, using the same column set
        // via getNaglowkiTabelaDekretacji.
        List<Map<String, String>> tabela = prepareTableData(activityContextMap, getNaglowkiTabelaDekretacji());

        if (tabela != null) {
            for (Map<String, String> dataRow : tabela) {
                if (StringUtils.isNotBlank(dataRow.get("rodzaj_kosztu"))) {
                    String rodzajKosztu = dataRow.get("rodzaj_kosztu");
                    // When several TRANSPORT rows exist, their zs_t1_wzs amounts are summed.
                    if (StringUtils.equalsIgnoreCase(rodzajKosztu, "TRANSPORT")) {
                        // Worked example: TRANSPORT rows with zs_t1_wzs 12.50 and 7.50 give
                        // DEL_COSTS 20.00; the cast of the stored value holds because only this
                        // method writes DEL_COSTS into the freshly built header map.
                        BigDecimal koszt = Tools.convertStringToBigDecimal(dataRow.get("zs_t1_wzs"));
                        Object suma = headerDataParameters.get("DEL_COSTS");
                        headerDataParameters.put("DEL_COSTS", suma != null ? ((BigDecimal) suma).add(koszt) : koszt);
                    }
                }
            }
        }
    }
}

/*
 * Builds the posting data for one invoice type from an activity context map: a header map, no item
 * rows, one tax line per tax code, and one G/L account line per row of the table that
 * prepareTableData builds from Z.idsTabelaDekretacjiKosztowe. Each list method rebuilds that table
 * with its own call and shares only the static column-id array with the others. Tax lines are
 * produced only when getCalcTaxType returns an empty string, the same value stored in the header
 * as CALC_TAX_IND.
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

class EksportFakturyZ3 extends EksportFaktury {

    private static String[] naglowkiTabelaDekretacji = Z.idsTabelaDekretacjiKosztowe;

    @Override
    protected Map<String, Object> prepareHeaderDataParameters(Map<String, Object> activityContextMap) throws ParseException {
        Map<String, Object> headerDataParameters = new HashMap<>();
        headerDataParameters.put("INVOICE_IND", "X");
        headerDataParameters.put("DOC_TYPE", activityContextMap.get("typ_faktury"));
        Object value = activityContextMap.get("data_wystawienia_faktur");
        // A missing or empty date is stored as an empty string rather than parsed; any other value
        // is cast to String and passed to parseDate, whose ParseException propagates to the
        // caller.
        headerDataParameters.put("DOC_DATE", value != null && !value.toString().isEmpty() ? parseDate((String) value) : "");
        value = activityContextMap.get("data_ksiegowania");
        headerDataParameters.put("PSTNG_DATE", value != null && !value.toString().isEmpty() ? parseDate((String) value) : "");
        // REF_DOC_NO jezeli skrocony nr faktury istnieje wypelnij REF_DOC_NO skroconym nr faktury w innym przypadnku wypelnij nr faktury
        Object nrFaktury = activityContextMap.get("skrocony_nr_faktury");
        headerDataParameters.put("REF_DOC_NO", StringUtils.isBlank((String) nrFaktury) ? activityContextMap.get("nr_faktury") : nrFaktury);

        headerDataParameters.put("COMP_CODE", (String) activityContextMap.get("kod_spolki"));
        headerDataParameters.put("CURRENCY", (String) activityContextMap.get("kod_waluty"));
        headerDataParameters.put("CURRENCY_ISO", "");
        headerDataParameters.put("EXCH_RATE", Tools.convertDoubleToBigDecimal((Double) activityContextMap.get("kurs_waluty")));
        headerDataParameters.put("EXCH_RATE_V", BigDecimal.ZERO);
        Double wartoscFakturyBrutto = (Double) activityContextMap.get("wartosc_faktury_brutto");
        // The gross amount is read from wartosc_faktury_brutto and rounded to two places with
        // banker's rounding; if the conversion yields exactly 10.125 it becomes 10.12, because the
        // kept digit 2 is even.
        headerDataParameters.put("GROSS_AMOUNT", Tools.convertDoubleToBigDecimal(wartoscFakturyBrutto).setScale(2, RoundingMode.HALF_EVEN));
        headerDataParameters.put("CALC_TAX_IND", getCalcTaxType(activityContextMap.get("oblicz_vat_automatyczni")));
        headerDataParameters.put("DIFF_INV", activityContextMap.get("nr_sap_sprzedawcy"));
        headerDataParameters.put("HEADER_TXT", activityContextMap.get("opis_dokumentu"));
        headerDataParameters.put("ITEM_TEXT", activityContextMap.get("opis_dokumentu"));

        headerDataParameters.put("PMNTTRMS", (String) activityContextMap.get("kod_warunku_platnosci"));
        String typBanku = getTypBanku((String) activityContextMap.get("nr_sap_sprzedawcy"));
        // PARTNER_BK is only put when a bank type is found, so otherwise the key is absent rather
        // than mapped to null.
        if (typBanku != null) {
            headerDataParameters.put("PARTNER_BK", typBanku);
        }
        headerDataParameters.put("PMNT_BLOCK", getBlokadaPlatnosci(activityContextMap.get("blokada_platnosci")));
        Tools.printMap(headerDataParameters);
        return headerDataParameters;

    }

    @Override
    protected List<Map<String, Object>> prepareItemDataParameters(Map<String, Object> activityContextMap) {
        // No item rows for this type; a null list passes walidujPozycjeFaktury without any checks.
        return null;
    }

    @Override
    protected List<Map<String, Object>> prepareTaxDataParameters(Map<String, Object> activityContextMap) {

        List<Map<String, Object>> taxData = new ArrayList<>();
        List<Map<String, String>> tabela = prepareTableData(activityContextMap, naglowkiTabelaDekretacji);

        String taxCalcType = getCalcTaxType(activityContextMap.get("oblicz_vat_automatyczni"));
        // Tax lines are built only when tax is not calculated automatically, that is when
        // getCalcTaxType gives an empty string, and a table exists; otherwise the empty list is
        // turned into null below.
        if (StringUtils.equals(taxCalcType, "") && tabela != null) {
            Set<String> taxCodeSet = Tools.getAllTaxCode(tabela);
            for (String code : taxCodeSet) {
                BigDecimal taxSum = new BigDecimal(0);
                Map<String, Object> row = new HashMap<>();
                // Adds up kwota_podatku over all rows that share the tax code, giving one tax line
                // per code, e.g. two rows of 23.00 under one code give 46.00.
                for (Map<String, String> i : tabela) {
                    if (StringUtils.equals(code, i.get("zs_t1_ksv"))) {
                        taxSum = taxSum.add(Tools.convertStringToBigDecimal(i.get("kwota_podatku")));
                    }
                }
                row.put("TAX_CODE", code);
                row.put("TAX_AMOUNT", taxSum);
                row.put("TAXJURCODE", "");
                taxData.add(row);
                Tools.printMap(row);
            }
        }
        if (taxData.size() == 0) {
            return null;
        }
        return taxData;
    }

    @Override
    protected List<Map<String, Object>> prepareGlAccountData(Map<String, Object> activityContextMap) {
        List<Map<String, Object>> glAccountData = new ArrayList<>();
        List<Map<String, String>> tabela = prepareTableData(activityContextMap, naglowkiTabelaDekretacji);
        // Every table row becomes a G/L line, so the counter matches the row position;
        // INVOICE_DOC_ITEM is the counter padded to five digits plus a trailing 0, e.g. row 3
        // gives 000030.
        int numerLinii = 1;
        if (tabela != null) {
            for (Map<String, String> i : tabela) {
                log.debug("numerLinii: " + numerLinii);
                Map<String, Object> row = new HashMap<>();
                row.put("INVOICE_DOC_ITEM", String.format("%05d", numerLinii) + "0");
                // ITEM_AMOUNT keeps the raw zs_t1_wzs text rather than a converted BigDecimal.
                row.put("ITEM_AMOUNT", i.get("zs_t1_wzs"));
                row.put("COMP_CODE", (String) activityContextMap.get("kod_spolki"));
                row.put("COSTCENTER", i.get("mpk"));
                row.put("GL_ACCOUNT", i.get("rodzaj_kosztu"));
                row.put("DB_CR_IND", "S");
                row.put("ITEM_TEXT", i.get("nazwa_artykulu"));
                //jeżeli kwota całkowita brutto = 0,01 to wypełniamy tylko kod VAT XV, w innym przypadku wszystkie dostępne dane.
                if (i.get("zs_t1_wzs").equals("0.01")) {
                    row.put("TAX_CODE", "XV");
                } else {
                    row.put("QUANTITY", Tools.convertStringToBigDecimal(i.get("zs_t1_ips")));
                    row.put("TAX_CODE", i.get("zs_t1_ksv"));
                    // Unlike the Z4 G/L lines, the unit here is mapped through
                    // Tools.convertToSAPUnit.
                    row.put("BASE_UOM", Tools.convertToSAPUnit(i.get("zs_t1_jp")));
                }
                glAccountData.add(row);
                Tools.printMap(row);
                numerLinii++;
            }
        }
        // An empty list, not null, is returned when the table is missing or has no rows.
        return glAccountData;
    }
}

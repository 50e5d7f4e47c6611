/*
 * Template for sending one invoice to SAP through RFCSendInvoice. uruchomEksport calls the
 * subclass hooks to build the header, item, general-ledger and tax structures, and adds VATDATE to
 * the header. It validates the header and items with the EksportFakturyWalidator Spring bean, then
 * sends the data and records the returned document number and fiscal year in the activity context.
 * The remaining methods are helpers for subclasses: a bank account type lookup, dynamic table
 * conversion, TAK flag mapping, net amount calculation and date reformatting.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ExportFaktur;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.sap.conn.jco.JCoException;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.InvoiceResponse;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCSendInvoice;
import com.valdador.pwfl.util.extension.P0076.rfc.exception.SapReturnException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EksportFaktury {

    public static final Logger log = LoggerFactory.getLogger(EksportFaktury.class);

    /**
     * The same column name is used to register the scalar and to read it back from the row, so the
     * two must match.
     */
    private static final String KOLUMNA_TYP_KONTA = "typkonta";

    /**
     * A SimpleDateFormat shared by all instances is not thread-safe, so every parse goes through
     * parseDate, which synchronizes on it.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Parses the yyyy-MM-dd form. Text that does not begin with that pattern throws
     * ParseException, which the callers declare.
     */
    protected static Date parseDate(String value) throws ParseException {
        synchronized (sdf) {
            return sdf.parse(value);
        }
    }

    /**
     * Payment block values sent to SAP. getBlokadaPlatnosci picks one of them from a TAK or other
     * value.
     */
    protected static final String BLOKADA_PLATNOSCI_TAK = "4";
    protected static final String BLOKADA_PLATNOSCI_NIE = "W";

    protected static final String STRONA_KSIEGOWANIA_WINIEN = "S";

    protected static final String ROZNICA_GROSZOWA = "0.01";

    /**
     * Tax calculation flag values. The negative case sends an empty string rather than omitting
     * the field.
     */
    protected static final String AUTOMATYCZNE_WYLICZANIE_PODATKU_TAK = "X";
    protected static final String AUTOMATYCZNE_WYLICZANIE_PODATKU_NIE = "";

    /**
     * The header is built first because prepareTaxDateData adds VATDATE to that same map.
     * Validation runs before the RFC, so data the validator rejects is never sent. Only the header
     * and items are passed to the validator; the GL and tax lists are not.
     */
    protected void uruchomEksport(String processId, String activityId, Map<String, Object> activityContextMap, String typ_faktury)
            throws SapReturnException, ParseException, IllegalStateException, JCoException, IllegalArgumentException, InterruptedException {

        // 1) mapowanie faktury do struktur wymaganych przez RFC
        Map<String, Object> headerDataParameters = prepareHeaderDataParameters(activityContextMap);

        // data VAT
        prepareTaxDateData(activityContextMap, headerDataParameters);

        List<Map<String, Object>> itemDataParameters = prepareItemDataParameters(activityContextMap);

        List<Map<String, Object>> glAccountData = prepareGlAccountData(activityContextMap);

        List<Map<String, Object>> taxDataParameters = prepareTaxDataParameters(activityContextMap);

        // walidacja danych przygotowanych do eksportu
        EksportFakturyWalidator walidator = SpringContext.getBean(EksportFakturyWalidator.class);
        // Any exception the validator throws propagates to the caller before SAP is contacted.
        walidator.walidujDanePrzygotowaneDoEksportu(headerDataParameters, itemDataParameters);

        // 2) wykonanie RFC

        executeInvoice(processId, activityId, activityContextMap, headerDataParameters, itemDataParameters, glAccountData, taxDataParameters);
    }

    /**
     * The four hooks supply the RFC structures for each invoice type. Their maps are passed to
     * RFCSendInvoice unchanged.
     */
    protected abstract Map<String, Object> prepareHeaderDataParameters(Map<String, Object> activityContextMap) throws ParseException;

    protected abstract List<Map<String, Object>> prepareItemDataParameters(Map<String, Object> activityContextMap);

    protected abstract List<Map<String, Object>> prepareGlAccountData(Map<String, Object> activityContextMap);

    protected abstract List<Map<String, Object>> prepareTaxDataParameters(Map<String, Object> activityContextMap);

    private void executeInvoice(String processId, String activityId, Map<String, Object> activityContextMap, Map<String, Object> headerDataParameters,
            List<Map<String, Object>> itemDataParameters, List<Map<String, Object>> glAccountData, List<Map<String, Object>> taxDataParameters)
            throws SapReturnException, IllegalStateException, JCoException, ParseException, InterruptedException {

        // 2) wykonanie RFC
        // RFCSendInvoice
        executeInvoiceTransfer(processId, activityId, activityContextMap, headerDataParameters, itemDataParameters, glAccountData, taxDataParameters);

    }

    private void executeInvoiceTransfer(String processId, String activityId, Map<String, Object> activityContextMap,
            Map<String, Object> headerDataParameters, List<Map<String, Object>> itemDataParameters, List<Map<String, Object>> glAccountData,
            List<Map<String, Object>> taxDataParameters) throws SapReturnException, IllegalStateException, JCoException {

        // Only the header, item, tax and GL account structures are supplied; the other slots of
        // the call get null.
        InvoiceResponse response = RFCSendInvoice.sendInvoice(headerDataParameters, null, itemDataParameters, null, taxDataParameters,
                glAccountData, null, null, null);

        String numerFaktury = response.getDocumentNumber();
        Integer fiscalYear = response.getFiscalYear();
        // Success needs both a non-empty document number and a fiscal year. Any other response is
        // recorded as an export error without throwing, so execute treats it as a normal
        // completion.
        if (numerFaktury != null && !numerFaktury.equals("") && fiscalYear != null) {
            activityContextMap.put("status_eksportu", "WPROWADZONO DO SAP");
            Tools.dodajKomentarzDzisiaj(processId, activityId, "Numer faktury: " + numerFaktury + ", rok fiskalny: " + fiscalYear);
            activityContextMap.put("nr_dokumentu_sap", numerFaktury);
            // The fiscal year is stored as a String in the context.
            activityContextMap.put("rok_fiskalny", fiscalYear.toString());
        } else {
            activityContextMap.put("status_eksportu", "BŁĄD PODCZAS EKSPORTU");
            String error = "Nie został zwrócony numer faktury z SAP.";
            Tools.dodajKomentarzDzisiaj(processId, activityId, error);
        }
    }

    /**
     * Looks up the account type for a supplier number in pm_st_rachunek and returns the first
     * row's value.
     */
    protected String getTypBanku(String idSprzedawcy) {

        SelectQuery query = new SelectQuery();
        query.setQuery("select typkonta from pm_st_rachunek where suppliernumber=:suppliernumber");
        query.addScalar(KOLUMNA_TYP_KONTA, SqlTypes.STRING);
        query.addParameter(new ParamValue("suppliernumber", idSprzedawcy, SqlTypes.STRING));

        QueryExecutor executor = CufComponentFactory.getQueryExecutor();
        List<Map<String, Object>> list = executor.list(query);

        return returnJedenTypBanku(list, idSprzedawcy);
    }

    /**
     * No row gives null after an error log. With several rows, only the first is used, and without
     * ORDER BY its choice is not fixed.
     */
    private String returnJedenTypBanku(List<Map<String, Object>> list, String idSprzedawcy) {
        if (list.size() == 0) {
            log.error("Seller Id [{}] doesn't exist in [{}] table.", idSprzedawcy, "pm_st_rachunek");
            return null;
        }
        return (String) list.get(0).get("typkonta");
    }

    protected List<Map<String, String>> prepareTableData(Map<String, Object> activityContextMap, String naglowkiTabelaDekretacji[]) {

        // Wywolanie funkcji do przeksztalcenia tabeli dynamicznej
        List<Map<String, String>> tabela = DynamicTableFunctions.convertFromMapToListOfMaps(activityContextMap, naglowkiTabelaDekretacji);

        return tabela;

    }

    /**
     * Case-insensitive: "tak" or "TAK" gives "4", and every other value, including "NIE", gives
     * "W". A null argument throws NullPointerException from toString.
     */
    protected String getBlokadaPlatnosci(Object blokadaPlatnosci) {
        if (blokadaPlatnosci.toString().equalsIgnoreCase("TAK")) {
            return BLOKADA_PLATNOSCI_TAK;
        } else {
            return BLOKADA_PLATNOSCI_NIE;
        }
    }

    /**
     * Same rule as getBlokadaPlatnosci: only a TAK value, in any case, gives "X"; anything else
     * gives an empty string.
     */
    protected String getCalcTaxType(Object automaticTaxCalc) {
        if (automaticTaxCalc.toString().equalsIgnoreCase("TAK")) {
            return AUTOMATYCZNE_WYLICZANIE_PODATKU_TAK;
        } else {
            return AUTOMATYCZNE_WYLICZANIE_PODATKU_NIE;
        }
    }

    /**
     * Reads the fixed keys wartosc_brutto and kwota_podatku and subtracts the tax from the gross
     * amount. For example, 123.00 and 23.00 give 100.00.
     */
    protected BigDecimal getWartoscNetto(Map<String, String> source, String nazwaPolaZBrutto, String nazwaZKwotaPodatku) {

        BigDecimal wartoscBrutto = Tools.convertStringToBigDecimal(source.get("wartosc_brutto"));
        BigDecimal wartoscPodatku = Tools.convertStringToBigDecimal(source.get("kwota_podatku"));

        return wartoscBrutto.subtract(wartoscPodatku);
    }

    /**
     * Null passes through as null. Otherwise the input must be in yyyy-MM-dd form and is
     * re-emitted as a String in targetFormat.
     */
    protected Object convertDateToRelevantFormat(Object date, SimpleDateFormat targetFormat) throws ParseException {
        if (date == null) {
            return null;
        }
        Date receivedDate = parseDate((String) date);
        String result = targetFormat.format(receivedDate);
        return result;
    }

    private void prepareTaxDateData(Map<String, Object> activityContextMap, Map<String, Object> headerDataParameters) throws ParseException {
        Object vatDate = activityContextMap.get("data_vat");
        // VATDATE is either a java.util.Date or an empty string when data_vat is absent, never a
        // formatted date string.
        headerDataParameters.put("VATDATE", (vatDate != null) ? parseDate((String) vatDate) : "");
        log.debug("VATDATE : " + headerDataParameters.get("VATDATE"));
    }

}

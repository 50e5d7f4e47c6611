/*
 * Builds the rows of a form data chooser from SAP transports for one seller and invoice type.
 * getDataChooserResult checks the required form criteria and asks ClientDataChooser for the
 * matching transport types. It then queries SAP for transport orders of those types over the last
 * MonthsBack months, fetches each transport and turns every transport item into a map of string
 * fields. Those rows are filtered by the text the user typed. The total row count is saved per
 * thread before the requested page is cut, so getDataChooserResultSize can report it afterwards on
 * the same thread. Failures are logged, not thrown.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zlecenie.ZlecenieTransportowePozycja;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCTransport;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCZlecenieTransportowe;
import com.valdador.util.extension.P0076.procesumow.tools.Tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class TransportPlacingList implements DataChooser {

    private static Logger log = Logger.getLogger(TransportPlacingList.class);
    /**
     * Kept per thread, like SapDataChooser's: the count of the last getDataChooserResult call on the
     * calling thread, which the size call that follows it on the same request reads.
     */
    private static final ThreadLocal<Integer> size = ThreadLocal.withInitial(() -> 0);
    /**
     * Custom key that tells ClientDataChooser which query to run; NAME_FOR_QUERY is the value
     * written under it.
     */
    private static final String ID_NAME_FOR_QUERY = "NameForQuery";
    private static final String NAME_FOR_QUERY = "pm_st_typ_transportu";
    /**
     * Its value must parse as an integer, otherwise the NumberFormatException is caught below and
     * no rows are produced.
     */
    private static final String CUSTOM_KEY_MONTHS_BACK = "MonthsBack";
    private static final String ID_TYP_FAKTURY = "typ_faktury";
    private static final String ID_SAP = "nr_sap_sprzedawcy";
    /**
     * Column of the type lookup rows; one value may list several types joined by
     * PLACING_TRANSPORT_SEPARATOR.
     */
    private static final String ID_TRANSPORT_PLACING = "rodzaj_transportu";
    private static final String PLACING_TRANSPORT_SEPARATOR = ";";
    private static final String RESULT_KEY0 = "nr_transportu";
    private static final String RESULT_KEY1 = "data_dok_zaop";
    private static final String RESULT_KEY2 = "data_dostawy";
    private static final String RESULT_KEY3 = "dostawa";
    private static final String RESULT_KEY4 = "miejsce_zaladunku";
    private static final String RESULT_KEY5 = "nr_spedytora";
    private static final String RESULT_KEY6 = "kod_waluty";
    private static final String RESULT_KEY7 = "kwota_podatku";
    private static final String RESULT_KEY8 = "nr_dok_zaop";
    private static final String RESULT_KEY9 = "nr_pozycji";
    private static final String RESULT_KEY10 = "nr_poz_dok_zaop";
    private static final String RESULT_KEY11 = "odbiorca";
    private static final String RESULT_KEY12 = "wartosc_netto_naglowka";
    private static final String RESULT_KEY13 = "odleglosc";
    private static final String RESULT_KEY14 = "nazwa_uslugi";

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
            String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        try {
            // Text typed by the user into the chooser; when not blank, addResultMap keeps only
            // rows whose transport number contains it, ignoring case.
            String userDcKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
            String invoiceType = mCriteria.get(ID_TYP_FAKTURY);
            String idSAP = mCriteria.get(ID_SAP);

            //required form values
            isEmptyValidate(invoiceType, ID_TYP_FAKTURY);
            // A blank invoice type or seller number throws IllegalArgumentException, which the
            // catch below logs, so the caller gets an empty list.
            isEmptyValidate(idSAP, ID_SAP);

            //get property from data chooser
            Integer monthsBack = Integer.parseInt(mCustomKeys.get(CUSTOM_KEY_MONTHS_BACK));

            //date range for the SAP query
            Date dateNow = Tools.getCurrentDate();
            // Start of the SAP date window; the window ends at the current date.
            Date previousDate = getPreviousDateByMonths(dateNow, monthsBack);

            //find transport parameters
            ClientDataChooser transportType = new ClientDataChooser();
            // This writes into the caller's own mCustomKeys map, so that map still holds
            // NameForQuery after this method returns.
            mCustomKeys.put(ID_NAME_FOR_QUERY, NAME_FOR_QUERY);
            // The same criteria are passed to the type lookup without paging, so every matching
            // transport type is used to query SAP.
            List<Map<String, String>> dbResult = transportType.getDataChooserResult(0, Integer.MAX_VALUE, sOrderProperty, sOrder, mCriteria, mCustomKeys);

            //check transport placing
            if (dbResult.size() > 0) {
                // Gathering into a Set removes duplicate transport numbers across types, so each
                // transport is fetched from SAP only once.
                Set<String> zleceniaTransportowe = getZleceniaTransportowe(dbResult, idSAP, previousDate, dateNow);

                //znajdz wszystkie transporty w SAP dla wszystkich znalezionych zleceń transportowych
                for (String zlecenieTransportowe : zleceniaTransportowe) {
                    // One SAP call per transport number; a null transport or one without items
                    // adds no rows.
                    Transport transport = RFCTransport.getTransport(zlecenieTransportowe);
                    if (transport != null) {
                        List<TransportPozycja> pozycje = transport.getPozycje();
                        if (pozycje != null && !pozycje.isEmpty()) {
                            for (TransportPozycja pozycja : pozycje) {
                                Map<String, String> mapToAdd = new HashMap<String, String>();

                                //add all data that are collected from SAP 
                                mapToAdd.put(RESULT_KEY0, !RFCZlecenieTransportowe.isNull(transport.getNumerTransportu()) ? transport.getNumerTransportu() : "");
                                mapToAdd.put(RESULT_KEY1, !RFCZlecenieTransportowe.isNull(pozycja.getDataDokumentuZaopatrzeniowego()) ? Tools.convertDateFromDateToString(pozycja.getDataDokumentuZaopatrzeniowego()) : "");
                                mapToAdd.put(RESULT_KEY2, !RFCZlecenieTransportowe.isNull(pozycja.getDataDostawy()) ? Tools.convertDateFromDateToString(pozycja.getDataDostawy()) : "");
                                mapToAdd.put(RESULT_KEY3, !RFCZlecenieTransportowe.isNull(pozycja.getDostawa()) ? pozycja.getDostawa() : "");
                                mapToAdd.put(RESULT_KEY4, !RFCZlecenieTransportowe.isNull(transport.getMiejsceZaladunku()) ? transport.getMiejsceZaladunku() : "");
                                mapToAdd.put(RESULT_KEY5, !RFCZlecenieTransportowe.isNull(transport.getNumerSpedytora()) ? transport.getNumerSpedytora() : "");
                                mapToAdd.put(RESULT_KEY6, !RFCZlecenieTransportowe.isNull(pozycja.getKodWaluty()) ? pozycja.getKodWaluty() : "");
                                // Amounts are turned into text by format2, as are the header net
                                // value and the distance below.
                                mapToAdd.put(RESULT_KEY7, !RFCZlecenieTransportowe.isNull(pozycja.getKwotaPodatkuWWalucieDokumentu()) ? com.valdador.pwfl.util.extension.P0076.Tools.format2(pozycja.getKwotaPodatkuWWalucieDokumentu()) : "");
                                mapToAdd.put(RESULT_KEY8, !RFCZlecenieTransportowe.isNull(pozycja.getNumerDokumentuZaopatrzeniowego()) ? pozycja.getNumerDokumentuZaopatrzeniowego() : "");
                                mapToAdd.put(RESULT_KEY9, !RFCZlecenieTransportowe.isNull(pozycja.getNumerPozycji()) ? pozycja.getNumerPozycji() : "");
                                mapToAdd.put(RESULT_KEY10, !RFCZlecenieTransportowe.isNull(pozycja.getNumerPozycjiDokumentuZaopatrzeniowego()) ? pozycja.getNumerPozycjiDokumentuZaopatrzeniowego() : "");
                                mapToAdd.put(RESULT_KEY11, !RFCZlecenieTransportowe.isNull(pozycja.getOdbiorca()) ? pozycja.getOdbiorca() : "");
                                mapToAdd.put(RESULT_KEY12, !RFCZlecenieTransportowe.isNull(transport.getWartoscNettoWWaluciePozycjiKosztowFrachtu()) ? com.valdador.pwfl.util.extension.P0076.Tools.format2(transport.getWartoscNettoWWaluciePozycjiKosztowFrachtu()) : "");
                                // The distance is the sum over all items of the transport, so
                                // every row of one transport shows the same total rather than its
                                // own item's distance.
                                mapToAdd.put(RESULT_KEY13, com.valdador.pwfl.util.extension.P0076.Tools.format2(getSumOfOdleglosc(pozycje)));
                                mapToAdd.put(RESULT_KEY14, !RFCZlecenieTransportowe.isNull(transport.getOznaczenieDlaReferencji()) ? transport.getOznaczenieDlaReferencji() : "");

                                //dodaj do wyniku gotową mapę
                                addResultMap(results, mapToAdd, userDcKey);
                            }
                        }
                    }
                }
            }

        } catch (NumberFormatException nfe) {
            // This catch must stay ahead of the IllegalArgumentException one, because
            // NumberFormatException is a subclass and would otherwise get the generic message.
            // Rows added before a failure are kept and still paged.
            log.error("Niepoprawny format lub brak wartości klucza własnego " + CUSTOM_KEY_MONTHS_BACK, nfe);
        } catch (IllegalArgumentException iae) {
            log.error(iae.getMessage(), iae);
        } catch (JCoException jce) {
            log.error(jce.getMessage(), jce);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // The count is taken after the user-text filter and before paging, so it is the total the
        // size call reports.
        size.set(results.size());
        // pagination
        int nEndItem = nStartItem + nLimit;
        int startItem = nStartItem;

        if (nEndItem > results.size()) {
            nEndItem = results.size();
        }

        // Example: with 10 rows, start 12 and limit 10, the end is clamped to 10 and the start is
        // past it, so the start resets to 0 and the first 10 rows are returned.
        if (startItem > nEndItem) {
            startItem = 0;
        }

        return results.subList(startItem, nEndItem);
    }

    /**
     * Adds the distances of all items; null distances are skipped, and an empty list gives zero.
     */
    private BigDecimal getSumOfOdleglosc(List<TransportPozycja> pozycje) {
        BigDecimal sum = new BigDecimal(0);
        for (TransportPozycja pozycja : pozycje) {
            BigDecimal odleglosc = pozycja.getOdleglosc();
            if (odleglosc != null && odleglosc != BigDecimal.ZERO) {
                sum = sum.add(odleglosc);
            }
        }

        return sum;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // size of the last result on this thread, used for paging
        return size.get();
    }

    /**
     * The match is tested against the transport number only; with a blank user key every row is
     * kept.
     */
    private void addResultMap(List<Map<String, String>> result, Map<String, String> mapToAdd, String userDcKey) {
        String value = mapToAdd.get(RESULT_KEY0);
        if (StringUtils.isBlank(userDcKey)) {
            result.add(mapToAdd);
        } else if (StringUtils.containsIgnoreCase(value, userDcKey)) {
            result.add(mapToAdd);
        }
    }

    /**
     * Rejects null, empty or whitespace-only values with a message naming the form field.
     */
    private void isEmptyValidate(String value, String id) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("Wymagana wartość jest pusta dla " + id);
        }
    }

    /**
     * Runs one SAP transport-order query per distinct type, always with the first entry of
     * STATUS_OGOLNY_TRANSPORTU as status, and returns the union of transport numbers. Exceptions
     * from SAP pass up to the caller's catch blocks.
     */
    private Set<String> getZleceniaTransportowe(List<Map<String, String>> data, String idSAP, Date date1, Date date2) throws Exception {
        Set<String> zleceniaTransportowe = new HashSet<String>();

        //łapiemy wszystkie parametry transportu jakie mogliśmy wskazać w formularzu
        Set<String> types = getTransportTypes(data);

        for (String tType : types) {
            List<ZlecenieTransportowePozycja> zlecenia = RFCZlecenieTransportowe.getZlecenieTransportowe(idSAP, tType, date1, date2, RFCZlecenieTransportowe.STATUS_OGOLNY_TRANSPORTU[0]).getPozycje();
            for (int i = 0; i < zlecenia.size(); i++) {
                String zlecenie = zlecenia.get(i).getNumerTransportu();
                zleceniaTransportowe.add(zlecenie);
            }
        }

        return zleceniaTransportowe;
    }

    private Date getPreviousDateByMonths(Date baseDate, Integer monthsBack) {

        DateTime date = new DateTime(baseDate.getTime());
        // Joda clamps the day to the length of the target month, so an end-of-month date maps to
        // the last valid day of the earlier month.
        return date.minusMonths(monthsBack).toDate();
    }

    /**
     * Splits each row's transport-type value on the separator and merges the pieces. Example: rows
     * "A;B" and "B" give {A, B}. Because StringUtils.split treats adjacent separators as one,
     * "A;;B" also gives only A and B.
     */
    private Set<String> getTransportTypes(List<Map<String, String>> data) {

        Set<String> types = new HashSet<String>();
        for (Map<String, String> map : data) {
            String type = map.get(ID_TRANSPORT_PLACING);
            if (!StringUtils.isBlank(type)) {
                String[] array = StringUtils.split(type, PLACING_TRANSPORT_SEPARATOR);
                types.addAll(Arrays.asList(array));
            }
        }

        return types;
    }
}

/*
 * Matches a purchase invoice against SAP purchase orders and records the result in the activity
 * context map. execute collects the order numbers named on the invoice and builds an empty decree
 * table. It then fetches each order over RFC, stores its items locally, checks the supplier and
 * compares each order item with the first invoice row that matches it. Matched items become decree
 * rows, which are saved with the joined-table records before the overall status, row counts and
 * value sums are checked. The methods share statusRozbieznosciFaktury, so pobierzISprawdz must run
 * before any later step in execute reads it.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.sap.conn.jco.JCoException;
import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.util.extension.P0076.exceptions.ResultNotFoundException;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.Zamowienie;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCZamowienie;
import com.valdador.pwfl.util.extension.P0076.services.MatchingStatusService;
import com.valdador.pwfl.util.extension.P0076.services.PzZamowieniePozycjaService;
import com.valdador.pwfl.util.extension.P0076.services.ZamowieniePozycjaService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jooq.tools.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Proces parowania faktur z zamówieniami (Z5)
 *
 */
@Component
class ParowanieZ5 implements ParowanieFaktur {
    /**
     * The logger is created for the ParowanieFaktur interface, so messages from this class appear
     * under that interface's logger name.
     */
    private static Logger log = Logger.getLogger(ParowanieFaktur.class);

    /**
     * Both header arrays are assigned only in the static block, from fields of Z, and are passed
     * to every ParowanieUtils and DynamicTableFunctions call that reads or writes the invoice
     * tables.
     */
    public static String[] NAGLOWKI_TABELA_DEKRETU;

    /**
     * Lists the columns of the invoice data table that convertFromMapToListOfMaps and
     * convertFromListOfMapsToMap read from and write back into the context map.
     */
    public static String[] NAGLOWKI_TABELA_DANYCH;

    /**
     * Parametry parowania: nazwy pól formularza i kolumn tabel faktury
     */
    public static Map<String, String> parametry = new HashMap<>();

    /**
     * Przygotowuje mapę i nagłówki do struktury procesu.
     */
    static {

        // Only poleZIdDokumReferencyjnegoWTabelaZamowien and poleZNrSprzedawcyWSap are looked up
        // in this class; the whole map is passed to sprawdzPodsumowanieWartosciowe in
        // ParowanieUtils.
        parametry.put("nazwaDokumReferencyjnego", "Zamówienie");
        parametry.put("poleZNrSprzedawcyWSap", "nr_sap_sprzedawcy");
        parametry.put("poleZWartosciaFakturyWWalucie", "wartosc_faktury_netto_w");

        parametry.put("poleZIdDokumReferencyjnegoWTabelaZamowien", "zamowienie");

        // Several methods below use the literal column names nr_zamowienia_t0, ilosc, jm,
        // cena_netto and wartosc_netto_t0 rather than these entries, so renaming a column means
        // changing both places.
        parametry.put("kolumnaZIDDokumentuReferencyjnegoWTabelaDanychFaktury", "nr_zamowienia_t0");
        parametry.put("kolumnaZIloscWTabelaDanychFaktury", "ilosc");
        parametry.put("kolumnaZJednostaMiaryWTabelaDanychFaktury", "jm");
        parametry.put("kolumnaZCenaWTabelaDanychFaktury", "cena_netto");
        parametry.put("kolumnaZWartoscWTabelaDanychFaktury", "wartosc_netto_t0");

        parametry.put("kolumnaZIDDokumentuReferencyjnegoWTabelaDekretuFaktury", "nr_zamowienia_t1");
        parametry.put("kolumnaZNumerPozycjiWTabelaDekretuFaktury", "nr_pozycji_t1");
        // The sum column on the invoice is the same column as the row value column,
        // wartosc_netto_t0.
        parametry.put("kolumnaDoSumowaniaNaFakturze", "wartosc_netto_t0");
        // zs_t1_wzs is the decree column that aktualizujWartoscTabDekretacji fills with the order
        // item's net value.
        parametry.put("kolumnaDoSumowaniaNaDokReferencyjnym", "zs_t1_wzs");

        NAGLOWKI_TABELA_DEKRETU = Z.idsTabelaDekretacjiMagazynowe;
        NAGLOWKI_TABELA_DANYCH = Z.idsTabelaFakturyMagazynowe;
    }

    /**
     * All three services are injected by Spring, so they are null if the class is created with new
     * outside the container.
     */
    @Autowired
    private PzZamowieniePozycjaService pzZamowieniePozycjaService;

    @Autowired
    private ZamowieniePozycjaService zamowieniePozycjaService;

    /**
     * Shared mutable state: pobierzISprawdz replaces it with a new MatchingStatus on every run,
     * each check updates it, and execute reads it at the end. Spring components are singletons by
     * default, and execute is synchronized, so two runs on this bean cannot overwrite each other's
     * status.
     */
    private MatchingStatus statusRozbieznosciFaktury;

    @Autowired
    private MatchingStatusService service;

    /**
     * Declares ArithmeticException because, among other things, setScale(2) in
     * pobierzDanePozyciZamowienia throws it for an order value with more than two decimals.
     */
    @Override
    public synchronized void execute(String processId, String activityId, Map<String, Object> activityContextMap)
            throws IllegalArgumentException, ArithmeticException, IllegalStateException, JCoException {
        log.debug(" ******************** Rozpoczyna się parowanie faktury Z5 *********");

        // Resolves to the column name zamowienie, which the helper uses to collect the distinct
        // order numbers to check.
        String nazwaKolumnyZId = parametry.get("poleZIdDokumReferencyjnegoWTabelaZamowien");

        Set<String> dokumentyReferencyjneDoSprawdzenia = ParowanieUtils.pobierzIdDocReferencyjnychDoSprawdzenia(activityContextMap, nazwaKolumnyZId);

        // Starts an empty decree table, keyed by the decree headers, that pobierzISprawdz fills
        // with one row per checked order item.
        Map<String, String> tabelaDekretacji = ParowanieUtils.inicjujTabeleDekretacji(NAGLOWKI_TABELA_DEKRETU);

        // Passes null as zmniejszenieProcent; the value is carried down to
        // pobierzDanePozycjiZamowienia.
        pobierzISprawdz(activityContextMap, processId, dokumentyReferencyjneDoSprawdzenia, tabelaDekretacji, null);

        // The decree table is converted to one map per row, and that list is used both for the
        // context map and for the joined-table records built on the next line.
        List<Map<String, String>> dekretacjeDoZapisuWContextMapie = ParowanieUtils.convertTabDekretecjiToList(tabelaDekretacji, NAGLOWKI_TABELA_DEKRETU);
        List<Record> dekretacjeDoZapisuWTabPolaczonych = przygotujDaneDoZapisuDoTabPolaczonych(dekretacjeDoZapisuWContextMapie);

        // service.getStatus is read here, so the invoice status passed to zapiszDane reflects only
        // the order-level updates made in pobierzISprawdz.
        ParowanieZ5Utils.zapiszDane(processId, activityId, dekretacjeDoZapisuWTabPolaczonych, null, pzZamowieniePozycjaService, zamowieniePozycjaService, activityContextMap, dekretacjeDoZapisuWContextMapie, service.getStatus(statusRozbieznosciFaktury));
        // Recomputes the invoice status from the position statuses, reading the zs_t1_r entry from
        // the context map after zapiszDane has run.
        service.updateStatusBasedOnPositionsStatuses(statusRozbieznosciFaktury, (String) activityContextMap.get("zs_t1_r"));
        // The row-count and value-sum checks may update statusRozbieznosciFaktury further, so the
        // status is written to the context only after both of them.
        ParowanieUtils.porownajLiczbeZadekretowanychPozycji(activityContextMap, statusRozbieznosciFaktury, NAGLOWKI_TABELA_DANYCH, NAGLOWKI_TABELA_DEKRETU);
        // sprawdz wartosc
        ParowanieUtils.sprawdzPodsumowanieWartosciowe(activityContextMap, statusRozbieznosciFaktury, NAGLOWKI_TABELA_DANYCH, NAGLOWKI_TABELA_DEKRETU, parametry);

        // Overwrites the provisional status that pobierzISprawdz put into the context map at its
        // start.
        activityContextMap.put("status_rozbieznosci", service.getStatus(statusRozbieznosciFaktury));
    }

    /**
     * Iteruje po dokumentach referencyjnych i powiązanych z nimi pozycjach (dokonuje porównań)
     *
     * @param activityContextMap
     * @param processId
     * @param dokumentyReferencyjneDoSprawdzenia
     * @param mapaTabeliDekretacji
     * @throws IllegalStateException
     * @throws JCoException
     */
    private void pobierzISprawdz(Map<String, Object> activityContextMap, String processId, Set<String> dokumentyReferencyjneDoSprawdzenia, Map<String, String> mapaTabeliDekretacji, BigDecimal zmniejszenieProcent) throws IllegalStateException, JCoException {
        // A fresh status object per run keeps discrepancies from an earlier invoice out of this
        // one; it starts as "no discrepancy" and is published to the context map straight away.
        statusRozbieznosciFaktury = new MatchingStatus();
        service.updateStatus(statusRozbieznosciFaktury,"BRAK ROZBIEŻNOŚCI.");
        activityContextMap.put("status_rozbieznosci", service.getStatus(statusRozbieznosciFaktury));
        // Clears the pairing statuses of the invoice data rows before any order is checked, so
        // rows from an earlier run are not left marked as paired.
        ParowanieUtils.wyczyscStatusyParowania(activityContextMap, NAGLOWKI_TABELA_DANYCH);

        // Each order is handled on its own: a missing order, an empty order or a supplier mismatch
        // marks that order's rows and sets the invoice status, then the loop goes on to the next
        // order.
        for (String numerDokumentuReferencyjnegoDoSprawdzenia : dokumentyReferencyjneDoSprawdzenia) {
            //pobierz zamowienie z SAP
            Zamowienie zamowienie = RFCZamowienie.getZamowienie(numerDokumentuReferencyjnegoDoSprawdzenia);

            // A null result and a result with a blank order number are treated the same way, as
            // order data not received from SAP.
            if (zamowienie == null || StringUtils.isBlank(zamowienie.getNrZamowienia())) {
                ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(activityContextMap, numerDokumentuReferencyjnegoDoSprawdzenia, NAGLOWKI_TABELA_DANYCH);
                log.debug("Zamowienia [" + numerDokumentuReferencyjnegoDoSprawdzenia + "] nie znaleziono w SAP.");
                service.updateStatus(statusRozbieznosciFaktury,"NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.");
                continue;
            }

            // An order without a supplier account or without items cannot be matched and gets the
            // same "no data from SAP" status.
            if (StringUtils.isBlank(zamowienie.getNumerKontaDostawcy()) || zamowienie.getPozycje().size() == 0) {
                ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(activityContextMap, numerDokumentuReferencyjnegoDoSprawdzenia, NAGLOWKI_TABELA_DANYCH);
                log.debug("Zamowienie nr [" + numerDokumentuReferencyjnegoDoSprawdzenia + "] pobrane z SAP nie zawiera danych o dostawcy lub danych w pozycjach.");
                service.updateStatus(statusRozbieznosciFaktury,"NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.");
                continue;
            }
            // Items are stored before the supplier check inside sprawdzPozycje, so they are saved
            // even when that check throws IllegalArgumentException below.
            try {
                zapiszDoTabeliZamowieniaPozycje(zamowienie);
                sprawdzPozycje(activityContextMap, processId, mapaTabeliDekretacji, zmniejszenieProcent, numerDokumentuReferencyjnegoDoSprawdzenia, zamowienie);
            } catch (IllegalArgumentException iae) {
                // Only IllegalArgumentException is caught here; it is the exception
                // sprawdzNrDostawcy throws, so this branch records an incorrect supplier for the
                // order.
                ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(activityContextMap, numerDokumentuReferencyjnegoDoSprawdzenia, NAGLOWKI_TABELA_DANYCH);
                service.updateStatus(statusRozbieznosciFaktury,"NIE POPRAWNY DOSTAWCA zamówienia/kwitu.");
                log.debug(iae.getMessage());
            }
        }
    }

    /**
     * Saves or updates each order item locally, keyed by order number, item number and delivery: a
     * key with no stored record is saved, and a key already present is updated.
     */
    private void zapiszDoTabeliZamowieniaPozycje(Zamowienie zamowienie) {
        for (ZamowieniePozycja e: zamowienie.getPozycje()) {
            if (zamowieniePozycjaService.get(e.getNrZamowienia(),
                                            e.getNumerPozycjiDokumentuZaopatrzeniowego(), e.getDostawa()) == null) {
                log.debug("saving: " + e.getNrZamowienia() + ", poz: " + e.getNumerPozycjiDokumentuZaopatrzeniowego());
                zamowieniePozycjaService.save(e);
            } else {
                log.debug("updating: " + e.getNrZamowienia() + ", poz: " + e.getNumerPozycjiDokumentuZaopatrzeniowego());
                zamowieniePozycjaService.update(e);
            }
        }
    }

    /**
     * Sprawdza czy pobrane z SAP pozycje są dostępne na fakturze, i czy wartości są wprowadzone poprawnie na fakturze lub czy nie ma rozbieżności w ilościach wyszczegolnionych w XML a wprowadzone w SAP
     *  @param activityContextMap
     * @param processId
     * @param zmniejszenieProcent
     * @param numerDokumentuReferencyjnegoDoSprawdzenia
     * @param zamowienie
     */
    private void sprawdzPozycje(Map<String, Object> activityContextMap, String processId,
                                Map<String, String> mapaTabeliDekretacji,
                                BigDecimal zmniejszenieProcent, String numerDokumentuReferencyjnegoDoSprawdzenia,
                                Zamowienie zamowienie) throws IllegalArgumentException {
        // Runs before any item is compared, so a supplier mismatch stops the whole order and none
        // of its items get a decree row.
        sprawdzNrDostawcy(activityContextMap, zamowienie);
        // One ParowanieZ5Pozycja per order is reused for every item; each pass of the loop sets
        // its order item, invoice values and connected quantity again.
        ParowanieZ5Pozycja pozycja = new ParowanieZ5Pozycja(zamowienie.getNrZamowienia());


        // Items are indexed by j, and pobierzDanePozycjiZamowienia uses the same index to pick the
        // item.
        for (int j = 0; j < zamowienie.getPozycje().size(); j++) {
            log.debug("Zamowienie : " + zamowienie.getNrZamowienia() + " wartość netto : " +
                    zamowienie.getWartoscNettoZamowieniaWWalucieZamowienia() + " pozycja : " + j);
            try
            {
                // Throws ResultNotFoundException when no invoice row matches; the catch below then
                // skips the comparison, the decree row and the row status for this item only.
                pobierzJednaPozycja(activityContextMap, processId, zamowienie, j, zmniejszenieProcent, pozycja);

                sprawdzJednaPozycja(activityContextMap, zamowienie, pozycja);

                // The decree row is built after sprawdzJednaPozycja, so its zs_t1_r column carries
                // the position status that the quantity and value checks produced.
                aktualizujWartoscTabDekretacji(mapaTabeliDekretacji, pozycja);
                uzupelnijStatusParowania(activityContextMap, pozycja, service.getPositionStatus(pozycja.getStatusRozbieznosciPozycjiFaktury()));
            } catch (ResultNotFoundException e) {
                // getZamowieniePozycja already returns the current item here, because
                // pobierzDanePozycjiZamowienia sets it before the lookup that threw.
                log.debug("Brak linii na fakturze dla: " + pozycja.getNumerZamowienia() + ", pozycja: "
                        + pozycja.getZamowieniePozycja().getNumerPozycjiDokumentuZaopatrzeniowego());
            }
        }
    }

    /**
     * Oznacza pozycję na fakturze, jako sparowaną
     * @param activityContextMap
     * @param pozycja
     * @param positionStatus
     */
    private void uzupelnijStatusParowania(Map<String, Object> activityContextMap, ParowanieZ5Pozycja pozycja, String positionStatus) {

        // The already-connected quantity decides, together with the quantity and value checks
        // below, whether any row can be marked.
        BigDecimal iloscPodłaczonaWModulePZ = pozycja.getIloscPodlaczonaWModulePZ();
        String nrZamowienia = pozycja.getZamowieniePozycja().getNrZamowienia();
        BigDecimal iloscZamowienia = pozycja.getZamowieniePozycja().getIloscZamowienia();
        BigDecimal wartoscNetto = pozycja.getZamowieniePozycja().getWartoscNettoZamowieniaWWalucieZamowienia();
        // Works on a copy of the data table as a list of row maps; the changes reach the context
        // map only through the putAll at the end.
        List<Map<String, String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(
                activityContextMap,
                NAGLOWKI_TABELA_DANYCH
        );

        for (Map<String, String> record : records) {

            // A row is a candidate only when its order number matches; rows for other orders pass
            // through unchanged.
            String nrZamowieniaXML = record.get("nr_zamowienia_t0");
            BigDecimal iloscZamowieniaXML = Tools.convertStringToBigDecimal(record.get("ilosc"));
            BigDecimal wartoscNettoXML = Tools.convertStringToBigDecimal(record.get("wartosc_netto_t0"));
            if (nrZamowieniaXML.equals(nrZamowienia)) {

                // Compares with compareTo, so the scale does not matter: an invoice quantity of
                // 5.000 equals an order quantity of 5. A row that differs in quantity or value
                // keeps the status it had before.
                if (iloscZamowieniaXML.compareTo(iloscZamowienia) == 0 &&
                        wartoscNettoXML.compareTo(wartoscNetto) == 0 &&
                        iloscPodłaczonaWModulePZ == BigDecimal.ZERO) {
                    // When positionStatus is the literal "Nie" the row gets TAK; any other status,
                    // such as a quantity difference, gives CZESCIOWO.
                    if (positionStatus == "Nie") {
                        record.put("status_parowania", "TAK");
                    }
                    else {
                        record.put("status_parowania", "CZESCIOWO");
                    }

                }
            }
        }
        // Writes the whole converted table back, including rows this method left unchanged.
        activityContextMap.putAll(
                DynamicTableFunctions.convertFromListOfMapsToMap(
                        records,
                        NAGLOWKI_TABELA_DANYCH
                ));
    }

    /**
     * Pobiera dane pozycji zamówienia, pasujący rekord z tabeli danych faktury oraz ilość już podłączoną w module PZ
     *
     * @param activityContextMap
     * @param processId
     * @param zamowienie
     * @param j
     * @param zmniejszenieProcent
     * @param pozycja
     * @throws ResultNotFoundException
     */
    private void pobierzJednaPozycja(Map<String, Object> activityContextMap, String processId, Zamowienie zamowienie,
                                     int j, BigDecimal zmniejszenieProcent, ParowanieZ5Pozycja pozycja) throws ResultNotFoundException {
        // The order matters: the order item must be set before the invoice lookup, which searches
        // by its number, quantity and value, and before the PZ query, which uses its item number.
        pobierzDanePozycjiZamowienia(zamowienie, j, zmniejszenieProcent, pozycja);
        pobierzRekordTabelaDanychFaktury(activityContextMap, pozycja);
        pobierzIloscPolaczonaWModulPZ(processId, pozycja);
    }

    /**
     * Pobiera pozycję zamówienia i ustawia jej wartość netto jako wartość do porównania z fakturą
     *
     * @param zamowienie
     * @param j
     * @param zmniejszenieProcent
     * @param parowaniePozycja
     */
    private void pobierzDanePozycjiZamowienia(Zamowienie zamowienie, int j, BigDecimal zmniejszenieProcent,
                                              ParowanieZ5Pozycja parowaniePozycja) {
        // Besides the order item, this sets the order's net value as the figure sprawdzWartosc
        // compares the invoice value with.
        ZamowieniePozycja zamowieniePozycja = zamowienie.getPozycje().get(j);
        parowaniePozycja.setZamowieniePozycja(zamowieniePozycja);
        // setScale(2) without a rounding mode throws ArithmeticException for more than two
        // decimals; stripTrailingZeros then drops zeros, so 12.50 becomes 12.5 and 100.00 becomes
        // 1E+2. sprawdzWartosc compares with compareTo, so these forms still equal the invoice
        // amount.
        parowaniePozycja.setNowaWartoscNetto(zamowieniePozycja.getWartoscNettoZamowieniaWWalucieZamowienia().setScale(2).stripTrailingZeros());
        log.debug("zamowienie: ilosc: " + parowaniePozycja.getZamowieniePozycja().getIloscZamowienia() + ", wartosc: " +
                parowaniePozycja.getZamowieniePozycja().getWartoscNettoZamowieniaWWalucieZamowienia() + ", nowaWartosc: " +
                parowaniePozycja.getNowaWartoscNetto());
    }

    private void pobierzIloscPolaczonaWModulPZ(String processId, ParowanieZ5Pozycja pozycja) {
        String nrZamowienia = pozycja.getNumerZamowienia();
        String nrPozycji = pozycja.getZamowieniePozycja().getNumerPozycjiDokumentuZaopatrzeniowego();
        // Asks the PZ service for the summed quantity for this order number and item number,
        // passing the current processId.
        BigDecimal podlaczonaIlosc = pzZamowieniePozycjaService.getQSumWithOutCurrentProcessId(processId, nrZamowienia, nrPozycji);
        pozycja.setIloscPodlaczonaWModulePZ(podlaczonaIlosc);
    }

    private void sprawdzJednaPozycja(Map<String, Object> activityContextMap, Zamowienie zamowienie, ParowanieZ5Pozycja pozycja) {
        BigDecimal iloscWZamowieniu = pozycja.getZamowieniePozycja().getIloscZamowienia();
        BigDecimal iloscJuzPodlaczona = pozycja.getIloscPodlaczonaWModulePZ();
        // Quantity and value are compared only when the order quantity is present and the
        // connected quantity is BigDecimal.ZERO itself; otherwise the position status stays as
        // pobierzRekordTabelaDanychFaktury set it.
        if (iloscWZamowieniu != null && iloscJuzPodlaczona == BigDecimal.ZERO) {
            sprawdzIlosc(pozycja);
            sprawdzWartosc(pozycja);
        }
    }

    private void sprawdzIlosc(ParowanieZ5Pozycja pozycja) {
        ParowanieUtils.logujInfo("Ilosc", pozycja.getIloscFaktura().toString(),
                pozycja.getZamowieniePozycja().getIloscZamowienia().toString());
        // An invoice quantity of 10 against 8 in the order records "more than in SAP", 6 against 8
        // records "less", and equal quantities leave the status unchanged.
        if (pozycja.getIloscFaktura().compareTo(pozycja.getZamowieniePozycja().getIloscZamowienia()) > 0) {
            service.updatePositionStatus(pozycja.getStatusRozbieznosciPozycjiFaktury(),"Ilość większa niż w SAP");

        }else if (pozycja.getIloscFaktura().compareTo(pozycja.getZamowieniePozycja().getIloscZamowienia()) < 0){
            service.updatePositionStatus(pozycja.getStatusRozbieznosciPozycjiFaktury(),"Ilość mniejsza niż w SAP");
        }
    }

    private void sprawdzWartosc(ParowanieZ5Pozycja pozycja) {
        ParowanieUtils.logujInfo("Wartosc",
                pozycja.getWartoscNettoFaktura().toString(),
                pozycja.getNowaWartoscNetto().toString());
        // Compares the invoice net value with nowaWartoscNetto, the rescaled order value; for
        // example 100.50 against 100.5 compares equal and adds no discrepancy.
        if(pozycja.getWartoscNettoFaktura().compareTo(pozycja.getNowaWartoscNetto()) > 0){
            service.updatePositionStatus(pozycja.getStatusRozbieznosciPozycjiFaktury(),"Wartość większa niż w SAP");
        }else if(pozycja.getWartoscNettoFaktura().compareTo(pozycja.getNowaWartoscNetto()) < 0){
            service.updatePositionStatus(pozycja.getStatusRozbieznosciPozycjiFaktury(),"Wartość mniejsza niż w SAP");
        }
    }

    /**
     * Sprawdza czy zamówienie ma zgodnego dostawcę z aktualnie parowaną fakturą
     *
     * @param activityContextMap
     * @param zamowienie - zamówienie do sprawdzenia
     */
    private void sprawdzNrDostawcy(Map<String, Object> activityContextMap, Zamowienie zamowienie) throws IllegalArgumentException {
        String dostawcaZamowienie = zamowienie.getNumerKontaDostawcy();
        String dostawcaFaktura = (String) activityContextMap.get(parametry.get("poleZNrSprzedawcyWSap"));
        // The invoice supplier comes from the form field named by poleZNrSprzedawcyWSap,
        // nr_sap_sprzedawcy, and must equal the order's supplier account exactly.
        if (!dostawcaFaktura.equals(dostawcaZamowienie)) {
            String info = "Dostawca nr [" + dostawcaZamowienie + "] dla zamówienia nr [" + zamowienie.getNrZamowienia() + "] jest inny niż na fakturze.";
            throw new IllegalArgumentException(info);
        }
    }

    /**
     * Przeszukuje tabelę danych faktury i uzupełnia pozycję danymi z pierwszego wiersza pasującego do pozycji zamówienia
     * @param activityContextMap
     * @param pozycjaParowanie
     * @throws ResultNotFoundException gdy na fakturze nie ma pasującego wiersza
     */
    private void pobierzRekordTabelaDanychFaktury(Map<String, Object> activityContextMap, ParowanieZ5Pozycja pozycjaParowanie) throws ResultNotFoundException {
        // The search is given the order number, quantity and net value of the order item, so an
        // invoice row can match on those values.
        List<Map<String, String>> result = ParowanieZ5Utils.wyszukajRekordTabeliDanychFaktury(activityContextMap, NAGLOWKI_TABELA_DANYCH, pozycjaParowanie.getZamowieniePozycja().getNrZamowienia(),
                pozycjaParowanie.getZamowieniePozycja().getIloscZamowienia(), pozycjaParowanie.getZamowieniePozycja().getWartoscNettoZamowieniaWWalucieZamowienia());

        if (result != null && !result.isEmpty()) {
            // Only the first matching row is used to fill the invoice quantity, unit, net value
            // and net price.
            Map<String, String> pozycjaFaktury = result.get(0);
            String numerZamowienia = pozycjaFaktury.get("nr_zamowienia_t0");
            String numerLiniiZamowienia = pozycjaFaktury.get("numer_pozycji");
            log.debug("Pobrane dane z faktury: "+ numerZamowienia + ", linia: " + numerLiniiZamowienia );
            pozycjaParowanie.setIloscFaktura(Tools.convertStringToQuantity(pozycjaFaktury.get("ilosc")));
            pozycjaParowanie.setJednostkaMiaryFaktura(pozycjaFaktury.get("jm"));
            pozycjaParowanie.setWartoscNettoFaktura(Tools.convertStringToAmount(pozycjaFaktury.get("wartosc_netto_t0")));
            pozycjaParowanie.setCenaNettoFaktura(Tools.convertStringToAmount(pozycjaFaktury.get("cena_netto")));
            // The position status starts as "Nie", the value uzupelnijStatusParowania checks for
            // before it marks a row TAK.
            service.updatePositionStatus(pozycjaParowanie.getStatusRozbieznosciPozycjiFaktury(),"Nie");
            // Several matching rows are recorded as a separate discrepancy, and the first row is
            // still the one used for the comparison.
            if(result.size() > 1){
                service.updatePositionStatus(pozycjaParowanie.getStatusRozbieznosciPozycjiFaktury(),"Więcej niż jedna pasująca pozycja na fakturze");
            }
            return;
        }
        // Reached only when the search returned null or an empty list.
        throw new ResultNotFoundException();
    }

    /**
     * Dodaje do tabeli dekretacji wiersz z danymi sprawdzanej pozycji
     * @param mapTabeliDekretacji
     * @param pozycja
     */
    private void aktualizujWartoscTabDekretacji(Map<String, String> mapTabeliDekretacji, ParowanieZ5Pozycja pozycja) {
        // Uses the same condition as sprawdzJednaPozycja, so only items that were actually
        // compared get a decree row.
        BigDecimal iloscWZamowieniu = pozycja.getZamowieniePozycja().getIloscZamowienia();
        BigDecimal iloscJuzPodlaczona = pozycja.getIloscPodlaczonaWModulePZ();

        if (iloscWZamowieniu != null && iloscJuzPodlaczona == BigDecimal.ZERO) {
            Map<String, String> noweWartosci = new HashMap<>();
            // Records the position status after the quantity and value checks, the column later
            // passed as zs_t1_r when the overall status is recomputed.
            noweWartosci.put("zs_t1_r", service.getPositionStatus(pozycja.getStatusRozbieznosciPozycjiFaktury()));
            noweWartosci.put("nr_zamowienia_t1", pozycja.getNumerZamowienia());
            noweWartosci.put("nr_pozycji_t1", pozycja.getZamowieniePozycja().getNumerPozycjiDokumentuZaopatrzeniowego());
            noweWartosci.put("indeks_t1", pozycja.getZamowieniePozycja().getNrMaterialu());
            noweWartosci.put("nazwa_indeksu_t1", pozycja.getZamowieniePozycja().getNazwaMaterialu());
            noweWartosci.put("indeks_u_dostawcy_t1", pozycja.getZamowieniePozycja().getNumerMaterialuUDostawcy());
            // Invoice figures and order figures stand side by side: ip/ips hold the quantities,
            // cena_jednostkowa/cjs the prices and wp/wzs the values.
            noweWartosci.put("zs_t1_ip", Tools.format2_without0(pozycja.getIloscFaktura()));
            noweWartosci.put("zs_t1_ips", Tools.format2_without0(pozycja.getZamowieniePozycja().getIloscZamowienia()));
            noweWartosci.put("zs_t1_jp", pozycja.getZamowieniePozycja().getJednostkaMiaryZamowienia());
            noweWartosci.put("cena_jednostkowa", Tools.format2_without0(pozycja.getCenaNettoFaktura()));
            noweWartosci.put("zs_t1_cjs", Tools.format2_without0(pozycja.getZamowieniePozycja().getCenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu()));
            noweWartosci.put("zs_t1_ksv", pozycja.getZamowieniePozycja().getKodPodatkuVAT());
            noweWartosci.put("stawka_vat_t1", ParowanieUtils.pobierzWartoscStawkiVAT(pozycja.getZamowieniePozycja().getKodPodatkuVAT()));
            // The two value columns use format2_with0, while the quantities and prices use
            // format2_without0.
            noweWartosci.put("zs_t1_wp", Tools.format2_with0(pozycja.getWartoscNettoFaktura()));
            noweWartosci.put("zs_t1_wzs", Tools.format2_with0(pozycja.getNowaWartoscNetto()));
            // Fixed values: id_zam_poz_t0 is always "brak", and rodzaj_kosztu and mpk are left
            // empty for this process.
            noweWartosci.put("id_zam_poz_t0", "brak");
            noweWartosci.put("zs_t1_dostawa", pozycja.getZamowieniePozycja().getDostawa());
            noweWartosci.put("zs_t1_ndm", pozycja.getZamowieniePozycja().getNumerDokumentuMaterialowego());
            noweWartosci.put("zs_t1_rdm", pozycja.getZamowieniePozycja().getRokDokumentuMaterialowego());
            noweWartosci.put("zs_t1_pwdm", pozycja.getZamowieniePozycja().getPozycjaWDokumencieMaterialowym());
            noweWartosci.put("rodzaj_kosztu", "");
            noweWartosci.put("mpk", "");
            // A new SimpleDateFormat is made for each call; the PZ date is written as yyyy-MM-dd,
            // for example 2 March 2024 becomes 2024-03-02.
            SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dataPz = pozycja.getZamowieniePozycja().getDataPZ();
            noweWartosci.put("data_pz_dekretu", ParowanieUtils.convertDateToFormattedString(dataPz, targetFormat));
            // Called before aktualizujWartosci for each new row, so the table's separators are in
            // place before the row's values are added.
            ParowanieUtils.dodajSrednikiWTabDekretacji(mapTabeliDekretacji);
            ParowanieUtils.aktualizujWartosci(mapTabeliDekretacji, noweWartosci);
        }
    }
    /**
     * Maps decree columns to joined-table columns by index, for example nr_zamowienia_t1 to numer
     * and zs_t1_wzs to wartosc_netto. Adding a field means putting the two names at the same
     * position in both arrays.
     */
    private List<Record> przygotujDaneDoZapisuDoTabPolaczonych(List<Map<String, String>> dekretacje) {

        String[] naglowkiPotrzebnychPolTabeliDekretacji = {
                "nr_zamowienia_t1", "nr_pozycji_t1", "indeks_t1", "indeks_u_dostawcy_t1",
                "zs_t1_ips", "zs_t1_jp", "zs_t1_cjs", "zs_t1_wzs",
                "zs_t1_ksv", "zs_t1_dostawa", "zs_t1_ndm", "zs_t1_rdm", "zs_t1_pwdm"
        };
        String[] naglowkiPolTabeliPolaczonych = {
                "numer", "pozycja", "numer_materialu", "numer_materialu_dostawcy",
                "ilosc", "jednostka", "cena_netto", "wartosc_netto", "kod_podatku_vat",
                "dostawa", "nr_dok_materialowy", "rok_dok_materialowy", "pozycja_dok_materialowy"
        };

        Map<String, String> mapaKonwersjiWybranycPolTabDekretacjiNaTabPolaczonych = new HashMap<>();
        //naglowkiPotrzebnychPolTabeliDekretacji.length == naglowkiPolTabeliPolaczonych.length
        for (int i = 0; i < naglowkiPotrzebnychPolTabeliDekretacji.length; i++) {
            mapaKonwersjiWybranycPolTabDekretacjiNaTabPolaczonych.put(naglowkiPotrzebnychPolTabeliDekretacji[i], naglowkiPolTabeliPolaczonych[i]);
        }

        // The conversion map has one entry for each of the 13 index pairs, and ParowanieZ5Utils
        // uses it to turn each decree row into a Record.
        List<Record> daneDoZapisuWTabPolaczonych = ParowanieZ5Utils.przygotujDaneDoZapisuWTabPolaczonych(dekretacje, mapaKonwersjiWybranycPolTabDekretacjiNaTabPolaczonych);
        return daneDoZapisuWTabPolaczonych;
    }
}

/*
 * Matches the transport lines of one invoice, held as a table in the activity context, against
 * transport orders fetched from SAP over RFC. execute gathers the order numbers named in the
 * invoice table and resets the invoice status and the per-row statuses. For each order it fetches
 * the transport, checks the forwarder and then every position. Each matched position marks its
 * invoice rows and appends a row to a booking table. After the loop the booking table and status
 * go back into the context, and count and value summary checks run on the same MatchingStatus.
 * That status is an instance field rebuilt in pobierzISprawdz, so that step must run before
 * anything reads it.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.util.extension.P0076.exceptions.ResultNotFoundException;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCTransport;
import com.valdador.pwfl.util.extension.P0076.services.MatchingStatusService;
import com.valdador.pwfl.util.extension.P0076.tools.DynamicTableFunctionsExtension;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ParowanieZ0_Z1_Z2 implements ParowanieFaktur
{
    private static Logger log = Logger.getLogger(ParowanieZ0_Z1_Z2.class);

    // @formatter:off
    private static Map<String, String> parametry = new HashMap<String, String>();
    /**
     * Fixed column names for this matching variant. execute reads the order-id column from here
     * and passes the whole map to the value summary check.
     */
    static
    {
       parametry.put("nazwaDokumReferencyjnego", "Zlecenie transportowe");
       parametry.put("kolumnaZIdDokumReferencyjnego", "nr_zlecenia_t0");
       parametry.put("poleZNrSprzedawcyWSap", "nr_sap_sprzedawcy");
       parametry.put("poleZWartosciaFakturyWWalucie", "wartosc_faktury_netto_w");
       parametry.put("kolumnaDoSumowaniaNaFakturze", "wartosc_netto_t0");
       parametry.put("kolumnaDoSumowaniaNaDokReferencyjnym", "zs_t1_wzs");
    }
    /**
     * Column ids of the invoice data table in the context, used to turn the flat context map into
     * row records and back.
     */
    public static String[] NAGLOWKI_TABELA_DANYCH = Z.idsTabelaFakturyTransportowe;
    public static String[] NAGLOWKI_TABELA_DEKRETU = Z.idsTabelaDekretacjiTransportowe;
    /**
     * Invoice-level status for the current run, replaced at the start of each pobierzISprawdz and
     * read by the later checks; execute is synchronized so that overlapping calls on one component
     * instance cannot swap it mid-run.
     */
    private MatchingStatus statusRozbieznosciFaktury;
    
    @Autowired
    private MatchingStatusService service;
    // @formatter:on

    @Override
    public synchronized void execute(String processId, String activityId, Map<String, Object> activityContextMap)
            throws IllegalArgumentException, ArithmeticException, IllegalStateException, JCoException
    {
        String nazwaKolumnyZId = parametry.get("kolumnaZIdDokumReferencyjnego");
        // A Set, so an order number that appears on several invoice rows is fetched and checked
        // only once.
        Set<String> dokumentyReferencyjneDoSprawdzenia = ParowanieUtils.pobierzIdDocReferencyjnychDoSprawdzenia(
                activityContextMap, nazwaKolumnyZId);

        // Booking table keyed by the NAGLOWKI_TABELA_DEKRETU headers; it starts here and each
        // matched position adds to it in aktualizujWartoscTabDekretacji.
        Map<String, String> mapaTabeliDekretacji = ParowanieUtils.inicjujTabeleDekretacji(NAGLOWKI_TABELA_DEKRETU);

        // Iteruj po dokumenach referencyjnych bedacych kandydatami do
        // sprawdzenia
        pobierzISprawdz(activityContextMap, dokumentyReferencyjneDoSprawdzenia, mapaTabeliDekretacji);

        // Runs before the summary checks, so the status written with the booking table reflects
        // only the per-order and per-position results.
        ParowanieUtils.aktualizujContextMape(activityContextMap, processId, activityId, mapaTabeliDekretacji,
                service.getStatus(statusRozbieznosciFaktury));
        // zs_t1_r is the key under which each booked position's status string is written in
        // aktualizujWartoscTabDekretacji.
        service.updateStatusBasedOnPositionsStatuses(statusRozbieznosciFaktury, (String) activityContextMap.get("zs_t1_r"));
        ParowanieUtils.porownajLiczbeZadekretowanychPozycji(activityContextMap, statusRozbieznosciFaktury, NAGLOWKI_TABELA_DANYCH,
                NAGLOWKI_TABELA_DEKRETU);
        // Receives the same status object as the count check, so both checks can add to the
        // outcome before it is stored below.
        ParowanieUtils.sprawdzPodsumowanieWartosciowe(activityContextMap, statusRozbieznosciFaktury, NAGLOWKI_TABELA_DANYCH,
                NAGLOWKI_TABELA_DEKRETU, parametry);
        // Stored again after all checks, overwriting the value put at 82, so the context ends with
        // the final invoice status.
        activityContextMap.put("status_rozbieznosci", service.getStatus(statusRozbieznosciFaktury));
    }

    private void pobierzISprawdz(Map<String, Object> activityContextMap, Set<String> dokumentyReferencyjneDoSprawdzenia,
            Map<String, String> mapaTabeliDekretacji) throws IllegalStateException, JCoException
    {
        // New status per run, starting as no discrepancy; each problem found afterwards is
        // recorded through another updateStatus call on this object.
        statusRozbieznosciFaktury = new MatchingStatus();
        service.updateStatus(statusRozbieznosciFaktury, "BRAK ROZBIEŻNOŚCI.");
        activityContextMap.put("status_rozbieznosci", service.getStatus(statusRozbieznosciFaktury));
        // Invoice rows are cleared before the loop, because uzupelnijStatusParowania only sets a
        // status on rows it matches.
        ParowanieUtils.wyczyscStatusyParowania(activityContextMap, NAGLOWKI_TABELA_DANYCH);
        for (String numerDokumentuReferencyjnegoDoSprawdzenia : dokumentyReferencyjneDoSprawdzenia)
        {
            // A JCoException from the RFC call is not caught here and leaves execute. A null
            // result is treated as an order that does not exist in SAP.
            Transport transport = RFCTransport.getTransport(numerDokumentuReferencyjnegoDoSprawdzenia);

            if(transport == null)
            {
                // Each failure branch marks the order's invoice rows, records a status and moves
                // on to the next order, so one bad order does not stop the rest.
                ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(activityContextMap,
                        numerDokumentuReferencyjnegoDoSprawdzenia, NAGLOWKI_TABELA_DANYCH);
                log.debug("Zlecenie nr [" + numerDokumentuReferencyjnegoDoSprawdzenia + "] nie istnieje w SAP.");
                service.updateStatus(statusRozbieznosciFaktury, "NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.");
            }
            else if (StringUtils.isBlank(transport.getNumerSpedytora()) || transport.getPozycje().size() == 0)
            {
                // An order with a blank forwarder number (null, empty or whitespace) or no
                // positions counts as missing SAP data, the same as a missing order.
                ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(activityContextMap,
                        numerDokumentuReferencyjnegoDoSprawdzenia, NAGLOWKI_TABELA_DANYCH);
                log.debug("Zlecenie nr [" + numerDokumentuReferencyjnegoDoSprawdzenia
                        + "] pobrany z SAP nie zawiera danych o spedytorze lub danych w pozycjach.");
                service.updateStatus(statusRozbieznosciFaktury, "NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.");
            }
            else
            {
                try
                {
                    // The forwarder check compares order-level values, so a mismatch is thrown
                    // while checking the first position, and none of that order's positions are
                    // booked.
                    sprawdzPozycje(activityContextMap, transport, mapaTabeliDekretacji);
                }
                catch (IllegalArgumentException iae)
                {
                    ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(activityContextMap,
                            numerDokumentuReferencyjnegoDoSprawdzenia, NAGLOWKI_TABELA_DANYCH);
                    service.updateStatus(statusRozbieznosciFaktury, "NIE POPRAWNY DOSTAWCA zamówienia/kwitu.");
                    log.debug(iae.getMessage());
                }
            }
        }
    }

    private void sprawdzPozycje(Map<String, Object> activityContextMap, Transport transport,
            Map<String, String> mapTabeliDekretacji) throws IllegalArgumentException
    {
        for (int j = 0; j < transport.getPozycje().size(); j++)
        {
            // A fresh pairing object per position, so each position starts with its own empty
            // status and zeroed invoice amounts.
            ParowanieZ0_Z1_Z2Pozycja pozycjaParowania = new ParowanieZ0_Z1_Z2Pozycja(transport.getNumerTransportu());
            TransportPozycja transportPozycja = transport.getPozycje().get(j);
            pobierzDanePozycjiTransportu(transportPozycja, pozycjaParowania);
            // Runs before the invoice lookup; its IllegalArgumentException leaves this loop and is
            // caught in pobierzISprawdz.
            sprawdzNrDostawcy(activityContextMap, transport, pozycjaParowania);

            try
            {
                // A missing invoice row only skips this position, and the booking table is not
                // updated for it. The loop goes on with the next position.
                sprawdzJednaPozycja(activityContextMap, transportPozycja, transport, pozycjaParowania);
                // Also runs when sprawdzJednaPozycja returned early for lack of an invoice
                // quantity, since that path throws nothing.
                aktualizujWartoscTabDekretacji(mapTabeliDekretacji, pozycjaParowania);
            }
            catch (ResultNotFoundException e)
            {
                log.debug("Brak linii na fakturze dla zlecenia: " + pozycjaParowania.getNumerTransportu() + ", dostawy: "
                        + transportPozycja.getDostawa());
            }
        }
    }

    private void pobierzDanePozycjiTransportu(TransportPozycja transportPozycja,
            ParowanieZ0_Z1_Z2Pozycja pozycjaParowania)
    {
        // Stored first because every later step reads the SAP values through the pairing object.
        pozycjaParowania.setTransportPozycja(transportPozycja);
        log.debug("Transport, dostawa: " + pozycjaParowania.getTransportPozycja().getDostawa() + ", wartosc: "
                + pozycjaParowania.getTransportPozycja().getWartoscNettoWWalucieDokumentu());
    }
    

    private void sprawdzJednaPozycja(Map<String, Object> activityContextMap, TransportPozycja pozycja,
            Transport transport, ParowanieZ0_Z1_Z2Pozycja pozycjaParowania) throws ResultNotFoundException
    {
        // Fills the invoice fields and sets the position status, or throws when no invoice row has
        // this order number and SAP net value.
        pobierzRekordZFaktury(activityContextMap, pozycjaParowania);

        if (pozycjaParowania.getIloscFaktura() == null || pozycjaParowania.getIloscFaktura() == BigDecimal.ZERO)
        {
            // Jesli brak pozycji ilosc jest rowna BigDecimal.ZERO
            return;
        }

        // Logs the invoice net value first and the SAP net value second.
        ParowanieUtils.logujInfo("Wartosc", pozycjaParowania.getWartoscNettoFaktura().toString(),
                pozycjaParowania.getTransportPozycja().getWartoscNettoWWalucieDokumentu().toString());
        // compareTo ignores scale, so 100.0 and 100.00 count as equal. Example: invoice 120.00
        // against SAP 100.00 gives the "greater than in SAP" status.
        if (pozycjaParowania.getWartoscNettoFaktura()
                .compareTo(pozycjaParowania.getTransportPozycja().getWartoscNettoWWalucieDokumentu()) > 0)
        {
            service.updatePositionStatus(pozycjaParowania.getStatusRozbieznosciPozycjiFaktury(), "Wartość większa niż w SAP");
        }
        else if (pozycjaParowania.getWartoscNettoFaktura()
                .compareTo(pozycjaParowania.getTransportPozycja().getWartoscNettoWWalucieDokumentu()) < 0)
        {
            service.updatePositionStatus(pozycjaParowania.getStatusRozbieznosciPozycjiFaktury(), "Wartość mniejsza niż w SAP");
        }
        // Passes the final position status so that the matching invoice rows are marked fully or
        // partly matched.
        uzupelnijStatusParowania(activityContextMap, pozycjaParowania, service.getPositionStatus(pozycjaParowania
                .getStatusRozbieznosciPozycjiFaktury()));
        return;

    }

    /**
     * Converts the whole invoice table to records and marks every row with this order number and a
     * net value equal by compareTo. Status "Nie" (no discrepancy) gives TAK, and any other status
     * gives CZESCIOWO. The table is then written back. When several rows match, all of them get
     * the same mark.
     */
    private void uzupelnijStatusParowania(Map<String, Object> activityContextMap, ParowanieZ0_Z1_Z2Pozycja pozycjaParowania,
            String positionStatus)
    {
        String nrTransportuSAP = pozycjaParowania.getNumerTransportu();
        BigDecimal wartoscNettoSAP = pozycjaParowania.getTransportPozycja().getWartoscNettoWWalucieDokumentu();
        List<Map<String, String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(activityContextMap,
                NAGLOWKI_TABELA_DANYCH);
        
        for (Map<String, String> record : records)
        {
            String nrTransportuXML = record.get("nr_zlecenia_t0");
            BigDecimal wartoscNettoXML = Tools.convertStringToBigDecimal(record.get("wartosc_netto_t0"));
            
            // equals is called on the SAP number, so a row whose order-number cell is absent
            // simply does not match.
            if (nrTransportuSAP.equals(nrTransportuXML) && (wartoscNettoSAP.compareTo(wartoscNettoXML) == 0) )
            {
                if ("Nie".equals(positionStatus))
                {
                    record.put("status_parowania", "TAK");
                }
                else
                {
                    record.put("status_parowania", "CZESCIOWO");
                }
            }
        }
        
        // putAll overwrites the table's keys in the context and leaves all other context entries
        // as they were.
        activityContextMap.putAll(DynamicTableFunctions.convertFromListOfMapsToMap(records, NAGLOWKI_TABELA_DANYCH));
    }

    /**
     * Compares the invoice seller's SAP number with the order's forwarder number as exact strings,
     * with no trimming or case folding; a mismatch is thrown with a message naming both numbers.
     */
    private void sprawdzNrDostawcy(Map<String, Object> activityContextMap, Transport transport,
            ParowanieZ0_Z1_Z2Pozycja pozycjaParowania) throws IllegalArgumentException
    {
        String spedytor = transport.getNumerSpedytora();
        String dostawcaFaktura = (String) activityContextMap.get("nr_sap_sprzedawcy");
        ParowanieUtils.logujInfo("Dostawca", dostawcaFaktura, spedytor);
        if (!dostawcaFaktura.equals(spedytor))
        {
            String info = "Dostawca nr [" + spedytor + "] dla transportu nr [" + transport.getNumerTransportu()
                    + "] jest inny niż na fakturze.";
            throw new IllegalArgumentException(info);
        }
    }

    /**
     * Builds one booking row from the invoice values and the SAP position. The two ParowanieUtils
     * calls at the end run once per booked position, in this order, to add the row to the table.
     */
    private void aktualizujWartoscTabDekretacji(Map<String, String> mapTabeliDekretacji,
    		ParowanieZ0_Z1_Z2Pozycja pozycjaParowania)
    {
        Map<String, String> noweWartosci = new HashMap<String, String>();
        // Position status string, the column that execute later passes to
        // updateStatusBasedOnPositionsStatuses.
        noweWartosci.put("zs_t1_r", service.getPositionStatus(pozycjaParowania
                .getStatusRozbieznosciPozycjiFaktury()));
        noweWartosci.put("nr_zlecenia_t1", pozycjaParowania.getNumerTransportu());
        noweWartosci.put("nr_pozycji_t1", pozycjaParowania.getTransportPozycja().getNumerPozycji());
        noweWartosci.put("nazwa_uslugi_t1", pozycjaParowania.getNazwaUslugiNaFakturze());
        noweWartosci.put("zs_t1_ip", Tools.format2_without0(pozycjaParowania.getIloscFaktura()));
        noweWartosci.put("zs_t1_jp", pozycjaParowania.getJednostaMiaryFaktura());
        noweWartosci.put("zs_t1_cjs", Tools.format2_without0(pozycjaParowania.cenaNettoFaktura));
        noweWartosci.put("zs_t1_ksv", pozycjaParowania.getTransportPozycja().getKodPodatkuVat());
        noweWartosci.put("stawka_vat_t1",
                ParowanieUtils.pobierzWartoscStawkiVAT(pozycjaParowania.getTransportPozycja().getKodPodatkuVat()));
        noweWartosci.put("zs_t1_wp", Tools.format2_without0(pozycjaParowania.getTransportPozycja().getWartoscNettoWWalucieDokumentu()));
        noweWartosci.put("zs_t1_wzs", Tools.format2_without0(pozycjaParowania.getWartoscNettoFaktura()));
        noweWartosci.put("zs_t1_wzs", Tools.format2_without0(pozycjaParowania.getWartoscNettoFaktura()));
        noweWartosci.put("zs_t1_dostawa", pozycjaParowania.getTransportPozycja().getDostawa());
        noweWartosci.put("zs_t1_jp", pozycjaParowania.getTransportPozycja().getJednostkaMiary());
        noweWartosci.put("zs_t1_ndm", pozycjaParowania.getTransportPozycja().getNumerDokumentuZaopatrzeniowego());
        // The procurement document year is filled only when SAP returned a date; without one, no
        // year value is put for this row.
        Date dataDokumentu = pozycjaParowania.getTransportPozycja().getDataDokumentuZaopatrzeniowego();

        if (dataDokumentu != null)
        {
            // Calendar.getInstance uses the default time zone and locale, so the year is taken in
            // that zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataDokumentu);
            Integer year = cal.get(Calendar.YEAR);
            noweWartosci.put("zs_t1_rdm", year.toString());
        }

        noweWartosci.put("zs_t1_pwdm", pozycjaParowania.getTransportPozycja().getNumerPozycjiDokumentuZaopatrzeniowego());

        ParowanieUtils.dodajSrednikiWTabDekretacji(mapTabeliDekretacji);
        ParowanieUtils.aktualizujWartosci(mapTabeliDekretacji, noweWartosci);
    }


    /**
     * Looks up invoice rows by order number and by a net value equal to the SAP position's value.
     * It copies the first hit into the pairing object and sets the position status. A
     * ResultNotFoundException means that no row matched.
     */
    private void pobierzRekordZFaktury(Map<String, Object> activityContextMap,
            ParowanieZ0_Z1_Z2Pozycja pozycjaParowania) throws ResultNotFoundException
    {
        Map<String, String> stringConditions = new HashMap<>();
        stringConditions.put("nr_zlecenia_t0", pozycjaParowania.getNumerTransportu());
        Map<String, BigDecimal> numberConditions = new HashMap<>();
        numberConditions.put("wartosc_netto_t0", pozycjaParowania.getTransportPozycja().getWartoscNettoWWalucieDokumentu());
        
        List<Map<String, String>> result = DynamicTableFunctionsExtension.findRecordsAllConditions2(activityContextMap,
                NAGLOWKI_TABELA_DANYCH, stringConditions, numberConditions);
        
        if (result == null || result.isEmpty())
        {
            throw new ResultNotFoundException();
        }
        else
        {
            Map<String, String> pozycjaFaktury = result.get(0);
            String numerTransportu = pozycjaFaktury.get("nr_zlecenia_t0");
            log.debug("Pobrane dane z faktury, transport : " + numerTransportu + ", wartość: "
                    + pozycjaFaktury.get("wartosc_netto_t0"));
            pozycjaParowania.setIloscFaktura(Tools.convertStringToQuantity(pozycjaFaktury.get("ilosc")));
            pozycjaParowania.setJednostaMiaryFaktura(pozycjaFaktury.get("jm"));
            pozycjaParowania.setCenaNettoFaktura(Tools.convertStringToAmount(pozycjaFaktury.get("cena_netto")));
            pozycjaParowania.setWartoscNettoFaktura(Tools.convertStringToAmount(pozycjaFaktury.get("wartosc_netto_t0")));
            pozycjaParowania.setNazwaUslugiNaFakturze(pozycjaFaktury.get("nazwa_uslugi_t0"));
            // "Nie" is the no-discrepancy marker that uzupelnijStatusParowania turns into TAK; any
            // later updatePositionStatus call for this position changes it, which gives a partial
            // match.
            service.updatePositionStatus(pozycjaParowania.getStatusRozbieznosciPozycjiFaktury(), "Nie");
            // Several rows matching the same order and value still use the first row, but the
            // position is flagged so that the match is only partial.
            if (result.size() > 1)
            {
                service.updatePositionStatus(pozycjaParowania.getStatusRozbieznosciPozycjiFaktury(),
                        "Więcej niż jedna pasująca pozycja na fakturze");
            }

            return;
        }
    }
}

/*
 * Matches an invoice against the forest receipts (Kwit Leśny) it references and records the
 * outcome in the activity context map. execute reads the referenced receipt numbers from the
 * invoice rows, fetches each receipt over RFC, and compares each receipt item with the invoice row
 * for the same mapped material index and receipt number. It writes per-row pairing statuses into
 * the XML data table and builds one decretation row per item. After that it runs the count,
 * value-summary and certificate checks. The invoice-wide status lives in a field that is reset at
 * the start of every run and shared by all helper methods.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.util.extension.P0076.exceptions.ResultNotFoundException;
import com.valdador.pwfl.util.extension.P0076.model.rfc.kwitlesny.KwitLesny;
import com.valdador.pwfl.util.extension.P0076.model.rfc.kwitlesny.KwitLesnyPozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCKwitLesny;
import com.valdador.pwfl.util.extension.P0076.services.MatchingStatusService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Parowanie faktury z kwitami lesnymi (Z4).
 */
@Component
class ParowanieZ4 implements ParowanieFaktur {
  private static Logger log = Logger.getLogger(ParowanieFaktur.class);

  /**
   * Static settings written once in the static block and handed unchanged to
   * ParowanieUtils.sprawdzPodsumowanieWartosciowe; this class itself reads only the key
   * kolumnaZIdDokumReferencyjnego from it.
   */
  private static Map<String, String> parametry = new HashMap<>();

  /**
   * Invoice-level status shared by all helpers during one execute call; pobierzISprawdz replaces
   * it with a fresh object, so nothing carries over between invoices.
   */
  private MatchingStatus statusRozbieznosciFaktury;

  @Autowired
  private MatchingStatusService service; 

  static {
    parametry.put("nazwaDokumReferencyjnego", "Kwit Leśny");
    parametry.put("kolumnaZIdDokumReferencyjnego", "nr_dokumentu_wydania");
    parametry.put("poleZNrSprzedawcyWSap", "nr_sap_sprzedawcy");
    parametry.put("poleZWartosciaFakturyWWalucie", "wartosc_faktury_netto_w");
    parametry.put("kolumnaDoSumowaniaNaFakturze", "wartosc_netto_t0");
    parametry.put("kolumnaDoSumowaniaNaDokReferencyjnym", "zs_t1_wzs");
  }

  /**
   * The method is synchronized because the Spring component is a default-scoped singleton and the
   * status field above is per-call state; without the lock, two concurrent invoices would
   * overwrite each other's status.
   */
  @Override
  public synchronized void execute(String processId, String activityId, Map<String, Object> activityContextMap)
      throws IllegalArgumentException, ArithmeticException, IllegalStateException, JCoException {
    // The column named here (nr_dokumentu_wydania) holds the receipt number on each invoice row;
    // the returned Set lets a receipt referenced by several rows be fetched and checked once.
    String nazwaKolumnyZId = parametry.get("kolumnaZIdDokumReferencyjnego");
    Set<String> dokumentyReferencyjneDoSprawdzenia = ParowanieUtils.pobierzIdDocReferencyjnychDoSprawdzenia(activityContextMap, nazwaKolumnyZId);
    Map<String, String> mapaTabeliDekretacji = ParowanieUtils.inicjujTabeleDekretacji(Z.idsTabelaDekretacji);

    // The factor returned here multiplies every receipt price in pobierzDanePozycjiKwitu before
    // any value comparison.
    BigDecimal zmniejszenieProcent = ParowanieUtils.obliczZmniejszenie(activityContextMap);

    // Must run before every step below, because it creates the status object they all read and
    // fills mapaTabeliDekretacji.
    pobierzISprawdz(activityContextMap, dokumentyReferencyjneDoSprawdzenia, mapaTabeliDekretacji, zmniejszenieProcent);

    ParowanieUtils.aktualizujContextMape(activityContextMap, processId, activityId, mapaTabeliDekretacji,
        service.getStatus(statusRozbieznosciFaktury));

    // Reads zs_t1_r from the context map after aktualizujContextMape has been given the
    // decretation table, so the item statuses written in this run feed the invoice status.
    service.updateStatusBasedOnPositionsStatuses(statusRozbieznosciFaktury, (String)activityContextMap.get("zs_t1_r"));

    ParowanieUtils.porownajLiczbeZadekretowanychPozycji(activityContextMap, statusRozbieznosciFaktury,
        Z.idsTabelaDanychZXML, Z.idsTabelaDekretacji);

    ParowanieUtils.sprawdzPodsumowanieWartosciowe(activityContextMap, statusRozbieznosciFaktury,
        Z.idsTabelaDanychZXML, Z.idsTabelaDekretacji, parametry);

    // Runs last among the checks because it only acts when no discrepancy has been recorded so
    // far.
    sprawdzCertyfikatZ4(activityContextMap);

    // Written a second time because the checks after aktualizujContextMape may have changed the
    // status since it was last put into the map.
    activityContextMap.put("status_rozbieznosci", service.getStatus(statusRozbieznosciFaktury));
  }

  // sprawdz dokumenty referencyjne z faktury po kolei
  private void pobierzISprawdz(Map<String, Object> activityContextMap,
      Set<String> dokumentyReferencyjneDoSprawdzenia, Map<String, String> mapaTabeliDekretacji,
      BigDecimal zmniejszenieProcent) throws IllegalStateException, JCoException {
    // The status starts as BRAK ROZBIEŻNOŚCI.; any branch below or a later check can change it,
    // and sprawdzCertyfikatZ4 compares against this exact text.
    statusRozbieznosciFaktury = new MatchingStatus();
    service.updateStatus(statusRozbieznosciFaktury, "BRAK ROZBIEŻNOŚCI.");
    activityContextMap.put("status_rozbieznosci", service.getStatus(statusRozbieznosciFaktury));
    // Clears earlier pairing statuses on the XML rows, so rows whose receipt is never matched in
    // this run do not keep a result from a previous run.
    ParowanieUtils.wyczyscStatusyParowania(activityContextMap, Z.idsTabelaDanychZXML);

    for (String numerDokumentuReferencyjnegoDoSprawdzenia : dokumentyReferencyjneDoSprawdzenia) {
      // A null result and a receipt with no supplier or no items both lead to the same invoice
      // status; only the debug log tells them apart.
      KwitLesny kwit = RFCKwitLesny.getKwitLesny(numerDokumentuReferencyjnegoDoSprawdzenia);
      // NIE otrzymano danych SAP lub w nich brak dostawcy i/lub pozycji
      if (kwit == null) {
        ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(
            activityContextMap, numerDokumentuReferencyjnegoDoSprawdzenia, Z.idsTabelaDanychZXML);
        log.debug("Kwit nr [" + numerDokumentuReferencyjnegoDoSprawdzenia + "] nie istnieje w SAP.");
        service.updateStatus(statusRozbieznosciFaktury, "NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.");
      } else if (StringUtils.isBlank(kwit.getDostawca()) || kwit.getPozycje().size() == 0) {
        ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(
            activityContextMap, numerDokumentuReferencyjnegoDoSprawdzenia, Z.idsTabelaDanychZXML);
        log.debug("Kwit nr [" + numerDokumentuReferencyjnegoDoSprawdzenia
            + "] pobrany z SAP nie zawiera danych o dostawcy lub danych w pozycjach.");
        service.updateStatus(statusRozbieznosciFaktury, "NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.");
      } else {
        // error handling per document
        try {
          // An IllegalArgumentException here comes from sprawdzNrDostawcy and stops the remaining
          // items of this receipt. Items already processed keep their decretation entries, and the
          // loop moves on to the next receipt.
          sprawdzPozycje(activityContextMap, kwit, mapaTabeliDekretacji, zmniejszenieProcent);
        } catch (IllegalArgumentException iae) {
          ParowanieUtils.ustawStatusParowaniaDlaDokumentuReferencyjnego(
              activityContextMap, numerDokumentuReferencyjnegoDoSprawdzenia, Z.idsTabelaDanychZXML);
          service.updateStatus(statusRozbieznosciFaktury, "NIE POPRAWNY DOSTAWCA zamówienia/kwitu.");
          log.debug(iae.getMessage());
        }
      }
    }
  }

  // sprawdz kazda pozycje dokumetu referencyjnego (po kolei)
  private void sprawdzPozycje(Map<String, Object> activityContextMap, KwitLesny kwit, Map<String, String> mapTabeliDekretacji,
      BigDecimal zmniejszenieProcent) throws IllegalArgumentException {
    // Items are processed in list order; the index j is passed on so later steps re-read the same
    // KwitLesnyPozycja.
    for (int j = 0; j < kwit.getPozycje().size(); j++) {
      // A new per-item holder is created for each item, so prices, values and the item status
      // never leak from one item to the next.
      ParowanieZ4Pozycja parowanieZ4pozycja =
          new ParowanieZ4Pozycja(kwit.getNrKwitu());
      KwitLesnyPozycja pozycja = (KwitLesnyPozycja) kwit.getPozycje().get(j);
      pobierzDanePozycjiKwitu(kwit, j, zmniejszenieProcent, parowanieZ4pozycja);
      // Must follow pobierzDanePozycjiKwitu: a matching decretation row overrides the freshly
      // computed new value, so an earlier stored value takes precedence.
      pobierzNowaWartoscTabDekretacji(activityContextMap, kwit, parowanieZ4pozycja);
      // The supplier is checked once per item, so a mismatch throws on the first item of the
      // receipt.
      sprawdzNrDostawcy(activityContextMap, kwit, parowanieZ4pozycja);
      try {
        // When sprawdzJednaPozycja throws ResultNotFoundException, the decretation update on the
        // next line is skipped and no row is written for this item. When it returns early because
        // no index mapping exists, the row is still written.
        sprawdzJednaPozycja(activityContextMap, pozycja, kwit, parowanieZ4pozycja);
        aktualizujWartoscTabDekretacji(mapTabeliDekretacji, kwit, parowanieZ4pozycja, j);
      } catch (ResultNotFoundException e) {
        log.debug("Brak linii na fakturze dla: " + parowanieZ4pozycja.getNrDokumentuMaterialowego() 
            + ", indeks: " + pozycja.getNrMaterialu());
      }
    }
  }

  /**
   * Fills the holder with quantity, price and values for item j. Prices are reduced by the factor
   * and values are recomputed from the reduced price. For example, price 10.00, factor 0.95 and
   * quantity 3 give price 9.50 and both values 28.50.
   */
  private void pobierzDanePozycjiKwitu(KwitLesny kwit, int j,
      BigDecimal zmniejszenieProcent, ParowanieZ4Pozycja pozycjaKwituParametry) {
    KwitLesnyPozycja pozycja = (KwitLesnyPozycja) kwit.getPozycje().get(j);
    pozycjaKwituParametry.setNrDokumentuMaterialowego(pozycja.getNrDokMaterial());
    pozycjaKwituParametry.setNrPozycjiWDokumencieMaterialowym(pozycja.getNrPozycjiWDokMaterial());
    pozycjaKwituParametry.setIloscZamowieniaKwit(pozycja.getRzeczywistaIlosc());
    // setScale(2) without a rounding mode throws ArithmeticException if the SAP amount has more
    // than two non-zero decimals; execute declares that exception.
    pozycjaKwituParametry.setCenaKwit(pozycja.getCenaNettoZDokumentuZaopatrzeniowego().setScale(2));
    pozycjaKwituParametry.setWartoscBruttoKwit(pozycja.getWartoscZamowieniaBrutto().setScale(2));
    pozycjaKwituParametry.setNowaWartoscBruttoKwit(pozycja.getWartoscZamowieniaBrutto().setScale(2));
    log.debug("kwit: ilosc: " + pozycjaKwituParametry.getIloscZamowieniaKwit()
        + ", cena: " + pozycjaKwituParametry.getCenaKwit()
        + ", wartosc: " + pozycjaKwituParametry.getWartoscBruttoKwit()
        + ", nowaWartosc: " + pozycjaKwituParametry.getNowaWartoscBruttoKwit());
    // cena kwitu pomniejszona o zmniejszenie, wartosci liczone od nowej ceny
    pozycjaKwituParametry.setCenaKwit(pozycjaKwituParametry.getCenaKwit().multiply(zmniejszenieProcent).setScale(2, RoundingMode.HALF_UP));
    // The SAP gross values set above appear only in the first debug line; both values are replaced
    // next by quantity times the reduced price.
    BigDecimal cenaKwit = pozycjaKwituParametry.getCenaKwit();

    pozycjaKwituParametry.setWartoscBruttoKwit(pozycjaKwituParametry.getIloscZamowieniaKwit().multiply(cenaKwit).setScale(2, RoundingMode.HALF_UP));
    pozycjaKwituParametry.setNowaWartoscBruttoKwit(pozycjaKwituParametry.getIloscZamowieniaKwit().multiply(cenaKwit).setScale(2, RoundingMode.HALF_UP));
    log.debug("kwit(rabat): ilosc: " + pozycjaKwituParametry.getIloscZamowieniaKwit()
        + ", cena: " + pozycjaKwituParametry.getCenaKwit()
        + ", wartosc: " + pozycjaKwituParametry.getWartoscBruttoKwit()
        + ", nowaWartosc: " + pozycjaKwituParametry.getNowaWartoscBruttoKwit());
  }

  /**
   * Looks up an existing decretation row for this receipt and material-document item. When one
   * exists, its zs_t1_nw value replaces the computed new value; otherwise the computed value
   * stays.
   */
  private void pobierzNowaWartoscTabDekretacji(
      Map<String, Object> activityContextMap, KwitLesny kwit, ParowanieZ4Pozycja pozycjaKwituParametry) {
    List<Map<String, String>> pozycjaKwituZTabDekretacji = 
        pobierzRekordZTabeliDekretacji(activityContextMap, kwit.getNrKwitu(), pozycjaKwituParametry.getNrPozycjiWDokumencieMaterialowym());
    if (!pozycjaKwituZTabDekretacji.isEmpty()) {
      // nowa wartosc brutto kwitu z istniejacego wpisu w tabeli dekretacji
      pozycjaKwituParametry.setNowaWartoscBruttoKwit(
          Tools.convertStringToBigDecimal(pozycjaKwituZTabDekretacji.get(0).get("zs_t1_nw")).setScale(2));
    }
  }
  
  /**
   * Finds decretation rows whose zs_t1_nrwyd and zs_t1_pwdm both equal the given values. It
   * returns an empty list rather than null when nothing matches or the conversion yields null.
   */
  private List<Map<String, String>> pobierzRekordZTabeliDekretacji(
      Map<String, Object> activityContextMap, String nrKwitu, String nrPozycjiWDokumencieMaterialowym) {
    log.debug("nrKwit: " + nrKwitu + ", poz: " + nrPozycjiWDokumencieMaterialowym);
    Map<String, String> conditions = new HashMap<>();
    conditions.put("zs_t1_nrwyd", nrKwitu);
    conditions.put("zs_t1_pwdm", nrPozycjiWDokumencieMaterialowym);
    Map<String, Object> recordMap =
        DynamicTableFunctions.findRecordsAllConditions(activityContextMap, Z.idsTabelaDekretacji, conditions);
    if (!recordMap.isEmpty()) {
      List<Map<String, String>> record = 
          DynamicTableFunctions.convertFromMapToListOfMaps(recordMap, Z.idsTabelaDekretacji);
      if (null != record) {
        return record;
      }
    }
    return new ArrayList<>();
  }

  // porownaj pozycje kwitu z pozycja faktury; nr_art i nr_dokumentu_wydania to glowne warunki
  private void sprawdzJednaPozycja(
      Map<String, Object> activityContextMap, KwitLesnyPozycja pozycja, KwitLesny kwit, ParowanieZ4Pozycja pozycjaKwituParametry)
      throws ResultNotFoundException {
    // Maps the SAP material index to one or more Lasy Państwowe indexes, then finds the invoice
    // row and compares quantity, value and contract. Each check adds its finding to the item
    // status, which is copied to the matching XML rows.
    String indeksMaterialu = pozycja.getNrMaterialu();
    Set<String> indeksyLasowPanstwowych = pobierzIndeksMaterialuLP(indeksMaterialu);
    // Without a mapping, the item gets a mapping status and the method returns normally. No XML
    // row is marked, and the caller still builds a decretation row from the holder.
    if (indeksyLasowPanstwowych == null || indeksyLasowPanstwowych.isEmpty()) {
      log.debug("Brak w tabeli PW mapowania indeksu odbiorcy : " + indeksMaterialu + " na indeks Lasów Państwowych dla dokumentu " + pozycjaKwituParametry.getNrDokumentuMaterialowego());
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Nie istnieje mapowanie indeksu odbiorcy<->dostawcy");
      return;
    }

    // A one-element array acts as an output parameter, so pobierzRekordZFaktury can report several
    // matching indexes while also returning the rows.
    boolean[] isDuplicatePosition = {false};
    List<Map<String, String>> pozycjeFaktury = pobierzRekordZFaktury(activityContextMap, indeksyLasowPanstwowych, pozycjaKwituParametry, isDuplicatePosition);
    if (pozycjeFaktury == null || pozycjeFaktury.isEmpty())
      throw new ResultNotFoundException();

    // wyciagnij numer dokumentu i pozycji z faktury
    String numerKwitu = pozycjeFaktury.get(0).get("nr_dokumentu_wydania");
    String numerLiniiKwitu = pozycjeFaktury.get(0).get("numer_pozycji");
    log.debug("Pobrane dane z faktury: " + numerKwitu + ", linia: " + numerLiniiKwitu);
    // Only the first matching invoice row supplies quantity, price and value, even when several
    // rows matched.
    pozycjaKwituParametry.setIloscFaktura(Tools.convertStringToBigDecimal(pozycjeFaktury.get(0).get("ilosc")));
    pozycjaKwituParametry.setCenaFaktura(Tools.convertStringToBigDecimal(pozycjeFaktury.get(0).get("cena_netto")).setScale(2, RoundingMode.HALF_UP));
    pozycjaKwituParametry.setWartoscNettoFaktura(Tools.convertStringToBigDecimal(pozycjeFaktury.get(0).get("wartosc_netto_t0")).setScale(2, RoundingMode.HALF_UP));

    // Exactly one of these two statuses is set first; the quantity, value and contract checks
    // below add to it.
    if (isDuplicatePosition[0])
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Więcej niż jedna pasująca pozycja na fakturze");
    else 
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Nie");

    ParowanieUtils.logujInfo("Ilosc", pozycjaKwituParametry.getIloscFaktura().toString(), pozycjaKwituParametry.getIloscZamowieniaKwit().toString());
    // Quantity is compared with the actual receipt quantity, without the reduction factor. Equal
    // amounts add no status, so a clean match keeps Nie.
    if (pozycjaKwituParametry.getIloscFaktura().compareTo(pozycjaKwituParametry.getIloscZamowieniaKwit()) > 0)
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Ilość większa niż w SAP");
    else if (pozycjaKwituParametry.getIloscFaktura().compareTo(pozycjaKwituParametry.getIloscZamowieniaKwit()) < 0)
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Ilość mniejsza niż w SAP");

    // wartosc faktury porownywana z wartoscia kwitu po zmniejszeniu
    ParowanieUtils.logujInfo("Wartosc", pozycjaKwituParametry.getWartoscNettoFaktura().toString(), pozycjaKwituParametry.getNowaWartoscBruttoKwit().toString());
    // compareTo ignores scale, so 28.5 and 28.50 count as equal. Both sides were set to two
    // decimals earlier.
    if (pozycjaKwituParametry.getWartoscNettoFaktura().compareTo(pozycjaKwituParametry.getNowaWartoscBruttoKwit()) > 0)
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Wartość większa niż w SAP");
    else if (pozycjaKwituParametry.getWartoscNettoFaktura().compareTo(pozycjaKwituParametry.getNowaWartoscBruttoKwit()) < 0)
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Wartość mniejsza niż w SAP");

    // Must run before uzupelnijStatusParowania, so a contract mismatch is part of the status
    // copied to the XML rows.
    sprawdzNrUmowy(pozycja, pozycjeFaktury, pozycjaKwituParametry);

    // uzupelnij status parowania w tabeli danych z XML
    uzupelnijStatusParowania(activityContextMap, pozycjeFaktury,
        service.getPositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury()));
  }

  // pasuje odpowiednie istniejace pozycje z XML: ma identyczne dane
  private void uzupelnijStatusParowania(Map<String, Object> activityContextMap,
      List<Map<String, String>> pozycjeFaktury, String statusRozbieznosci) {
    // Marks every XML row that matches one of the given invoice rows in all columns except the
    // first. Such a row gets TAK when the item status is exactly Nie and CZESCIOWO otherwise. Rows
    // with no match are left as they are.
    List<Map<String, String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(activityContextMap, Z.idsTabelaDanychZXML);
    for (Map<String,String> record : records) {
      boolean isPositionFound = false;
      for (Map<String,String> pozycja : pozycjeFaktury) {
        // Starting at index 1 leaves out the first column from the match. If the table had only
        // that column, no row could ever be marked.
        for (int i = 1; i < Z.idsTabelaDanychZXML.length; i++) { // pierwsza kolumna pomijana
          String id = Z.idsTabelaDanychZXML[i];
          String recordValue = record.get(id);
          String pozycjaValue = pozycja.get(id);
          if (id.equals("nr_art")) {
            recordValue = ParowanieUtils.removeWhiteSpaces(recordValue);
            pozycjaValue = ParowanieUtils.removeWhiteSpaces(pozycjaValue);
          }
          // The first differing column rejects this candidate and moves on to the next invoice
          // row. nr_art is compared with whitespace removed on both sides, like the lookup in
          // pobierzRekordZFaktury.
          if (!recordValue.equals(pozycjaValue)) {
            isPositionFound = false;
            break;
          }
          isPositionFound = true;
        }
        if (isPositionFound)
          break;
      }
      if (isPositionFound && "Nie".equals(statusRozbieznosci))
        record.put("status_parowania", "TAK");
      else if (isPositionFound && !"Nie".equals(statusRozbieznosci))
        record.put("status_parowania", "CZESCIOWO");
    }
    // The edited list is written back over the table entries in the context map, so the markings
    // become visible to later steps.
    activityContextMap.putAll(DynamicTableFunctions.convertFromListOfMapsToMap(records, Z.idsTabelaDanychZXML));
  }

  /**
   * The invoice contract field only needs to contain the receipt offer number as a substring. For
   * example, an invoice value of U-123/2 passes for offer 123.
   */
  private void sprawdzNrUmowy(KwitLesnyPozycja pozycja, List<Map<String, String>> pozycjeFaktury, ParowanieZ4Pozycja pozycjaKwituParametry) {
    String nrUmowyKwit = pozycja.getNrOferty();
    String nrUmowyFaktura = pozycjeFaktury.get(0).get("nr_umowy");
    ParowanieUtils.logujInfo("Umowa", nrUmowyFaktura, nrUmowyKwit);
    if (!nrUmowyFaktura.contains(nrUmowyKwit))
      service.updatePositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury(), "Nie poprawna umowa");
  }

  /**
   * Compares the seller SAP number on the invoice with the receipt supplier by exact equality. A
   * mismatch is reported by throwing IllegalArgumentException, which pobierzISprawdz catches per
   * receipt.
   */
  private void sprawdzNrDostawcy(Map<String, Object> activityContextMap,
      KwitLesny kwit, ParowanieZ4Pozycja pozycjaKwituParametry) throws IllegalArgumentException {
    String dostawcaKwit = kwit.getDostawca();
    String dostawcaFaktura = (String) activityContextMap.get("nr_sap_sprzedawcy");
    ParowanieUtils.logujInfo("Dostawca", dostawcaFaktura, dostawcaKwit);
    if (!dostawcaFaktura.equals(dostawcaKwit)) {
      String info = "Dostawca nr [" + dostawcaKwit + "] dla kwitu nr [" + kwit.getNrKwitu() + "] jest inny niż na fakturze.";
      throw new IllegalArgumentException(info);
    }
  }

  // aktualizuj wartosc dla jednej pozycji w tabeli dynamicznej (dekretacji)
  private void aktualizujWartoscTabDekretacji(Map<String, String> mapTabeliDekretacji,
      KwitLesny kwit, ParowanieZ4Pozycja pozycjaKwituParametry, int j) {
    // Collects the decretation columns for this item: invoice-side quantity, price and value,
    // receipt-side quantity, reduced price and both values, and SAP document references.
    Map<String, String> noweWartosci = new HashMap<>();
    noweWartosci.put("zs_t1_r", service.getPositionStatus(pozycjaKwituParametry.getStatusRozbieznosciPozycjiFaktury()));
    noweWartosci.put("zs_t1_dostawa", kwit.getDostawa());
    // pobierz dane z kwitu dla tej pozycji
    KwitLesnyPozycja pozycja = (KwitLesnyPozycja) kwit.getPozycje().get(j);
    noweWartosci.put("zs_t1_npdz", pozycja.getNrPozycjiDokumentuZaopatrzeniowego());
    noweWartosci.put("zs_t1_ndz", pozycja.getNrDokumentuZaopatrzeniowego());
    noweWartosci.put("zs_t1_ip", Tools.format2_without0(pozycjaKwituParametry.getIloscFaktura()));
    noweWartosci.put("zs_t1_ips", Tools.format2_without0(pozycjaKwituParametry.getIloscZamowieniaKwit()));
    noweWartosci.put("zs_t1_jp", pozycja.getJednostkaMiaryZamowienia());
    noweWartosci.put("cena_jednostkowa", Tools.format2_without0(pozycjaKwituParametry.getCenaFaktura()));
    noweWartosci.put("zs_t1_cjs", Tools.format2_without0(pozycjaKwituParametry.getCenaKwit()));
    noweWartosci.put("zs_t1_ksv", pozycja.getKodPodatkuVAT());
    noweWartosci.put("stawka_vat_t1", ParowanieUtils.pobierzWartoscStawkiVAT(pozycja.getKodPodatkuVAT()));

    noweWartosci.put("zs_t1_wp", Tools.format2_without0(pozycjaKwituParametry.getWartoscNettoFaktura()));
    noweWartosci.put("zs_t1_wzs", Tools.format2_without0(pozycjaKwituParametry.getWartoscBruttoKwit()));
    noweWartosci.put("zs_t1_nw", Tools.format2_without0(pozycjaKwituParametry.getNowaWartoscBruttoKwit()));
    noweWartosci.put("zs_t1_dostawca", kwit.getDostawca());
    noweWartosci.put("zs_t1_nu", pozycja.getNrOferty());
    noweWartosci.put("zs_t1_ndm", pozycjaKwituParametry.getNrDokumentuMaterialowego());
    noweWartosci.put("zs_t1_pwdm", pozycjaKwituParametry.getNrPozycjiWDokumencieMaterialowym());
    noweWartosci.put("zs_t1_rdm", pozycja.getRokDokMaterial());
    noweWartosci.put("zs_t1_nrwyd", kwit.getNrKwitu());
    // Called on the same map before every update, ahead of aktualizujWartosci, so each item is
    // appended in the format that aktualizujWartosci expects.
    ParowanieUtils.dodajSrednikiWTabDekretacji(mapTabeliDekretacji);
    ParowanieUtils.aktualizujWartosci(mapTabeliDekretacji, noweWartosci);
  }

  /**
   * Looks up the Lasy Państwowe indexes mapped to a SAP material index with a bound parameter. The
   * HashSet drops repeated values, and an unmapped index yields an empty set, not null.
   */
  private Set<String> pobierzIndeksMaterialuLP(String indeksMaterialuSAP) {
    String query = "SELECT distinct indeks_lp FROM pm_st_indeksy_zs WHERE indeks_sap = :indeksMaterialuSAP";
    SQLBuilder builder = new SQLBuilder(query);
    builder.addScalar("indeks_lp", StandardBasicTypes.STRING);
    Map<String, Object> hmWhereCondition = new HashMap<>();
    hmWhereCondition.put("indeksMaterialuSAP", indeksMaterialuSAP);
    builder.setParameters(hmWhereCondition);
    SQLFinder finder = FinderFactory.getSQLFinder();
    List<Map<String, Object>> listOfMaps = finder.find(builder);
    Set<String> results = new HashSet<>();

    for (Map<String, Object> i : listOfMaps) {
      String indeks_lp = (String) i.get("indeks_lp");
      results.add(indeks_lp);
    }
    return results;
  }

  // znajdz pozycje faktury dla indeksow LP i numeru kwitu
  private List<Map<String, String>> pobierzRekordZFaktury(
      Map<String, Object> activityContextMap, Set<String> indeksyLP, ParowanieZ4Pozycja pozycjaKwituParametry, boolean[] isDuplicate) throws ResultNotFoundException {
    // Counts how many mapped indexes found at least one row; several rows found for a single index
    // do not count as a duplicate.
    int iloscWierszy = 0;
    List<Map<String, String>> recordZXml = null;
    for( String indeksLP : indeksyLP) {
      String nrPozycjiWDokumencieMaterialowym = pozycjaKwituParametry.getNrPozycjiWDokumencieMaterialowym();
      log.debug("idx: " + indeksLP + ", poz: " + nrPozycjiWDokumencieMaterialowym);
      Map<String, String> conditions = new HashMap<>();
      conditions.put("nr_art", ParowanieUtils.removeWhiteSpaces(indeksLP));
      conditions.put("nr_dokumentu_wydania", pozycjaKwituParametry.getNumerKwitu());
      // Whitespace is stripped from nr_art in a copy of the context map and in the condition
      // value, so an index such as 12 34 on the invoice still matches 1234.
      Map<String, Object> editedContextMap = 
          ParowanieUtils.removeWhiteSpacesBetweenColumnRecords(activityContextMap, "nr_art");
      Map<String, Object> recordMap =
          DynamicTableFunctions.findRecordsAllConditions(editedContextMap, Z.idsTabelaDanychZXML, conditions);
      if (!recordMap.isEmpty()) {
        List<Map<String, String>> record = DynamicTableFunctions.convertFromMapToListOfMaps(recordMap, Z.idsTabelaDanychZXML);
        if (null != record && !record.isEmpty()) {
          recordZXml = record;
          // Each later hit overwrites recordZXml, so with several matching indexes the rows of the
          // last one in Set iteration order are returned.
          iloscWierszy++;
        }
      }
    }
    // Two or more matching indexes set the flag; null is returned when none matched, and the
    // caller turns that into ResultNotFoundException.
    if (iloscWierszy > 1) {
      isDuplicate[0] = true;
    }
    return recordZXml;
  }

  /**
   * The certificate check only runs when the invoice still has no discrepancy, so it can only turn
   * a clean result into BRAK CERTYFIKATU.
   */
  private void sprawdzCertyfikatZ4(Map<String, Object> activityContextMap) {
    if (!statusRozbieznosciFaktury.getStatus().equals("BRAK ROZBIEŻNOŚCI.")) {
      return;
    }
    // Both the certificate text and each keyword are lowercased, so the containment test ignores
    // case.
    String certyfikat = ((String) activityContextMap.get("certyfikat")).toLowerCase();
    // pobierz wazne slowa kluczowe dotyczace certyfikatow
    String query = "SELECT slowo_kluczowe FROM pm_st_certyfikat_sk";
    SQLBuilder builder = new SQLBuilder(query);
    builder.addScalar("slowo_kluczowe", StandardBasicTypes.STRING);
    Map<String, Object> hmWhereCondition = new HashMap<>();
    builder.setParameters(hmWhereCondition);
    SQLFinder finder = FinderFactory.getSQLFinder();

    // certyfikat musi zawierac kazde slowo kluczowe
    List<Map<String, Object>> listOfMaps = finder.find(builder);
    // Starts as true, so an empty keyword table accepts any certificate. The first keyword missing
    // from the text stops the loop.
    boolean czyCertyfikat = true;
    for (Map<String, Object> i : listOfMaps) {
      String slowo_kluczowe = ((String) i.get("slowo_kluczowe")).toLowerCase();
      if(!certyfikat.contains(slowo_kluczowe)) {
        czyCertyfikat = false;
        break;
      }
    }
    if (!czyCertyfikat)
      service.updateStatus(statusRozbieznosciFaktury, "BRAK CERTYFIKATU.");
  }

}

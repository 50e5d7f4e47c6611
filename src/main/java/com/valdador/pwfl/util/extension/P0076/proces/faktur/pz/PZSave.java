/*
 * Saves the manual pairing of PZ lines with an invoice process, as the CustomRecordSaver the PZ
 * module calls. save runs a fixed sequence: reject a submission that changes nothing, check that
 * each requested quantity is still available, turn each submitted line into a row map for the
 * process context, update the invoice discrepancy status, then hand everything to
 * ParowanieZ5Utils.zapiszDane. Any exception thrown by these steps is caught and becomes a failed
 * CustomSaveResult carrying its message. Submitted records are read as string maps keyed by names
 * such as numer, pozycja, dostawa and ilosc, and amounts are rounded to two decimals HALF_UP
 * throughout.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.pz;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.plugin.pzmodule.api.result.CustomSaveResult;
import com.valdador.plugin.pzmodule.api.saver.record.CustomRecordSaver;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.model.status.PositionMatchingStatus;
import com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur.ParowanieUtils;
import com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur.ParowanieZ5Utils;
import com.valdador.pwfl.util.extension.P0076.services.MatchingStatusService;
import com.valdador.pwfl.util.extension.P0076.services.PzZamowieniePozycjaService;
import com.valdador.pwfl.util.extension.P0076.services.ZamowieniePozycjaService;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Extension do modułu Pz połączenie z fakturą
 */
public class PZSave implements CustomRecordSaver {
	private static Logger log = Logger.getLogger(PZSave.class);

	/**
	 * Written by ustawStatusRozbieznosci on every save and read in save right after it, so it
	 * holds the status of the most recent save on this instance.
	 */
	private MatchingStatus statusRozbieznosciFaktury;

	/**
	 * Looked up once when the class is initialised, so the Spring context must already be
	 * available at that point; it is shared by all instances.
	 */
	private static MatchingStatusService matchingStatusService = (MatchingStatusService) SpringContext.getBean("matchingStatusService");

	/**
	 * Validation steps signal rejection by throwing IllegalStateException with a user-facing
	 * message, so the first failing check stops the sequence before anything is prepared or
	 * written.
	 */
	@Override
	public CustomSaveResult save(SharkTransaction st, ConfigurationDto conf, SaveInfo si, List<Record> danePolaczonychPz) {
		String processId = si.getProcessId();
		String activityId = si.getActivityId();

		log.debug("** SavePz.save() - Podlaczanie/odlaczanie linii pz do procesu : " + processId);
		CustomSaveResult res = new CustomSaveResult();
		// The result starts as successful with a generic message; only the catch block below turns
		// it into a failure, with its own message.
		res.setSuccess(true);
		res.setErrorMessage("PZ Error");

		PzZamowieniePozycjaService pzZamowieniePozycjaService = (PzZamowieniePozycjaService) SpringContext.getBean("pzZamowieniePozycjaService");
		ZamowieniePozycjaService zamowieniePozycjaService = (ZamowieniePozycjaService) SpringContext.getBean("zamowieniePozycjaService");

		try {
			// 1. Sprawdź czy wprowadzono jakiekolwiek zmiany (czy są różnice
			// pomiędzy obecnie parowanymi liniami a już parowanymi)
			czyWprowadzonoJakiekolwiekZmiany(processId, danePolaczonychPz, pzZamowieniePozycjaService, zamowieniePozycjaService);

			// 2. Sprawdza czy ilości przekazanych do połączenia linii są dostępne
			walidacjaIlosci(processId, danePolaczonychPz, pzZamowieniePozycjaService, zamowieniePozycjaService);

			// 3. Przygotowuje dane z analizowanych Pz do odpowiednich
			// mapowań
			ActivityService activityService = ServiceFactory.getActivityService();
			// The context map is read once and the same instance is passed to the preparation,
			// status and saving steps, so they all work on one snapshot of the process data.
			Map<String, Object> activityContextMap = activityService.getActivityContext(processId, activityId);
			List<Map<String, String>> danePolaczonychPzDoContextMapy = przygotowanieDoZapisu(activityContextMap, processId, danePolaczonychPz);

			//4. Ustawia status rozbieżności
			ustawStatusRozbieznosci(activityContextMap);

			// The status object passed here is the one built in step 4, so that step must run
			// before this call.
			ParowanieZ5Utils.zapiszDane(processId, activityId, danePolaczonychPz, res, pzZamowieniePozycjaService, zamowieniePozycjaService,
					activityContextMap, danePolaczonychPzDoContextMapy, matchingStatusService.getStatus(statusRozbieznosciFaktury));

		}

		catch (Exception e) {
			log.error("Błąd zapisywania w module PZ.", e);

			// The exception text is appended directly after the prefix with no separator, so the
			// validation messages (which start with a space) read as a continuation.
			res.setErrorMessage("Błąd zapisywania w module PZ." + e.getMessage());
			res.setSuccess(false);
		}

		return res;
	}
	
	
	/**
	 *  Pobiera z obecnego kontekstu procesu (z tabeli danych) status rozbieżności
	 *  i aktualizuje go informacją o ręcznym sparowaniu pozycji faktury w module Pz.
	 */
	private void ustawStatusRozbieznosci (Map<String, Object> activityContextMap) {
		// A new MatchingStatus is created each time; its status starts from the context value
		// under status_rozbieznosci, which is null when the key is absent.
		statusRozbieznosciFaktury = new MatchingStatus();
		statusRozbieznosciFaktury.setStatus((String) activityContextMap.get("status_rozbieznosci"));

		matchingStatusService.updateStatus(statusRozbieznosciFaktury, "SPAROWANIE RĘCZNE - pozycje faktury zostały sparowane ręcznie w module PZ.");
	}

	/**
	 * Compares, per order number, the sum of invoice line values with the sum of quantity times
	 * price from the PZ lines. An order on the invoice with no PZ lines fails the result
	 * immediately; otherwise res is returned unchanged.
	 */
	private CustomSaveResult walidacjaWykorzystaniaZamowien(List<Map<String, String>> pzList, CustomSaveResult res,
			Map<String, Object> activityContextMap) {
		Set<String> nrZamZbiezne = new HashSet<String>();
		Set<String> nrZamFaktura = new HashSet<String>();

		// Every row of the invoice table in the context is scanned just to collect the distinct
		// order numbers it references.
		List<Map<String, String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(activityContextMap, Z.idsTabelaFakturyMagazynowe);
		for (Map<String, String> i : records) {
			String nrZam = i.get("nr_zamowienia_t0");
			nrZamFaktura.add(nrZam);
		}

		Map<String, BigDecimal> nrZamWartoscFaktura = sumaWartosciDlaZamowienZFaktury(activityContextMap, nrZamFaktura);
		Set<String> nrZamPz = new HashSet<String>();
		for (Map<String, String> i : pzList) {
			String numer = i.get("numer");
			nrZamPz.add(numer);
		}

		// PZ sums are built from the submitted lines, one entry per distinct numer, so a lookup by
		// invoice order number is null only when no PZ line carries that number.
		Map<String, BigDecimal> nrZamWartoscPz = sumaWartosciDlaZamowien(pzList, nrZamPz);
		// sprawdzenie, czy polaczono wszystkie zamowienia
		for (String nrZamFaktury : nrZamWartoscFaktura.keySet()) {
			BigDecimal wartoscZamPz = nrZamWartoscPz.get(nrZamFaktury);
			if (wartoscZamPz == null) {
				res.setErrorMessage("Nie podłączono wszystkich zamówień, które znajdują się na fakturze.");
				res.setSuccess(false);
				return res;
			}
			// Exact equals works here because both sums are built from scale-2 values, e.g. 7.50
			// against 7.50; a value of a different scale would not compare equal.
			if (nrZamWartoscFaktura.get(nrZamFaktury).equals(wartoscZamPz)) {
				log.debug("zbiezne zamowienie: " + nrZamFaktury);
				nrZamZbiezne.add(nrZamFaktury);
			}
		}
		return res;
	}

	/**
	 * Sprawdza, czy wprowadzono jakiekolwiek zmiany. Najpierw porównuje ilości, które chce podłączyć, z już podłączonymi.
	 * Następnie sprawdza, czy zmieniły się pozycje obecnie podłączone do procesu.
	 * 
	 * @param processId
	 * @param pozycjeDoPolaczenia
	 * @param pzZamService
	 * @param zamService
	 * @throws IllegalStateException
	 */
	private void czyWprowadzonoJakiekolwiekZmiany(String processId, List<Record> pozycjeDoPolaczenia, PzZamowieniePozycjaService pzZamService,
			ZamowieniePozycjaService zamService) throws IllegalStateException {
		// Runs two passes: first it asks whether any submitted quantity differs from what is
		// stored for the process, then whether any stored pairing is missing or changed in the
		// submission. Returning on the first detected change skips the rest.
		Boolean zmiana = false;
		// The records are cast through a raw List, which is unchecked; an element that is not a
		// string map fails only when it is read, and that exception is caught in save.
		for (Map<String, String> pz : (List<Map<String, String>>) (List) pozycjeDoPolaczenia) {
			BigDecimal iloscDoPolaczenia = Tools.convertStringToBigDecimal(pz.get("ilosc")).setScale(2, RoundingMode.HALF_UP);
			String numer = pz.get("numer");
			String pozycja = pz.get("pozycja");

			// Zero is rejected as well as negative quantities, so each line must ask for at least
			// 0.01 after rounding.
			if (iloscDoPolaczenia.compareTo(BigDecimal.ZERO) <= 0) {
				throw new IllegalStateException(" Nie można podłączyć wybranych pozycji. Linia Pz " + numer + ", " + pozycja
						+ " jest mniejsza od zera.");
			}

			// sprawdza czy nastąpiła zmiana ilości
			zmiana = ParowanieUtils.isQuantityChanged(processId, pzZamService, iloscDoPolaczenia, numer, pozycja);

			if (zmiana)
				return;
		}
		// sprawdza, czy zmieniły sie juz wczesniej podlaczone pozycje
		List<PzZamowieniePozycja> podlaczonePozycje = pzZamService.getAll(processId);
		for (PzZamowieniePozycja podlaczonaPozycja : podlaczonePozycje) {
			zmiana = ParowanieUtils.isQuantityChanged(podlaczonaPozycja, pozycjeDoPolaczenia);

			if (zmiana)
				return;
		}

		// Reaching here means neither pass found a change, including the case where nothing was
		// submitted and nothing is stored.
		if (!zmiana)
			throw new IllegalStateException(" Nie wprowadzono jakiejkolwiek zmiany. Jeśli nie chcesz wprowadzić zmian wybierz przycisk 'Zamknij'");
	}

	/**
	 * Sprawdza, czy można podłączyć podane linie Pz, tzn. czy podane ilości są dostępne do podłączenia.
	 * 
	 * @param processId
	 * @param pzList - podane pozycje
	 * @param pzZamService
	 * @param zamService
	 * @throws IllegalStateException
	 */
	private void walidacjaIlosci(String processId, List<Record> pzList, PzZamowieniePozycjaService pzZamService, ZamowieniePozycjaService zamService)
			throws IllegalStateException {

		// Availability is checked per line against the services, so a line taken by another
		// invoice since the page was loaded is rejected with a request to refresh.
		for (Map<String, String> pz : (List<Map<String, String>>) (List) pzList) {
			BigDecimal iloscDoPolaczenia = Tools.convertStringToBigDecimal(pz.get("ilosc")).setScale(2, RoundingMode.HALF_UP);

			String numer = pz.get("numer");
			String pozycja = pz.get("pozycja");
			String dostawa = pz.get("dostawa");
			
			if (iloscDoPolaczenia.compareTo(BigDecimal.ZERO) <= 0) {
				throw new IllegalStateException(" Nie można podłączyć wybranych pozycji. Linia Pz " + numer + ", " + pozycja + "," + dostawa
						+ " jest mniejsza od zera.");
			}

			// The delivery (dostawa) is part of the lookup, so the same order position with
			// different deliveries is checked separately.
			Boolean dostepne = ParowanieUtils.isQuantityAvailable(processId, pzZamService, zamService, iloscDoPolaczenia, numer, pozycja, dostawa);

			if (!dostepne) {
				throw new IllegalStateException(" Nie można podłączyć wybranych pozycji. Pozycja " + pozycja + ", zamówienia" + numer
						+ " nie jest dostępna w ilości " + iloscDoPolaczenia
						+ ". Prawdopodobnie w międzyczasie nastąpiło połączenie do innej faktury. Odśwież stronę przeglądarki, aby zobaczyć aktualnie dostępne ilości.");
			}
		}

	}

	/**
	 * Ma na celu skonwertowanie danych z Pz do odpowiednich parametrów
	 * 
	 * @param activityContextMap
	 * @param processId
	 * @param pzList
	 */
	private List<Map<String, String>> przygotowanieDoZapisu(Map<String, Object> activityContextMap, String processId, List<Record> pzList) {

		log.debug("** SavePz.save() - Dodaje wpisy z podanymi Pz dla procesu : " + processId);

		List<Map<String, String>> list = new ArrayList<>();

		// Each submitted line yields one row map in the same order; the invoice-side columns are
		// filled only when a matching invoice row is found.
		for (Map<String, String> pz : (List<Map<String, String>>) (List) pzList) {

			String numer = pz.get("numer");
			String pozycja = pz.get("pozycja");
			String numer_materialu = pz.get("numer_materialu");
			String nazwa_materialu = pz.get("nazwa_materialu");
			String numer_materialu_dostawcy = pz.get("numer_materialu_dostawcy");
			BigDecimal ilosc = Tools.convertStringToBigDecimal(pz.get("ilosc")).setScale(2, RoundingMode.HALF_UP);
			String jednostka = pz.get("jednostka");
			BigDecimal cena_netto = Tools.convertStringToBigDecimal(pz.get("cena_netto")).setScale(2, RoundingMode.HALF_UP);
			BigDecimal wartosc_netto = Tools.convertStringToBigDecimal(pz.get("wartosc_netto")).setScale(2, RoundingMode.HALF_UP);
			String kod_podatku_vat = pz.get("kod_podatku_vat");
			String dostawa = pz.get("dostawa");
			// dokument materiałowy:
			String nr_dok_materialowy = pz.get("nr_dok_materialowy");
			String rok_dok_materialowy = pz.get("rok_dok_materialowy");
			String pozycja_dok_materialowy = pz.get("pozycja_dok_materialowy");

			// utworz następnie obiekt mapy dla informacji dla contextu
			String data_pz_dekretu = pz.get("data_pz");

			HashMap<String, String> map = new HashMap<String, String>();
			// Matching uses the order number, quantity and net value only; pozycja, jednostka and
			// cena_netto are passed in but not forwarded by the helper.
			Map<String, String> rekordFaktury = pobierzRekordZTabeliFaktury(activityContextMap, numer, pozycja, ilosc, jednostka, cena_netto,
					wartosc_netto);

			map.put("nr_zamowienia_t1", numer);
			map.put("nr_pozycji_t1", pozycja);
			map.put("indeks_t1", numer_materialu);
			map.put("nazwa_indeksu_t1", nazwa_materialu);
			map.put("indeks_u_dostawcy_t1", numer_materialu_dostawcy);
			map.put("zs_t1_jp", jednostka);
			map.put("zs_t1_ksv", kod_podatku_vat);
			map.put("stawka_vat_t1", ParowanieUtils.pobierzWartoscStawkiVAT(kod_podatku_vat));
			// Key built by plain concatenation with no separator, e.g. numer 4500, pozycja 10,
			// dostawa 1 gives 4500101.
			map.put("id_zam_poz_t0", numer + pozycja + dostawa);
			map.put("zs_t1_dostawa", dostawa);
			map.put("zs_t1_ndm", nr_dok_materialowy);
			map.put("zs_t1_rdm", rok_dok_materialowy);
			map.put("zs_t1_pwdm", pozycja_dok_materialowy);
			/// z pozycji podlaczonych do pz:
			map.put("cena_jednostkowa", cena_netto.toString());
			map.put("zs_t1_ip", ilosc.toString());
			map.put("zs_t1_wp", wartosc_netto.toString());
			// Cost type and cost centre start empty for every new row.
			map.put("rodzaj_kosztu", "");
			map.put("mpk", "");
			map.put("data_pz_dekretu", data_pz_dekretu);

			PositionMatchingStatus positionStatus = new PositionMatchingStatus();
			
			// An empty map means no invoice row matched, so the row is marked as paired by hand
			// and the three invoice-side columns are blank strings rather than absent.
			if (rekordFaktury.isEmpty()) { 
				matchingStatusService.updatePositionStatus(positionStatus, "Sparowane ręcznie");
				map.put("zs_t1_r", matchingStatusService.getPositionStatus(positionStatus));
				
			map.put("zs_t1_cjs", "");
			map.put("zs_t1_ips", "");
			map.put("zs_t1_wzs", "");
			} else { // gdy znaleziono pasujący rekord faktury
				// Invoice values are rounded to two decimals with HALF_UP, the same way as the
				// PZ values above.
				BigDecimal iloscFaktura = Tools.convertStringToBigDecimal(rekordFaktury.get("ilosc")).setScale(2, RoundingMode.HALF_UP);
				BigDecimal cenaJednostkowaFaktura = Tools.convertStringToBigDecimal(rekordFaktury.get("cena_netto")).setScale(2, RoundingMode.HALF_UP);
				// The invoice table keeps its net value under wartosc_netto_t0, not under the PZ
				// key wartosc_netto.
				BigDecimal wartoscNettoFaktura = Tools.convertStringToBigDecimal(rekordFaktury.get("wartosc_netto_t0")).setScale(2, RoundingMode.HALF_UP);


				// A matched row gets the status "Nie"; the invoice values are stored next to the
				// PZ values so both can be shown side by side.
				matchingStatusService.updatePositionStatus(positionStatus, "Nie");
				map.put("zs_t1_r", matchingStatusService.getPositionStatus(positionStatus));

				
				map.put("zs_t1_cjs", cenaJednostkowaFaktura.toString());
				map.put("zs_t1_ips", iloscFaktura.toString());
				map.put("zs_t1_wzs", wartoscNettoFaktura.toString());
			}
			
			list.add(map);
		}

		return list;
	}

	

	/**
	 * Returns one sum per given order number; an order with no invoice rows maps to 0, not null,
	 * e.g. rows 5.00 and 2.50 give 7.50.
	 */
	private static Map<String, BigDecimal> sumaWartosciDlaZamowienZFaktury(Map<String, Object> activityContextMap, Set<String> numeryZamowien) {

		Map<String, BigDecimal> nrZamSuma = new HashMap<String, BigDecimal>();
		for (String numerZam : numeryZamowien) {
			List<Map<String, String>> records = pobierzRekordyZTabeliFaktury(activityContextMap, numerZam);
			// Starting from a scale-0 zero is fine because adding scale-2 values yields scale 2,
			// which keeps the later equals comparison consistent.
			BigDecimal suma = new BigDecimal("0");

			for (Map<String, String> rec : records) {
				BigDecimal wartosc_netto = Tools.convertStringToBigDecimal(rec.get("wartosc_netto_t0")).setScale(2, RoundingMode.HALF_UP);
				suma = suma.add(wartosc_netto);
			}
			nrZamSuma.put(numerZam, suma);
			log.debug("Faktura - suma: zam: " + numerZam + ", suma: " + suma);
		}

		return nrZamSuma;
	}

	

	private static List<Map<String, String>> pobierzRekordyZTabeliFaktury(Map<String, Object> activityContextMap, String numer) {

		log.debug("pobieranie wszystkich pozycji faktury dla numer: " + numer);
		Map<String, String> conditions = new HashMap<String, String>();

		conditions.put("nr_zamowienia_t0", numer);

		// Only rows whose nr_zamowienia_t0 equals the given number are kept, then converted to a
		// list of row maps.
		Map<String, Object> recordMap = DynamicTableFunctions.findRecordsAllConditions(activityContextMap, Z.idsTabelaFakturyMagazynowe, conditions);

		List<Map<String, String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(recordMap, Z.idsTabelaFakturyMagazynowe);

		// A null conversion is replaced by an empty list so the summing loop can iterate without a
		// check.
		if (records != null) {
			return records;
		} else {
			return new ArrayList<Map<String, String>>();
		}

	}

	/**
	 * Each line's value is recomputed as rounded quantity times rounded price, rounded again, e.g.
	 * 3.00 × 2.50 = 7.50, rather than read from the line's own wartosc_netto.
	 */
	private static Map<String, BigDecimal> sumaWartosciDlaZamowien(List<Map<String, String>> pzList, Set<String> nrZamPz) {
		Map<String, BigDecimal> nrZamSuma = new HashMap<String, BigDecimal>();
		for (String i : nrZamPz) {
			BigDecimal suma = new BigDecimal("0");
			for (Map<String, String> pz : pzList) {
				String numer = pz.get("numer");
				if (numer.equals(i)) {
					BigDecimal ilosc = Tools.convertStringToBigDecimal(pz.get("ilosc")).setScale(2, RoundingMode.HALF_UP);
					BigDecimal cena_netto = Tools.convertStringToBigDecimal(pz.get("cena_netto")).setScale(2, RoundingMode.HALF_UP);
					// Rounding each product before adding keeps every term at two decimals,
					// matching how the invoice side rounds each row before summing.
					BigDecimal wartosc_netto = ilosc.multiply(cena_netto).setScale(2, RoundingMode.HALF_UP);
					suma = suma.add(wartosc_netto);
				}
			}
			nrZamSuma.put(i, suma);
			log.debug("SAP - suma: zam: " + i + ", suma: " + suma);
		}

		return nrZamSuma;
	}
	

	/**
	 * Returns the first matching invoice row, or an empty immutable map when none matches; callers
	 * only read it.
	 */
	private static Map<String, String> pobierzRekordZTabeliFaktury(Map<String, Object> activityContextMap, String numer, String pozycja, BigDecimal ilosc,
			String jednostka, BigDecimal cena_netto, BigDecimal wartosc_netto) {

		List<Map<String, String>> result = ParowanieZ5Utils.wyszukajRekordTabeliDanychFaktury(activityContextMap, Z.idsTabelaFakturyMagazynowe, numer,
				ilosc, wartosc_netto);

		if (result != null && !result.isEmpty()) {
			return result.get(0);
		} else {
			return Collections.emptyMap();
		}

	}
}

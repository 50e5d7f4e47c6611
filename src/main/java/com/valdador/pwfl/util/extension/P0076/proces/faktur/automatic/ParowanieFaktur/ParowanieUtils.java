/*
 * Static helpers for an invoice-matching workflow step that reads and writes the activity context
 * map. The posting table is kept as a map of column name to a semicolon-joined text value, one
 * entry per row. The status checks downgrade a shared MatchingStatus through one
 * MatchingStatusService, but only while it still reads "BRAK ROZBIEŻNOŚCI.", so after the first
 * mismatch later checks return early. zapisContextMapy writes table rows back into the map and
 * saves it to the activity and then the process; other helpers check order-line quantities, strip
 * whitespace and look up a VAT rate by SQL.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.services.MatchingStatusService;
import com.valdador.pwfl.util.extension.P0076.services.PzZamowieniePozycjaService;
import com.valdador.pwfl.util.extension.P0076.services.ZamowieniePozycjaService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class ParowanieUtils {
	protected static Logger log = Logger.getLogger(ParowanieUtils.class);

	/**
	 * Looked up once when the class loads and shared by every static method; the check methods use
	 * it to overwrite the status text on a mismatch.
	 */
	private static MatchingStatusService service = (MatchingStatusService)SpringContext.getBean(MatchingStatusService.class);

	protected static String[] NAGLOWKI_POL_PZ = new String[] {
			"numer",
			"pozycja",
			"numer_materialu",
			"numer_materialu_dostawcy",
			"ilosc",
			"jednostka",
			"cena_netto",
			"wartosc_netto",
			"kod_podatku_vat",
			"dostawa",
			"nr_dok_materialowy",
			"rok_dok_materialowy",
			"pozycja_dok_materialowy"
	};

	/**
	 * Reads the context variable named by the second argument, splits it on ';' and returns the
	 * pieces as a HashSet, so order is lost and duplicates collapse, for example "A;B;A" gives {A,
	 * B}. The variable must be present, because split is called on it directly; a trailing ';'
	 * adds no empty id, but ";;" in the middle adds an empty one.
	 */
	public static Set<String> pobierzIdDocReferencyjnychDoSprawdzenia(
			Map<String, Object> activityContextMap,
			String pwVariableNameWithDocId
			) {

		Set<String> docReferencyjneDoSprawdzenia = new HashSet<String>();

		String numeryDocReferencyjnych = (String) activityContextMap.get(pwVariableNameWithDocId);
		log.debug(pwVariableNameWithDocId+ " : " + numeryDocReferencyjnych);

		String[] docReferencyjneRozdzielone = numeryDocReferencyjnych.split(";");

		for(String i : docReferencyjneRozdzielone) {
			docReferencyjneDoSprawdzenia.add(i);
		}

		return docReferencyjneDoSprawdzenia;
	}

	/**
	 * Every column starts as "" rather than absent, so later appends in aktualizujWartosci and
	 * dodajSrednikiWTabDekretacji extend empty text and get() never returns null for a listed
	 * column.
	 */
	public static Map<String, String> inicjujTabeleDekretacji(String[] kolumnyTabeliDekretacji) {

		Map<String, String> mapTabeliDekretacji = new HashMap<String, String>();

		for (String kolumna : kolumnyTabeliDekretacji) {
			mapTabeliDekretacji.put(kolumna, "");
		}

		return mapTabeliDekretacji;
	}

	/**
	 * Returns the price multiplier 1 - rabat/100, for example rabat 15.0 becomes 15.00, then 0.15,
	 * giving 0.85. A discount of 0 or less, or of 100 or more, leaves the multiplier at 1.
	 * Dividing by 100 always terminates, so divide needs no MathContext here.
	 */
	public static BigDecimal obliczZmniejszenie(Map<String, Object> activityContextMap) throws ArithmeticException {

		BigDecimal zmniejszenieProcent = new BigDecimal("1");
	 	BigDecimal rabat = Tools.convertDoubleToBigDecimal((Double) activityContextMap.get("rabat"));
	 	rabat = rabat.setScale(2, RoundingMode.HALF_EVEN);

		if (rabat.compareTo(BigDecimal.ZERO) > 0 && rabat.compareTo(new BigDecimal("100.0")) < 0) {
			rabat = rabat.divide(new BigDecimal("100.0"));
			zmniejszenieProcent = zmniejszenieProcent.subtract(rabat);
		}

		log.debug("zmniejszenieProcent: " + zmniejszenieProcent);
		return zmniejszenieProcent;
	}

	/**
	 * Copies every posting-table column into the context map, overwriting keys already there;
	 * nothing is saved to the activity or process by this method.
	 */
	public static void aktualizujContextMape(
			Map<String, Object> activityContextMap,
			String processId,
			String activityId,
			Map<String, String> mapaTabeliDekretacji,
			String statusRozbieznosci
		) {

		for (String k : mapaTabeliDekretacji.keySet()) {
			String wartosc = mapaTabeliDekretacji.get(k);
		    log.debug("pole: "+k+", value: "+wartosc);
		    activityContextMap.put(k, wartosc);
		}

	}

	/**
	 * @param kolumnyTabeliDanychFaktury - nazwy kolumn tabeli danych faktury, które mają być branie pod uwagę, nie używaj kolumn łączacych
	 * @param kolumnyTabeliDekretacji - nazwy kolumn tabeli dekretu faktury, które mają być branie pod uwagę, nie używaj kolumn łączacych
	 */
	public static void sprawdzPodsumowanieWartosciowe(Map<String, Object> activityContextMap,
														MatchingStatus statusRozbieznosciFaktury,
														String[] kolumnyTabeliDanychFaktury,
														String[] kolumnyTabeliDekretacji,
														Map<String, String> parametry) throws ArithmeticException {

	    // The comparison is exact, including the trailing period, so any other status text skips
	    // all value checks.
	    if(!statusRozbieznosciFaktury.getStatus().equals("BRAK ROZBIEŻNOŚCI.")) {
	    	return;
	    }

	    // Both sums come back at scale 2 when their table has rows, which lets BigDecimal.equals
	    // below compare values whose scales would otherwise differ, such as 10.5 and 10.50. An
	    // empty table returns 0 at scale 0 instead.
	    BigDecimal sumaFaktury = sumujWartosciKolumny(activityContextMap,
	    									kolumnyTabeliDanychFaktury,
	    									parametry.get("kolumnaDoSumowaniaNaFakturze"));

	    BigDecimal sumaDokReferencyjnego = sumujWartosciKolumny(activityContextMap,
	    														kolumnyTabeliDekretacji,
	    														parametry.get("kolumnaDoSumowaniaNaDokReferencyjnym"));

	    logujInfo("suma na naglowkach", sumaFaktury.toString(), sumaDokReferencyjnego.toString());

	    // A difference here sets the status and returns, so the comparison with the invoice total
	    // is made only when both table sums agree.
	    if( !sumaFaktury.equals(sumaDokReferencyjnego) ) {
	    	service.updateStatus(statusRozbieznosciFaktury, "ROZBIEŻNOŚĆ WARTOŚCI NETTO - nie zgadza się suma z faktury z sumą z dekretacji.");
	    	log.debug("Sumy wartości w walucie w tabelach faktury nie są równe ! Suma 'Tabela danych faktury' w walucie =" +
	    			sumaFaktury + " suma 'Tabela dekretu faktury' w walucie =" + sumaDokReferencyjnego);
	    	return;
	    }

	    // porównaj sumę pozycji z całkowitą wartością netto faktury
	    BigDecimal calkowitaWartoscNettoZFaktury = Tools.convertDoubleToBigDecimal((Double) activityContextMap.get(parametry.get("poleZWartosciaFakturyWWalucie")));
	    calkowitaWartoscNettoZFaktury = calkowitaWartoscNettoZFaktury.setScale(2, RoundingMode.HALF_EVEN);

	    if( !sumaFaktury.equals(calkowitaWartoscNettoZFaktury)) {
	    	service.updateStatus(statusRozbieznosciFaktury, "ROZBIEŻNOŚĆ WARTOŚCI NETTO - nie zgadza się 'Wartość faktury netto' z sumą wszystkich pozycji faktury.");
	    	log.debug("Sumy wartości w walucie 'Tabela danych faktury' i 'Tabela dekretu faktury' nie są równe całkowitej wartości faktury w walucie ! Suma w walucie w tabelach =" +
	    			sumaFaktury + " a, wartość Netto faktury w walucie =" + calkowitaWartoscNettoZFaktury);
	    }
	}

    /**
     * Passes an empty condition map to the record search, turns the found columns into one map per
     * row and sums the named column. With no records it returns a plain 0 instead of a scale-2
     * value.
     */
    private static BigDecimal sumujWartosciKolumny(Map<String, Object> activityContextMap, String[] idsTabel, String kolumnaZWartoscia) throws ArithmeticException {
    	Map<String, String> conditions = Collections.<String, String>emptyMap();
		Map<String, Object> recordMap = DynamicTableFunctions.findRecordsAllConditions(activityContextMap,
				 idsTabel, conditions);

		if (recordMap.isEmpty()) {
			return new BigDecimal(0);
		}

		List<Map<String, String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(recordMap, idsTabel);
		return sumaTabeli(records, kolumnaZWartoscia).setScale(2, RoundingMode.HALF_EVEN);
	}

	/**
	 * Each row's text is parsed by Tools.convertStringToAmount and added unrounded; the caller
	 * rounds the total.
	 */
	private static BigDecimal sumaTabeli(List<Map<String, String>> record, String kolumnaZWartoscia) {

		BigDecimal suma = BigDecimal.ZERO;

		for(Map<String, String> i : record) {
			String wartosc = i.get(kolumnaZWartoscia);
			BigDecimal bdWartosc = Tools.convertStringToAmount(wartosc);
			suma = suma.add(bdWartosc);
		}

		return suma;
	}

	/**
	 * Counts the rows of the invoice data table and of the posting table; unequal counts mean some
	 * invoice rows were not paired, and the status records that.
	 */
	public static void porownajLiczbeZadekretowanychPozycji(Map<String, Object> activityContextMap,
																	MatchingStatus statusRozbieznosciFaktury,
																	String[] naglowkiTabelaDanychFaktury,
																	String[] naglowkiTabelaDekretow) {

		if(!statusRozbieznosciFaktury.getStatus().equals("BRAK ROZBIEŻNOŚCI.")) {
	    	return;
	    }

		Integer liczbaPozycjiTabelaDanychFaktury = policzLiczbePozycji(activityContextMap, naglowkiTabelaDanychFaktury);
		Integer liczbaPozycjiTebelaDekretow = policzLiczbePozycji(activityContextMap, naglowkiTabelaDekretow);

		if (!liczbaPozycjiTabelaDanychFaktury.equals(liczbaPozycjiTebelaDekretow)) {
			service.updateStatus(statusRozbieznosciFaktury, "BRAK SPAROWANIA LUB SPAROWANIE CZĘŚCIOWE - istnieją niesparowane pozycje w Tabeli Danych Faktury.");
			log.debug("Liczba pozycji z Tabela Dekretu Faktury nie jest zgodna z liczbą pozycji z Tabela Danych Faktury.");
			return;
		}

	}

	/**
	 * Uses the same empty-condition search as sumujWartosciKolumny and returns 0 when nothing is
	 * found, so two empty tables count as matching.
	 */
	private static int policzLiczbePozycji(Map<String, Object> activityContextMap, String[] naglowkiTabeli) {
		Map<String, String> conditions = Collections.<String, String>emptyMap();
		Map<String, Object> recordMap = DynamicTableFunctions.findRecordsAllConditions(activityContextMap,
					naglowkiTabeli, conditions);

		if (recordMap.isEmpty()) {
			return 0;
		}

		List<Map<String, String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(recordMap, naglowkiTabeli);
		return records.size();
	}

	public static void logujInfo(String nazwa, String valueFaktura, String valueDokRef) {
		log.debug(nazwa + ": faktura: " +valueFaktura+ ", dokument ref: " + valueDokRef);
	}

	/**
	 * Dodaje średnik na końcu wartości każdej kolumny, jeżeli kolumna 'zs_t1_r' nie jest pusta i nie kończy się średnikiem.
	 */
	public static void dodajSrednikiWTabDekretacji(Map<String, String> mapTabeliDekretacji) {

		// Column "zs_t1_r" decides for every column, so all columns gain a separator together and
		// stay row-aligned. For example {zs_t1_r:"A", x:"1"} becomes {zs_t1_r:"A;", x:"1;"}. The
		// key must be present, since equals is called on its value.
		if (mapTabeliDekretacji.get("zs_t1_r").equals("")
				|| mapTabeliDekretacji.get("zs_t1_r").endsWith(";")) {
			return;
		}

		for (String k : mapTabeliDekretacji.keySet()) {
			mapTabeliDekretacji.put(k, mapTabeliDekretacji.get(k)+";");
		}
	}

	/**
	 * Appends each new value to the column of the same key, for example "1;" plus "2" gives "1;2".
	 * Keys found only in wartosciDoDodania are ignored, and blank new values leave their column
	 * unchanged.
	 */
	public static void aktualizujWartosci(Map<String, String> mapaDoZaktualizowania, Map<String, String> wartosciDoDodania) {

		for (String klucz : mapaDoZaktualizowania.keySet()) {
			String nowaWartosc = wartosciDoDodania.get(klucz);

			if(StringUtils.isBlank(nowaWartosc)) {
				continue;
			}

			mapaDoZaktualizowania.put(klucz, mapaDoZaktualizowania.get(klucz)+nowaWartosc);
		}

	}

	/**
	 * Copies into a Map<String, Object> because that is the type convertFromMapToListOfMaps takes;
	 * a null or empty table gives an immutable empty list.
	 */
	public static List<Map<String, String>> convertTabDekretecjiToList(Map<String, String> mapaTabeliDekretacji, String[] naglowki) {

		if(mapaTabeliDekretacji == null || mapaTabeliDekretacji.isEmpty()) {
			return Collections.<Map<String, String>> emptyList();
		}

		Map<String, Object> tempDekretacje = new HashMap<String, Object>(mapaTabeliDekretacji);

		return DynamicTableFunctions.convertFromMapToListOfMaps(tempDekretacje, naglowki);
	}

	/**
	 * Zapisuje zawartość ContextMapy w zadaniu i procesie, ustawiając przy okazji status rozbieżności faktury
	 * @param statusToSet Wartość, która ma zostać umieszczona w polu 'status_rozbieznosci'
	 */
	@SuppressWarnings("unchecked")
	protected static void zapisContextMapy(String processId, String activityId, Map<String, Object> activityContextMap, List<Map<String, String>> dataToPut, String statusToSet) {

		// The rows are always flattened with the column ids from Z.idsTabelaDekretacjiMagazynowe,
		// whatever table they came from.
		Map<String, Object> convertedDataToPut = DynamicTableFunctions.convertFromListOfMapsToMap(dataToPut, Z.idsTabelaDekretacjiMagazynowe);

		for (String k : convertedDataToPut.keySet()) {
			String wartosc = String.valueOf(convertedDataToPut.get(k));

			// String.valueOf turns a null cell into the text "null"; any value containing that
			// substring is blanked, including real text that merely contains it.
			if (StringUtils.isBlank(wartosc) || StringUtils.contains(wartosc, "null")) {
				wartosc = "";
			}
			
			log.debug("k: "+k+", value: "+wartosc);
		    activityContextMap.put(k, wartosc);
		}

		// Set after the table columns so that it wins over any "status_rozbieznosci" key the rows
		// might have written.
		activityContextMap.put("status_rozbieznosci", statusToSet);

		// The same map is saved first as the activity context and then as the process context.
		ActivityService activityService = ServiceFactory.getActivityService();
		activityService.setActivityContext(processId, activityId, activityContextMap);

		ProcessService processService = ServiceFactory.getProcessService();
		processService.setProcessContext(processId, activityContextMap);

	}

	/**
	 * Metoda sprawdza, czy ilość przekazana do metody jest dostępna na pozycji zamówienia
	 */
	public static boolean isQuantityAvailable(String processId,
								 PzZamowieniePozycjaService pzZamService,
								 ZamowieniePozycjaService zamService,
								 BigDecimal iloscDoSprawdzenia,
								 String numer,
								 String pozycja,
								 String dostawa) {

		// Sum of quantities already linked to this order line by other processes, excluding the
		// current one, rounded HALF_UP to 2 places.
		BigDecimal sumaPodlaczonychZamowien = pzZamService
				.getQSumWithOutCurrentProcessId(processId, numer, pozycja)
				.setScale(2, RoundingMode.HALF_UP);

		ZamowieniePozycja zamowieniePozycja = zamService.get(numer, pozycja, dostawa);

		// A missing order line counts as "not available", so callers cannot tell it apart from an
		// over-allocation except through the error log.
		if(zamowieniePozycja == null) {

			log.error("Pozycja ["+pozycja+"] zamówienia ["+numer+"] dla dostawy ["+dostawa+"] nie istnieje w tabeli 'pm_st_zamowienia_pozycje'. " +
					"Nie można sprawdzić ilości na zamówieniu.");
			return false;
		}


		BigDecimal maxIloscNaZamowieniu = zamowieniePozycja
				.getIloscZamowienia()
				.setScale(2, RoundingMode.HALF_UP);

		// Remaining quantity is ordered minus linked elsewhere, for example 10.00 - 7.50 = 2.50: a
		// request of 3 returns false and 2.5 returns true, because compareTo ignores scale.
		BigDecimal maxIlosc = maxIloscNaZamowieniu.subtract(sumaPodlaczonychZamowien);

		if (iloscDoSprawdzenia.compareTo(maxIlosc) > 0) {
			log.debug("Nie można podłączyć wybranych pozycji. " +
					"Linia Pz " + numer + ", " + pozycja + " nie jest dostępna we wskazanej ilości. Dostępna jest ilość " + maxIlosc);
			return false;
		}

		return true;
	}

	/**
	 * Metoda sprawdza, czy od ostatniego przypisania zmienily sie pola pozycji faktury, ktore mogly wplynac na zmiane rezerwacji zamowien
	 * Porownywane sa ilosci.
	 */
	public static boolean isQuantityChanged(String processId,
								 PzZamowieniePozycjaService pzZamService,
								 BigDecimal iloscDoPodlaczenia,
								 String numer,
								 String pozycja) {

		// With no link stored for this process and order line, the quantity counts as changed, so
		// a first assignment is always treated as a change.
		PzZamowieniePozycja podlaczonaPozycja = pzZamService.get(processId, numer, pozycja);

		if(podlaczonaPozycja == null) {
			return true;
		}

		BigDecimal iloscPodlaczona = podlaczonaPozycja.getIloscPodlaczona();

		// BigDecimal.equals also compares scale, so 5.0 and 5.00 are reported as a change unless
		// the caller passes the same scale as the stored value.
		if(iloscDoPodlaczenia.equals(iloscPodlaczona)) {
			return false;
		}

		return true;
	}

	/**
	 * Metoda sprawdza, czy od ostatniego przypisania zmienily sie pola pozycji faktury, ktore mogly wplynac na zmiane rezerwacji zamowien
	 * Porownywane sa ilosci.
	 * Metoda przyjmuje wiele pozycji
	 * @return false, kiedy ktorakolwiek pasujaca pozycja ma niezmieniona ilosc, w przeciwnym razie true
	 */
	@SuppressWarnings("unchecked")
	public static boolean isQuantityChanged(PzZamowieniePozycja podlaczonaPozycja,
							 List<Record> pozycjeDoPolaczenia) {

		String numer = podlaczonaPozycja.getNumerZamowienia();
		String pozycja = podlaczonaPozycja.getPozycjaZamowienia();
		String dostawa = podlaczonaPozycja.getDostawa();
		BigDecimal iloscPodlaczona = podlaczonaPozycja.getIloscPodlaczona();

		// Each Record is read as a map of column name to text; rows must have "numer", "pozycja"
		// and "dostawa" values, because equals is called on them.
		for (Map<String, String> pozycjaDoPolaczenia: (List<Map<String, String>>) (List) pozycjeDoPolaczenia) {

			if(pozycjaDoPolaczenia.get("numer").equals(numer) &&
			   pozycjaDoPolaczenia.get("pozycja").equals(pozycja) &&
			   pozycjaDoPolaczenia.get("dostawa").equals(dostawa)) {

				// Rounded to scale 2 before equals, so a match is found only when the stored
				// linked quantity also has scale 2. The first matching row with an equal quantity
				// ends the loop; if none matches, the result is true.
				BigDecimal iloscDoPolaczenia = Tools.convertStringToBigDecimal(pozycjaDoPolaczenia.get("ilosc"))
						.setScale(2, RoundingMode.HALF_UP);

				if(iloscDoPolaczenia.equals(iloscPodlaczona)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A null date gives "" instead of throwing inside format.
	 */
	public static String convertDateToFormattedString(Date receivedDate, SimpleDateFormat targetFormat){

		if (receivedDate == null) {
			return "";
		}

		return targetFormat.format(receivedDate);
	}

	protected static Date selectOlderDate(Date currentOldest, Date newDateToPut) {

		if (currentOldest == null || newDateToPut == null) {
			return null;
		}

		if (newDateToPut.after(currentOldest)) {
			return newDateToPut;
		}

		return currentOldest;
	}

	/**
	 * Works on a copy, leaving the caller's map unchanged. StringUtils.split drops empty tokens
	 * between repeated ';', and the whitespace inside each token is removed, for example " a ;b c"
	 * becomes "a;bc".
	 */
	protected static Map<String, Object> removeWhiteSpacesBetweenColumnRecords(Map<String, Object> contextMap, String columnId){
		Map<String, Object> editedContextMap = new HashMap<String, Object>(contextMap);
		String newColumnRecords = "";

		String columnData = (String) contextMap.get(columnId);
		String[] columnRecords = StringUtils.split(columnData, ";");

		for (String record : columnRecords) {
			String newRecord = record.replaceAll("\\s+","");
			newColumnRecords = newColumnRecords + newRecord + ";";
		}

		// The loop appends ';' after each token, so the final separator is removed here to keep
		// the column in its joined form.
		if(newColumnRecords.endsWith(";")) {
			newColumnRecords = newColumnRecords.substring(0, newColumnRecords.length()-1);
		}

		editedContextMap.put(columnId, newColumnRecords);

		return editedContextMap;
	}

	protected static String removeWhiteSpaces(String text){
		return text.replaceAll("\\s+", "");
	}

	/**
	 * Usuwa ostatni średnik z wartości każdej kolumny (o ile średnik na końcu występuje)
	 */
	protected static void usunOstatnieSrednikiWTabDekretacji(Map<String, String> mapTabeliDekretacji) {

		for (String k : mapTabeliDekretacji.keySet()) {
			String columnValue = mapTabeliDekretacji.get(k);

			// Each column value must be non-null, since endsWith is called on it directly.
			if(columnValue.endsWith(";")) {
				columnValue = columnValue.substring(0, columnValue.length()-1);
				mapTabeliDekretacji.put(k, columnValue);
			}
		}
	}

	/**
	 * Builds a new set, so values that differ only in whitespace collapse into one entry.
	 */
	public static Set<String> removeWhiteSpacesInStringSet(Set<String> set){
		Set<String> newSet = new HashSet<String>();

		for (String pos : set) {
			newSet.add(new String(removeWhiteSpaces(pos)));
		}

		return newSet;
	}

	/**
	 * Splits the table into rows, clears "status_parowania" on every row and writes the rebuilt
	 * columns back with putAll, so only keys produced by the conversion are overwritten.
	 */
	public static void wyczyscStatusyParowania(Map<String, Object> activityContextMap, String[] tabColumnIds) {
		List<Map<String,String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(activityContextMap, tabColumnIds);

		for (Map<String, String> record : records) {
			record.put("status_parowania", "");
		}

		activityContextMap.putAll(DynamicTableFunctions.convertFromListOfMapsToMap(records, tabColumnIds));
	}

	public static void ustawStatusParowaniaDlaDokumentuReferencyjnego(Map<String, Object> activityContextMap, String numerDokumentuReferencyjnegoDoSprawdzenia, String[] columnIds) {

		List<Map<String,String>> records = DynamicTableFunctions.convertFromMapToListOfMaps(activityContextMap, columnIds);

		for (Map<String, String> record : records) {
			// A row without a document number is treated as "", so passing "" clears the status on
			// exactly those rows.
			String numerDokumentuReferencyjnego = record.get("nr_dokumentu_wydania") == null ? "" : record.get("nr_dokumentu_wydania");

			if(numerDokumentuReferencyjnego.equals(numerDokumentuReferencyjnegoDoSprawdzenia)) {
				record.put("status_parowania", "");
			}
		}

		activityContextMap.putAll(DynamicTableFunctions.convertFromListOfMapsToMap(records, columnIds));
	}

	@SuppressWarnings("unchecked")
	public static String pobierzWartoscStawkiVAT(String kodPodatkuVAT) {
		// The rate text is cleaned in SQL before it is checked in Java below.
		String query = "select distinct trim( replace(stawka, '.00', '' ), '- ') as stawka from pm_st_podatek where kod=:kod";

		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("stawka", StandardBasicTypes.STRING);
		builder.setParameter("kod", kodPodatkuVAT);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String,Object>> listOfMaps =  finder.find(builder);

		// Exactly one distinct rate must come back. A numeric rate such as "23" becomes "23%",
		// while zero or several rows, or a blank or non-numeric rate such as "5.5", give "brak".
		if(listOfMaps.size() == 1) {
			String stawka = (String) listOfMaps.get(0).get("stawka");

			if(!StringUtils.isBlank(stawka) && StringUtils.isNumeric(stawka)) {
				return stawka.concat("%");
			}
		}

		return "brak";
	}
}

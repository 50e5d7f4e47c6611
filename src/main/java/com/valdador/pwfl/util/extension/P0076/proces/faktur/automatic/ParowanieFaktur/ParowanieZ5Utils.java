package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.plugin.pzmodule.api.result.CustomSaveResult;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.services.PzZamowieniePozycjaService;
import com.valdador.pwfl.util.extension.P0076.services.ZamowieniePozycjaService;
import com.valdador.pwfl.util.extension.P0076.tools.DynamicTableFunctionsExtension;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Klasa przechowuje statyczne metody (narzędzia) do parowania faktur
 * 
 * @see ParowanieUtils
 */
public class ParowanieZ5Utils extends ParowanieUtils {
	/**
	 * Metoda wyszukuje w tabeli danych faktury rekordy dla danego numeru zamówienia
	 * oraz wskazanej ilości i wartości netto
	 * @param activityContextMap mapa kontekstu rekordu
	 * @param nazwyKolumnTabeliDanychFaktury tablica nazw kolumn z tabeli danych faktury
	 * @param numer numer zamówienia
	 * @param ilosc szukana ilość
	 * @param wartosc_netto szukana wartość netto
	 * @return lista rekordów odnalezionych w tabeli danych faktury
	 */
	public static List<Map<String,String>> wyszukajRekordTabeliDanychFaktury(Map<String,Object> activityContextMap
			,String[] nazwyKolumnTabeliDanychFaktury,String numer,BigDecimal ilosc, BigDecimal wartosc_netto){
		Map<String,String> conditions=new HashMap<String,String>();
		conditions.put("nr_zamowienia_t0",numer);
		Map<String,BigDecimal> numberConditions=new HashMap<String,BigDecimal>();
		numberConditions.put("ilosc",ilosc);
		numberConditions.put("wartosc_netto_t0",wartosc_netto);
		// A record must match the order number and both numeric values at once.
		List<Map<String,String>> result=DynamicTableFunctionsExtension.findRecordsAllConditions2(activityContextMap, nazwyKolumnTabeliDanychFaktury, conditions, numberConditions);
		return (result);
	}
	
	
	/**
	 * Metoda zapisuje w transakcji dane do tabeli PzZamowieniePozycja, sprawdzając 
	 * dodatkowo przed zapisaniem dostępność ilości dla pozycji o numerze zamówienia i pozycji.
	 * 
	 * Metoda wykorzystuje metody prywatne z tej klasy
	 * @param processId identyfikator procesu
	 * @param activityId identyfikator aktywności
	 * @param daneDoZapisuDoTabeliPolaczonych dane do zapisu
	 * @param results obiekt wyników zapisu (nieużywany)
	 * @param pzZamService serwis do obsługi tabel modułu PZ
	 * @param zamService serwis do obsługi tabel modułu Zamowien
	 * @param activityContextMap mapa kontekstu rekordu
	 * @param daneDoZapisuDoContextMapy dane, które zostaną zapisane do context mapy
	 * @param statusToSet status, który ma zostać zapisany w polu statusRekordu
	 * @throws TransactionException
	 */
	public static void zapiszDane(final String processId, final String activityId,
			final List<Record> daneDoZapisuDoTabeliPolaczonych, final CustomSaveResult results, 
			final PzZamowieniePozycjaService pzZamService, final ZamowieniePozycjaService zamService,
			final Map<String, Object> activityContextMap, final List<Map<String, String>> daneDoZapisuDoContextMapy,
			final String statusToSet) throws TransactionException {
		TransactionTemplate transactionTemplate = new TransactionTemplate(
				TransactionManagerFactory.getHibernateTransactionManager());
		// All steps share one transaction. Clearing the table and saving the new rows either both
		// happen or both are rolled back, as long as an exception reaches the template.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				//Metoda sprawdza dostępne ilości i usuwa niedostępne pozycje z obu list danych do zapisu
				sprawdzDostepneIlosciIKorygujDaneDoZapisu(processId, daneDoZapisuDoTabeliPolaczonych, daneDoZapisuDoContextMapy, pzZamService,
						zamService);
				//metoda wybiera najpóźniejszą datę pz i zapisuje ją w mapie kontekstu
				wybierzIWstawDoContextMapyDatePz(activityContextMap, daneDoZapisuDoContextMapy);
				// All old rows for this process are deleted before the new ones are saved, so the
				// table holds only the current links. A failure here throws IllegalStateException
				// and rolls back the whole transaction.
				czyszczenieTabeliPolaczonych(processId, pzZamService);
				// A failed save throws IllegalStateException, so the deletion above is rolled back
				// and the context map is not written.
				zapiszDoTabeliPozycjiPolaczonych(processId, daneDoZapisuDoTabeliPolaczonych, pzZamService);
				zapisContextMapy(processId, activityId, activityContextMap, daneDoZapisuDoContextMapy, statusToSet);
			}
		});
	}

	/**
	 * Metoda zapisuje do tabeli polaczonych pozycji wszystkie przekazane w pzList wiersze
	 * @param processId identyfikator procesu
	 * @param pzList lista map z wierszami do zapisania, gdzie klucze w mapie rekordu odpowiadają nazwą kolumn
	 * @return obiekt wyników zapisu
	 */
	private static CustomSaveResult zapiszDoTabeliPozycjiPolaczonych(final String processId,
			final List<Record> pzList, final PzZamowieniePozycjaService pzZamService) {
		final CustomSaveResult result = new CustomSaveResult();
		try {
			// Null is turned into an exception that the catch below passes on as
			// IllegalStateException.
			if (pzList == null) {
				throw new IllegalArgumentException("Próba zapisania 'null'.");
			}

			// The Record list is cast to maps through a raw List, which assumes each Record
			// behaves as a Map of strings.
			for (Map<String, String> pzRow : (List<Map<String, String>>) (List) pzList) {
				PzZamowieniePozycja rowToSave = convertToPzZamowieniePozycja(pzRow, processId, NAGLOWKI_POL_PZ);
				pzZamService.save(rowToSave);
			}

			return result;
		} catch (Exception e) {
			log.error("** SavePz.save() - BLAD! nie udalo sie zapisac w buforze wskazanych linii pz "+e.getMessage(),e);
			result.setErrorMessage("Wystąpił błąd podczas dodawania do bufora wybranych linii PZ.");
			result.setSuccess(false);
			throw new IllegalStateException("Wystąpił błąd podczas dodawania do bufora wybranych linii PZ.", e);
		}
	}

	/**
	 * Metoda konwertuje mapę rekordu na rekord tabeli PzZamowieniePozycja, pobierając wartości zgodnie ze wzorem
	 * zdefiniowym w tablicy naglowkiPolDoPobrania. Tablica powinna być w postaci:
	 * [0]-nr zamowienia;
	 * [1]-pozycja;
	 * [2]-nr materialu;
	 * [3]-nr materialu u dostawcy
	 * [4]-ilość;
	 * [5]-jednostka;
	 * [6]-cena netto;
	 * [7]-wartosc netto;
	 * [8]-kod podatku VAT;
	 * [9]-dostawa;
	 * [10]-nr dokumentu materialowego;
	 * [11]-rok dokumentu materiałowego;
	 * [12]-pozycja w dokumencie materiałowym;
	 * 
	 * Oraz pozostałe pola zgodnie z opisem
	 * @param source mapa rekordu
	 * @param processId identyfikator procesu
	 * @param naglowkiPolDoPobrania 
	 * @return
	 */
	private static PzZamowieniePozycja convertToPzZamowieniePozycja(final Map<String, String> source, final String processId,
			final String[] naglowkiPolDoPobrania){
		// The header array must have at least 13 entries in the order listed above; a shorter
		// array throws ArrayIndexOutOfBoundsException.
		final String numer=source.get(naglowkiPolDoPobrania[0]);
		final String pozycja=source.get(naglowkiPolDoPobrania[1]);
		final String numer_materialu=source.get(naglowkiPolDoPobrania[2]);
		final String numer_materialu_dostawcy=source.get(naglowkiPolDoPobrania[3]);
		final String ilosc=source.get(naglowkiPolDoPobrania[4]);
		final String jednostka=source.get(naglowkiPolDoPobrania[5]);
		final String cena_netto=source.get(naglowkiPolDoPobrania[6]);
		final String wartosc_netto=source.get(naglowkiPolDoPobrania[7]);
		final String kod_podatku_vat=source.get(naglowkiPolDoPobrania[8]);
		final String dostawa=source.get(naglowkiPolDoPobrania[9]);
		final String nr_dok_materialowy=source.get(naglowkiPolDoPobrania[10]);
		final String rok_dok_materialowy=source.get(naglowkiPolDoPobrania[11]);
		final String pozycja_dok_materialowy=source.get(naglowkiPolDoPobrania[12]);
		
		final PzZamowieniePozycja rowToSave=new PzZamowieniePozycja();
		rowToSave.setProcessId(processId);
		// The id is the order number, position and delivery joined as text, for example "4500" +
		// "10" + "1" gives "4500101". Rows with the same three values share an id, and a missing
		// part appears as "null".
		rowToSave.setId((numer+pozycja+dostawa));
		rowToSave.setNumerZamowienia(numer);
		rowToSave.setPozycjaZamowienia(pozycja);
		rowToSave.setIloscPodlaczona(Tools.convertStringToBigDecimal(ilosc));
		rowToSave.setDateUpdate(new Date());
		rowToSave.setCenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu(Tools.convertStringToBigDecimal(cena_netto));
		rowToSave.setNrMaterialu(numer_materialu);
		rowToSave.setNumerMaterialuUDostawcy(numer_materialu_dostawcy);
		rowToSave.setJednostkaMiaryZamowienia(jednostka);
		rowToSave.setWartoscNettoZamowieniaWWalucieZamowienia(Tools.convertStringToBigDecimal(wartosc_netto));
		rowToSave.setKodPodatkuVAT(kod_podatku_vat);
		rowToSave.setDostawa(dostawa);
		rowToSave.setNumerDokumentuMaterialowego(nr_dok_materialowy);
		rowToSave.setRokDokumentuMaterialowego(rok_dok_materialowy);
		rowToSave.setPozycjaWDokumencieMaterialowym(pozycja_dok_materialowy);
		return(rowToSave);
	}
	
	
	/**
	 * Metoda sprawdza dostępność ilości wskazanych do podłączenia do danej pozycji zamówienia.
	 * Wiersze, dla których ilości są niedostępne, zostają usunięte z danych do zapisu do tabeli połączonych
	 * oraz odpowiadający im wiersz z danych do zapisu do context mapy.
	 * @param processId identyfikator procesu
	 * @param daneDoZapisuDoTabeliPolaczonych dane do zapisu do tabeli połączonych pozycji
	 * @param daneDoZapisuDoContextMapy dane, które zostaną zapisane do context mapy
	 * @param pzZamService serwis do obsługi tabel modułu PZ
	 * @param zamService serwis do obsługi tabel modułu Zamowien
	 */
	private static void sprawdzDostepneIlosciIKorygujDaneDoZapisu(final String processId,
			final List<Record> daneDoZapisuDoTabeliPolaczonych, final List<Map<String,String>> daneDoZapisuDoContextMapy,
			final PzZamowieniePozycjaService pzZamService, final ZamowieniePozycjaService zamService)
	{
		// The loop runs backwards so removing index i does not shift the rows not yet checked.
		for(int i=daneDoZapisuDoTabeliPolaczonych.size()-1;i>=0;i--){
			Map<String,String> pozycjaDoZapisania=(Map) daneDoZapisuDoTabeliPolaczonych.get(i);
			// The quantity is rounded to 2 decimal places half up before the check, for example
			// 1.005 becomes 1.01.
			BigDecimal iloscDoPolaczenia=Tools.convertStringToBigDecimal(pozycjaDoZapisania.get("ilosc"))
					.setScale(2, RoundingMode.HALF_UP);
			String numer = pozycjaDoZapisania.get("numer");
			String pozycja = pozycjaDoZapisania.get("pozycja");
			String dostawa = pozycjaDoZapisania.get("dostawa");

			if (numer == null || pozycja==null) {
				//wiersz bez numeru lub pozycji zamówienia jest pomijany
				continue;
			}

			Boolean dostepne = isQuantityAvailable(processId,
					pzZamService, zamService, iloscDoPolaczenia, numer, pozycja, dostawa);
			// Unboxing throws NullPointerException if the availability check returns null.
			if(dostepne==false){
				daneDoZapisuDoTabeliPolaczonych.remove(i);
				for(final Map<String,String> row:daneDoZapisuDoContextMapy){
					String nrZamowienia=row.get("nr_zamowienia_t1");
					String nrpozycji=row.get("nr_pozycji_t1");
					//jeśli numer zamówienia i pozycja podłączonego zamowienia z tabeli złączeń zgadza się z aktualną pozcyją zamówienia
					if(nrZamowienia!=null && nrpozycji!=null
							&& nrZamowienia.equals(numer) && nrpozycji.equals(pozycja)){
						// The loop breaks right after the removal, so only the first matching
						// context row is dropped and the loop never advances an iterator over the
						// changed list.
						daneDoZapisuDoContextMapy.remove(row);
						break;
					}
				}
			}
		}
	}

	/**
	 * Metoda wybiera najpóźniejszą datę pz i zapisuje ją w mapie kontekstu
	 * @param activityContextMap mapa kontekstu rekordu
	 * @param daneDoZapisuDoContextMapy dane, które zostaną zapisane do context mapy
	 */
	private static void wybierzIWstawDoContextMapyDatePz(final Map<String, Object> activityContextMap,
			final List<Map<String,String>> daneDoZapisuDoContextMapy){
		//Metoda wybiera najpóźniejszą datę pz z przekazanych dekretacji i zapisuje ją w mapie kontekstu
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		Date najpozniejszaDataPz=null;
		for(Map<String,String> row:daneDoZapisuDoContextMapy){
		String data=row.get("data_pz_dekretu");
		try{
			// A blank date becomes null. A date that cannot be parsed is skipped silently by the
			// catch below.
			Date dataDoSprawdz=(StringUtils.isBlank(data)==true)?(null):(sdf.parse(data));
			if(najpozniejszaDataPz==null){
				najpozniejszaDataPz=dataDoSprawdz;
			}
			// The result comes from selectOlderDate; as soon as it is null the loop stops and
			// "data_pz" is set to an empty string.
			najpozniejszaDataPz=selectOlderDate(najpozniejszaDataPz, dataDoSprawdz);
			if(najpozniejszaDataPz==null){
				break;
			}
			}
			catch(ParseException e){
			}
		}
		// With no rows, or no usable date, the key is set to an empty string and is never left
		// out.
		activityContextMap.put("data_pz", (najpozniejszaDataPz==null)?("") :(convertDateToFormattedString(najpozniejszaDataPz, sdf)));
	}

	/**
	 * Metoda czyści tabele polaczonych pozycji
	 * @param processId identyfikator procesu
	 * @throws IllegalStateException w przypadku niepowodzenia wymazania
	 */
	private static void czyszczenieTabeliPolaczonych(final String processId, final PzZamowieniePozycjaService pzZamService)
			throws IllegalStateException {
		//usunięcie wpisów z bazy dla tego procesu
		try {
			log.debug("** SavePz.save() - Czyszczenie wpisow w  tabeli buforowej i dodawanie nowych : "+processId);
			pzZamService.deleteAll(processId);
		} catch (Exception e) {
			log.error("** SavePz.save() - nie mozna wyczyscic linii buforowych dla procesu "+processId+": "+e.getMessage(),e);
			throw new IllegalStateException("Wystąpił błąd podczas czyszczenia tabeli buforowej PZ. Skontaktuj się z administratorem");
		}
	}
	
	/**
	 * Metoda przeformatuje dane z dekretacji na dane do zapisu w tabeli połączonych pozycji
	 * @param dekretacje lista mapa z dekretacjami
	 * @return lista przeformatowanych wierszy
	 */
	public static List<Record> przygotujDaneDoZapisuWTabPolaczonych(final List<Map<String, String>> dekretacje,
			final Map<String, String> mapaKonwersji) {
		final List<Record> daneDoZapisuWTabPolaczonych = new ArrayList<Record>();
		for (Map<String, String> row : dekretacje) {
			Record newRow = new Record();
			//uwaga: dekretacja mogła zawierać więcej kolumn niż mapa konwersji, więc żeby się nie wywalić do Record przenoszę tylko elementy
			//z mapy konwersji
			for (Map.Entry<String, String> entry : row.entrySet()) {
				// Only keys in the conversion map are copied, under their new names; other columns
				// are dropped. A row with no mapped keys still adds an empty Record.
				String newKey = mapaKonwersji.get(entry.getKey());
				if (newKey != null) {
					newRow.put(newKey, entry.getValue());
				}
			}
			daneDoZapisuWTabPolaczonych.add(newRow);
		}
		return daneDoZapisuWTabPolaczonych;
	}
}

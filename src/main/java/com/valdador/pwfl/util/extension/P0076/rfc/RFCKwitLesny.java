/*
 * Fetches a KwitLesny from SAP through the Z_GET_KWITLESNY RFC, reading both the export fields and
 * the T_KWIT table. The header fields fill the KwitLesny, and each table row becomes a
 * KwitLesnyPozycja appended to its position list. JCoException and IllegalStateException are
 * logged and rethrown, while other exceptions are logged and swallowed.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.kwitlesny.KwitLesny;
import com.valdador.pwfl.util.extension.P0076.model.rfc.kwitlesny.KwitLesnyPozycja;
import com.valdador.pwfl.util.extension.P0076.rfc.RfcBapiManager.TYPE;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RFCKwitLesny {

	private static Logger log = Logger.getLogger(RFCKwitLesny.class);

	/**
	 * When SAP gives no response or no fields, the returned KwitLesny carries only its defaults,
	 * because the number and other values are set only when fields are present.
	 */
	public static KwitLesny getKwitLesny(String kwit) throws JCoException, IllegalStateException {

		Properties connectProperties = null;
		KwitLesny kwitLesny = new KwitLesny();
		try {
			connectProperties = RFCSap.getConnectionProperties();
			Map<String, Object> importParameters = new HashMap<>();
			importParameters.put("I_KWIT", kwit); 

			Response results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties,
					RFCSap.SAP_DESTINATION_NAME, "Z_GET_KWITLESNY", TYPE.BOTH, "T_KWIT", importParameters, null, null);

			// Positions are read only inside this branch, so a response that has table rows but no
			// fields yields no positions.
			if (results != null && !results.getFields().isEmpty()) {
				Map<String, Object> i = results.getFields();

				Date E_BLDAT = (Date) i.get("E_BLDAT");
				String E_DOSTAWA = (String) i.get("E_DOSTAWA");
				String E_LIFNR = (String) i.get("E_LIFNR");
				String E_VOLEH = (String) i.get("E_VOLEH");
				BigDecimal E_VOLUM = (BigDecimal) i.get("E_VOLUM");
				String E_WAERS = (String) i.get("E_WAERS");

				kwitLesny.setNrKwitu(kwit);
				kwitLesny.setData(E_BLDAT);
				kwitLesny.setDostawa(E_DOSTAWA);
				kwitLesny.setDostawca(E_LIFNR);
				kwitLesny.setWaluta(E_WAERS);
				kwitLesny.setWolumen(E_VOLUM);
				kwitLesny.setWolumenTyp(E_VOLEH);
				log.debug("kwitLesny: " + kwitLesny);

				// tworzenie listy pozycji
				for (Map<String, Object> poz : results.getTable()) {
					KwitLesnyPozycja pozycja = new KwitLesnyPozycja();
					pozycja.setNrPozycjiDokumentuSd((String) poz.get("POSNR"));
					pozycja.setNrDokumentuZaopatrzeniowego((String) poz.get("EBELN"));
					pozycja.setNrPozycjiDokumentuZaopatrzeniowego((String) poz.get("EBELP"));
					pozycja.setNrMaterialu((String) poz.get("MATNR"));
					pozycja.setRzeczywistaIlosc(((BigDecimal) poz.get("LFIMG")));
					pozycja.setJednostkaSprzedazy((String) poz.get("VRKME"));
					// MENGE goes through RfcTools.convertSAPQuantityToBigDecimal instead of a
					// direct cast, unlike the other BigDecimal columns such as LFIMG and KTMNG.
					pozycja.setIloscZamowienia(RfcTools.convertSAPQuantityToBigDecimal(poz.get("MENGE")));
					pozycja.setJednostkaMiaryZamowienia((String) poz.get("MEINS"));
					pozycja.setNrOferty((String) poz.get("ANGNR"));
					pozycja.setNrGlownejUmowyZapotrzebowania((String) poz.get("KONNR"));
					pozycja.setNrPozycjiNadrzUmowyRamowej((String) poz.get("KTPNR"));
					pozycja.setIloscDocelowa((BigDecimal) poz.get("KTMNG"));
					pozycja.setCenaNettoZDokumentuZaopatrzeniowego((BigDecimal) poz.get("NETPR"));
					pozycja.setWartoscZamowieniaBrutto((BigDecimal) poz.get("BRTWR"));
					pozycja.setKodPodatkuVAT((String) poz.get("MWSKZ"));
					pozycja.setNrDokMaterial((String) poz.get("MBLNR"));
					pozycja.setRokDokMaterial((String) poz.get("MJAHR"));
					pozycja.setNrPozycjiWDokMaterial((String) poz.get("MBLPO"));

					kwitLesny.getPozycje().add(pozycja);
					log.debug("pozycja: " + pozycja);
				}

			}
		} catch (JCoException jcoe) {
			// JCo errors and IllegalStateException reach the caller after logging, as the throws
			// clause declares, while every other exception falls to the last catch.
			log.error(jcoe.getMessage(), jcoe);
			throw jcoe;
		}catch (IllegalStateException ise) {
			log.error(ise.getMessage(), ise);
			throw ise;
		}
		catch (Exception e) {
			// Any other exception, including a ClassCastException from the casts above, is
			// swallowed, and the partly filled KwitLesny is returned.
			log.error(e.getMessage(), e);
		}

		return kwitLesny;
	}

}

/*
 * Reads one order record from SAP through the remote function Z_GET_ZAMOWIENIE, keyed by I_EBELN.
 * Its export fields go into a Zamowienie, and each T_ZAMOWIENIE row becomes a ZamowieniePozycja.
 * Whenever the method returns, it returns a Zamowienie object: empty when SAP gives no header
 * fields, and possibly only partly filled when an unexpected exception interrupts the mapping.
 * JCoException and IllegalStateException are logged and rethrown, so callers can tell them apart
 * from an order that was not found.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.sap.conn.jco.JCoException;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.Zamowienie;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RFCZamowienie {

	private static Logger log = Logger.getLogger(RFCZamowienie.class);

	public RFCZamowienie() 
	{	
	}

	public static Zamowienie getZamowienie(String numerZamowienia) throws JCoException, IllegalStateException
	{
		Properties connectProperties = null;	
		// Created before the call so that the method has an object to return even when nothing
		// gets mapped.
		Zamowienie zamowienie = new Zamowienie();

		try 
		{
			connectProperties = RFCSap.getConnectionProperties();

			Map<String, Object> importParameters = new HashMap<String, Object>();
			importParameters.put("I_EBELN", numerZamowienia);
			
			Response results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties, 
																				RFCSap.SAP_DESTINATION_NAME, 					//Destination properties name
																				"Z_GET_ZAMOWIENIE",								//Name of BAPI in SAP system 
																				RfcBapiManager.TYPE.BOTH,						//BAPI structure type 
																				"T_ZAMOWIENIE", 								//Table name 
																				importParameters,			 					//Import parameters values map 
																				null,											//Table fields values
																				null);											//Set of return fields
			
			// Positions are read only when the header has fields, so a response that has rows but
			// no header fields yields an empty order.
			if (results != null && !results.getFields().isEmpty()) 
			{
				Map<String, Object> i = results.getFields();

				String E_BSART = (String)     i.get("E_BSART");
				String E_BUKRS = (String)     i.get("E_BUKRS");
				BigDecimal E_BWERT = (BigDecimal)  i.get("E_BWERT");
				String E_LIFNR = (String)     i.get("E_LIFNR");
				String E_WAERS = (String)     i.get("E_WAERS");
				BigDecimal E_WKURS = (BigDecimal)  i.get("E_WKURS");
				String E_ZTERM = (String)     i.get("E_ZTERM");
				
				zamowienie.setNrZamowienia(numerZamowienia);//nagłówek
				zamowienie.setRodzajDokumentuZaopatrzeniowego(E_BSART);
				zamowienie.setJednostkaGospodarcza(E_BUKRS);
				zamowienie.setWartoscNettoZamowieniaWWalucieZamowienia(E_BWERT);
				zamowienie.setNumerKontaDostawcy(E_LIFNR);
				zamowienie.setKodWaluty(E_WAERS);
				zamowienie.setKursWaluty(E_WKURS);
				zamowienie.setKluczWarunkowPlatnosci(E_ZTERM);
				
				log.debug("zamowienie: "+zamowienie);
				
				// Each row becomes one position that carries the order number taken from the
				// argument. An empty table leaves the position list empty while the header stays
				// filled.
				for (Map<String, Object> poz : results.getTable()) {
					ZamowieniePozycja pozycja = new ZamowieniePozycja();

					pozycja.setNrZamowienia(numerZamowienia);
					pozycja.setNumerPozycjiDokumentuZaopatrzeniowego((String)   poz.get("EBELP"));
					pozycja.setNumerMaterialuUDostawcy((String) poz.get("IDNLF"));
					pozycja.setNrMaterialu((String)             poz.get("MATNR"));
					pozycja.setIloscZamowienia((BigDecimal)     poz.get("MENGE"));
					pozycja.setJednostkaMiaryZamowienia((String)poz.get("MEINS"));
					pozycja.setCenaNettoZDokumentuZaopatrzeniowegoWWalucieDokumentu((BigDecimal)poz.get("NETPR"));
					pozycja.setWartoscNettoZamowieniaWWalucieZamowienia((BigDecimal)            poz.get("NETWR"));
					pozycja.setKodPodatkuVAT((String)           poz.get("MWSKZ"));
					pozycja.setDostawa((String)                 poz.get("VBELN"));
					pozycja.setNumerDokumentuMaterialowego((String)  poz.get("MBLNR"));
					pozycja.setRokDokumentuMaterialowego((String)    poz.get("MJAHR"));
					pozycja.setPozycjaWDokumencieMaterialowym((String)poz.get("MBLPO"));
					pozycja.setNazwaMaterialu((String)          poz.get("TXZ01"));
					pozycja.setDataPZ((Date)                    poz.get("BUDAT"));
					pozycja.setIloscPZ((BigDecimal)             poz.get("MENGE_PZ"));
					
					zamowienie.getPozycje().add(pozycja);
					
					log.debug("pozycja: "+pozycja);
				}
			}	
		} 
		catch (JCoException jcoe) 
		{
			// Logged and rethrown unchanged, so the caller sees the communication failure instead
			// of an empty order.
			log.error(jcoe.getMessage(), jcoe);
			throw jcoe;
		} 
		catch (IllegalStateException ise) 
		{
			log.error(ise.getMessage(), ise);
			throw ise;
		} 
		catch (Exception e) 
		{
			// Any other exception is only logged, including a ClassCastException from an
			// unexpected SAP value type. The object built so far is returned, so it lacks the
			// position that failed and every row after it.
			log.error(e.getMessage(), e);
		} 

		return zamowienie;
	}
}

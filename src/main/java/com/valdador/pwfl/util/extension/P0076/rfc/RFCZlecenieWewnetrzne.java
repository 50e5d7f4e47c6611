/*
 * Looks up one record in SAP by the I_AUFNR number through Z_GET_ZLECENIE_WEWNETRZNE and maps two
 * export fields into a ZlecenieWewnetrzne. The method never returns null: a failed call and an
 * empty answer both give a new, empty ZlecenieWewnetrzne, and exceptions are only logged.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.ZlecenieWewnetrzne;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class RFCZlecenieWewnetrzne {
	
	private static Logger log = Logger.getLogger(RFCZlecenieWewnetrzne.class);
	
	public RFCZlecenieWewnetrzne() 
	{	
	}
	
	public static ZlecenieWewnetrzne getZlecenieWewnetrzne(String nrZleceniaWewnetrznego) {
		
		Properties connectProperties = null;	

		try 
		{
			connectProperties = RFCSap.getConnectionProperties();

			Map<String, Object> importParameters = new HashMap<String, Object>();
			importParameters.put("I_AUFNR", nrZleceniaWewnetrznego);
			
			// Only these two export fields are requested, in fields-only mode, so no table is read
			// and an empty table name is passed.
			Set<String> whatToGet = new HashSet<String>();
			whatToGet.add("E_KOSTV");
			whatToGet.add("E_KTEXT");
		
			Response results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties, 
																				RFCSap.SAP_DESTINATION_NAME, 		//Destination properties name
																				"Z_GET_ZLECENIE_WEWNETRZNE", 		//Name of BAPI in SAP system 
																				RfcBapiManager.TYPE.FIELDS, 		//BAPI structure type 
																				"", 								//Table name 
																				importParameters, 					//Import parameters values map 
																				null, 								//Table fields values
																				whatToGet);							//Set of return fields
			
			if (results != null && !results.getFields().isEmpty()) 
			{
				Map<String, Object> i = results.getFields();

				String E_KOSTV = (String) i.get("E_KOSTV");
				String E_KTEXT = (String) i.get("E_KTEXT");
				
				ZlecenieWewnetrzne zlecenieWewnetrzne = new ZlecenieWewnetrzne();
				// E_KTEXT is the order's text (opis) and E_KOSTV its responsible cost centre
				// (odpowiedzialny).
				zlecenieWewnetrzne.setOpis(E_KTEXT);
				zlecenieWewnetrzne.setOdpowiedzialny(E_KOSTV);
				
				log.debug(zlecenieWewnetrzne);
				
				return zlecenieWewnetrzne;
			}
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
		} 
		
		// Reached on an empty result or after a logged exception; the returned empty object does
		// not let callers tell these two cases apart.
		return new ZlecenieWewnetrzne();
		
	}
}

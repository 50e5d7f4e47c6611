/*
 * Reads an ElementPSP from SAP through the Z_GET_PSP RFC. It requests only the E_POST1 and E_FKSTL
 * export fields and stores them through setOpis and setOdpowiedzialneMpk.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.valdador.pwfl.util.extension.P0076.model.rfc.ElementPSP;
import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.rfc.RfcBapiManager.TYPE;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class RFCGetPSP {

	private static Logger log = Logger.getLogger(RFCZlecenieWewnetrzne.class);

	public static ElementPSP getElementPsp(String nrElementPsp) {
		Properties connectProperties = null;
		try {

			connectProperties = RFCSap.getConnectionProperties();
			Map<String, Object> importParameters = new HashMap<>();
			importParameters.put("I_POSID", nrElementPsp);
			// Only these two export fields are requested, and the call passes TYPE.FIELDS with an
			// empty table name.
			Set<String> whatToGet = new HashSet<>();
			whatToGet.add("E_POST1");
			whatToGet.add("E_FKSTL");

			Response results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties,
					RFCSap.SAP_DESTINATION_NAME, "Z_GET_PSP", TYPE.FIELDS, "", importParameters, null, whatToGet);

			if (results != null && !results.getFields().isEmpty()) {
				Map<String, Object> i = results.getFields();

				String E_POST1 = (String) i.get("E_POST1");
				String E_FKSTL = (String) i.get("E_FKSTL");

				// Utworzenie obiektu EementPSP
				ElementPSP elementPSP = new ElementPSP();
				elementPSP.setOpis(E_POST1);
				elementPSP.setOdpowiedzialneMpk(E_FKSTL);

				log.debug(elementPSP);
				return elementPSP;

			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// A missing response, empty fields or any exception all return an empty ElementPSP, so
		// this method never returns null.
		return new ElementPSP();
	}

}

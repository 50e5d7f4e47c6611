/*
 * Implements SapDataFinder by passing the function name, table name and import parameters
 * unchanged to RFCGetStandardList.getAllData and returning its map of rows.
 */
package com.valdador.pwfl.util.extension.P0076.model.finders;

import com.valdador.pwfl.util.extension.P0076.model.rfc.SapData;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCGetStandardList;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class StandardListFinder implements SapDataFinder {

	@Override
	public Map<String, SapData> getSapData(String sapBapiFunction,String sapBapiTable, Map<String, Object> importParameters) {

		Map<String, SapData> sapData = new HashMap<String, SapData>();
		// The empty HashMap built just above is discarded here, so the caller receives exactly the
		// map getAllData returns.
		sapData = RFCGetStandardList.getAllData(sapBapiFunction, sapBapiTable, importParameters);
		
		return sapData;
	}

}

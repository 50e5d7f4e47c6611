/*
 * Reads any SAP RFC table and indexes its rows by one column. getAllData calls the given function
 * for its table only and wraps each row in a SapData. It keys the result by the row's value in the
 * column picked by getLastKey. Rows with no value in that column are dropped, and a later row with
 * the same key replaces an earlier one.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.SapData;
import com.valdador.pwfl.util.extension.P0076.rfc.RfcBapiManager.TYPE;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFCGetStandardList {

	public static final Logger log = LoggerFactory.getLogger(RFCGetStandardList.class);

	/**
	 * Reads the given table of the given BAPI function.
	 * 
	 * @return data Map with key is value of the last element from map stored by
	 *         bapi field
	 */
	public static Map<String, SapData> getAllData(String sapBapiFunction, String sapBapiTable,
			Map<String, Object> importParameters) {

		Properties connectProperties = null;

		Map<String, SapData> standardDataList = new HashMap<>();
		try {
			connectProperties = RFCSap.getConnectionProperties();

			Response results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties,
					RFCSap.SAP_DESTINATION_NAME, sapBapiFunction, TYPE.TABLE, sapBapiTable, importParameters, null,
					null);

			if (results == null || results.getTable().isEmpty()) {
				return Collections.emptyMap();
			}

			int count = 0;
			// The key column name is null at this point, so the check below always falls through
			// to getLastKey on the first row.
			String dataChooserKeyName = null;

			if (StringUtils.isBlank(dataChooserKeyName)
					|| !isKeyExist(results.getTable().get(0), dataChooserKeyName)) {
				// The last key of the first row, in that map's iteration order, is used for every
				// row. For example, columns A, B and C give C.
				dataChooserKeyName = getLastKey(results.getTable().get(0));
			}

			for (Map<String, Object> tableRow : results.getTable()) {
				SapData sapData = new SapData();
				sapData.putData(tableRow);
				if (sapData.getValueOf(dataChooserKeyName) != null) {
					// Duplicate key values overwrite earlier entries. With two rows keyed "X",
					// only the later row remains, so the map can hold fewer entries than count.
					standardDataList.put(sapData.getValueOf(dataChooserKeyName), sapData);
				}
				count++;
			}
			log.debug("Data number received from SAP : " + count + " , Data number included to chooser list :  "
					+ standardDataList.size());

		} catch (Exception e) {
			log.error("Data list can't be received : ", e);
		}
		return standardDataList;

	}

	/**
	 * Returns null for a row with no keys.
	 */
	private static String getLastKey(Map<String, Object> tableRow) {

		String lastKey = null;
		for (String key : tableRow.keySet()) {
			lastKey = key;
		}
		return lastKey;
	}

	private static boolean isKeyExist(Map<String, Object> tableRow, String key) {

		for (String keyFromSet : tableRow.keySet()) {
			if (key.equals(keyFromSet)) {
				return true;
			}
		}
		return false;
	}

}

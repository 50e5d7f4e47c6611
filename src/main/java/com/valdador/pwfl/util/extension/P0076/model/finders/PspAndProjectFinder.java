package com.valdador.pwfl.util.extension.P0076.model.finders;

import com.valdador.pwfl.util.extension.P0076.model.rfc.SapData;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCGetStandardList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class PspAndProjectFinder implements SapDataFinder {

	@Override
	public Map<String, SapData> getSapData(String sapBapiFunction, String sapBapiTable, Map<String, Object> importParameters) {
		// The three arguments are ignored; this finder always reads the same two fixed tables, so
		// the caller's function, table and import parameters have no effect.
		return getCustomSapData();
	}

	private Map<String,SapData> getCustomSapData() {
		
		Map<String, SapData> PspElements = new HashMap<String, SapData>();
		// Both tables come from one RFC function; a null import parameter map is passed, so no
		// filter is sent.
		PspElements = RFCGetStandardList.getAllData("Z_GET_PSP_LIST" ,"T_PSP_LIST",null);
		
		Map<String, SapData> projects = new HashMap<String, SapData>();
		projects = RFCGetStandardList.getAllData("Z_GET_PSP_LIST", "T_PROJECT_LIST",null);
		
		List<String>  columnsToJoin = new  ArrayList<String>();
		columnsToJoin.add("POST1");
		// Each PSP row holds its project key under this column, and the projects map is looked up
		// by that value, so it must match the key the projects map is indexed by.
		String tablesJoinerKey = "PSPHI";
		
		return mergeTwoMaps(PspElements, projects, tablesJoinerKey, columnsToJoin);
	}

	/**Merges two Maps<<String,SapData>> by adding specified data from additional table
	 * to main table.
	 * @param mainTable 
	 * @param additionalTable 
	 * @param joinerKey key present in both tables that connects them
	 * by containing appropriate data
	 * @param keysOfadditionalColumns Keys of columns that want to be added to main table
	 * @return Merged Map consisting every row from mainTable and additional data from additionalTable
	 */
	private Map<String, SapData> mergeTwoMaps(Map<String, SapData> mainTable,
			Map<String, SapData> additionalTable, String joinerKey,
			List<String> keysOfadditionalColumns) {
		// Rows of mainTable are changed in place and the same map is returned, so no copy is made.
		for ( Map.Entry<String, SapData > mainTableRow :  mainTable.entrySet()  ) {
			for ( String additionalColumnKey : keysOfadditionalColumns ) {
				String projectID = mainTableRow.getValue().getValueOf(joinerKey);
				// If a row's joiner value has no entry in additionalTable, the row is left without
				// the joined column.
				SapData additionalRow = additionalTable.get(projectID);
				if (additionalRow == null) {
					continue;
				}
				String additionalColumnValue = additionalRow.getValueOf(additionalColumnKey);
				// The suffix "2" keeps the joined value from overwriting a column of the same name
				// already in the row, e.g. POST1 becomes POST12.
				mainTableRow.getValue().setValueOf(additionalColumnKey + "2", additionalColumnValue);
			}
		}
		return mainTable;
	}
}

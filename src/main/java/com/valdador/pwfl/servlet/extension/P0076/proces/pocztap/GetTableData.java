/*
 * Serves two GET endpoints that read chosen columns from a database view or table and return them
 * as a JSON string, or null when nothing is produced. The first path splits the column list into a
 * set and checks the view name and every column against patterns. It then builds a plain select,
 * runs it through the SQL finder and converts the rows to string maps. The second path loads the
 * activity context of the given process and activity, adds the user and process id, and lets
 * DBTools fetch rows for the view with that context. Both paths hand the rows and the column array
 * to DynamicTableFunctions and serialise the map it returns.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.pocztap;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.tools.DBTools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.jooq.tools.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * POnizszy servlet pobiera wskazane wartosci wskazanych kolumn z tabeli bazy danych.
 * 
 * Wywolanie: {URL SERWERA}/plusWorkflow/custom/servlet/getDataFromDataBase
 * 
 * Parametry: column_ids = id wybranych kolumn podwidoku do pobrania DB, po przecinku
 * 			  db_view_name = nazwa widoku bazodanowego do pobrania danych, albo nazwa tabeli
 * 
 * Przyklad wywolania: {URL SERWERA}/plusWorkflow/custom/servlet/getDataFromDataBase?column_ids=nr_fakt,wartosc_brutto&
 * 			  db_view_name=pm_st_DanePracownikaWidok2 
 * 
 * Wywolanie: {URL SERWERA}/plusWorkflow/custom/servlet/getDataFromDataBaseByConditions
 * 
 * Parametry: processId = id biezacego procesu
 * 			  activityId = id biezacej aktywnosci
 * 			  column_ids = id wybranych kolumn podwidoku do pobrania DB, po przecinku
 * 			  db_view_name = nazwa widoku bazodanowego do pobrania danych, albo nazwa tabeli
 * 			  userName = nazwa biezacego uzytkownika
 * 
 * Przyklad wywolania: {URL SERWERA}/plusWorkflow/custom/servlet/getDataFromDataBaseByConditions?processId=3f6b146e-376f-4053-97ae-11a4b918e7cd&activityId=b45c0c5a-3f21-4f86-9982-a255eb7e5275&
 * 			  column_ids=nr_fakt,wartosc_brutto&
 * 			  db_view_name=pm_st_DanePracownikaWidok2&
 * 			  userName={LOGIN}
 * 
 */

@Controller
@RequestMapping("/custom/servlet")
public class GetTableData {

	private static final Logger log = LoggerFactory.getLogger(GetTableData.class);
	/**
	 * Used both to split the incoming column list and to join the columns back into the select
	 * clause, so parsing and query building agree on one separator.
	 */
	private static final String SEPARATOR_DB = ",";

	// Dozwolone nazwy kolumn wstawiane do zapytania SQL
	private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z0-9_.]+");

	// Dozwolone tabele i widoki: tylko slowniki i widoki rozszerzenia (pm_st_...)
	private static final Pattern SQL_VIEW = Pattern.compile("(?i)pm_st_[A-Za-z0-9_]+");

/**	Pobiera wskazane wartosci wskazanych kolumn z tabeli bazy danych.
 * 
 *  @param column_ids
 *  @param db_view_name
 *  @return json with data
 * 
 */	
	@RequestMapping(value="getDataFromDataBase", method=RequestMethod.GET, produces="application/json; charset=utf-8")
	public @ResponseBody String getDataFromDataBaseByColumnIdsAndTableName(@RequestParam String column_ids, String db_view_name) {
		
		log.debug("*** GetTableData ***");
		
		// Exceptions from the query or from the String casts are not caught here, unlike in the
		// conditional endpoint below.
		return getTableData(column_ids, db_view_name);
	}
	
/**	Pobiera wskazane wartosci wskazanych kolumn z tabeli bazy danych.
 * 
 *  @param processId
 *  @param activityId
 *  @param db_view_name
 *  @param column_ids
 *  @param userName
 *  @return json with data
 * 
 */		
	@RequestMapping(value="getDataFromDataBaseByConditions", method=RequestMethod.GET, produces="application/json; charset=utf-8")
	public @ResponseBody String getDataFromDataBaseByConditions(@RequestParam String processId, String activityId, String db_view_name, String column_ids, String userName) {
		
		log.debug("*** GetTableData ***");
		
		// Stays null when the context lookup or the data fetch throws, because both catch blocks
		// only log, so the method then returns null.
		String result = null;
		
		try
		{
			result = getTableDataByConditions(processId, activityId, db_view_name, column_ids, userName);
		}
		catch (HibernateException e)
		{
			log.error(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		
		return result;
	}
	
	private String getTableData(String columnIds, String viewName) {
		
		String jsonWithData = null;
		
		// The HashSet drops duplicates and does not keep the given order, e.g. "nr_fakt,nr_fakt"
		// yields a single column.
		Set<String> setOfColumnIds = getColumnIdsList(columnIds);
		
		log.debug("Id kolumn = {}, Nazwa tabeli bazy danych = {}", setOfColumnIds, viewName);
		
		// Built from the same set that getQuery uses, so the names passed to
		// convertFromListOfMapsToMap match the selected columns.
		String[] columnIdsArray = getArrayOfColumnIds(setOfColumnIds);
		
		String query = getQuery(setOfColumnIds, viewName);
		
		// An empty query means the view name or a column failed validation, or no columns were
		// given; no database call is made and null is returned.
		if(!query.isEmpty()) {
		
			List<Map<String, Object>> resultFromDB = getDBDataByQuery(query);
			
			List<Map<String, String>> convertedResult = convertListOfObjectMapsToListOfStringMaps(resultFromDB);
		
			Map<String, Object> mapOfColumnValues = DynamicTableFunctions.convertFromListOfMapsToMap(convertedResult, columnIdsArray);
			
			jsonWithData = JSONObject.toJSONString(mapOfColumnValues);
		
		}
		
		return jsonWithData;
	}
	
	private String getTableDataByConditions(String processId, String activityId, String db_view_name, String column_ids, String userName) throws HibernateException, Exception {
		
		String jsonWithData = null;
		
		Set<String> setOfColumnIds = getColumnIdsList(column_ids);
		
		log.debug("Id kolumn = {}, Nazwa tabeli bazy danych = {}, Użytkownik wykonujący zadanie ={}", setOfColumnIds, db_view_name, userName);
		
		String[] columnIdsArray = getArrayOfColumnIds(setOfColumnIds);
				
		ActivityService as = ServiceFactory.getActivityService();
		
		Map<String, Object> activityContext = as.getActivityContext(processId, activityId);
		// Put after loading the context, so these values replace any entries of the same name
		// already in it.
		activityContext.put("sTaskUserName", userName);	
		activityContext.put("ProcessId", processId);	
		
		// DBTools receives only string values, so every context entry is stringified first.
		Map<String, String> context = convertMapOfObjectToMapOfString(activityContext);
		
		List<Map<String, String>> result = DBTools.GetDataFromDB(db_view_name, context);
		
		Map<String, Object> mapOfColumnValues = DynamicTableFunctions.convertFromListOfMapsToMap(result, columnIdsArray);
		
		jsonWithData = JSONObject.toJSONString(mapOfColumnValues);
		
		return jsonWithData;
	}

	private String[] getArrayOfColumnIds(Set<String> setOfColumnIds) {
		
		return  setOfColumnIds.toArray(new String[setOfColumnIds.size()]);
	}
	
	private List<Map<String, String>> convertListOfObjectMapsToListOfStringMaps(List<Map<String, Object>> listOfObjectMaps) {
		
		List<Map<String, String>> listOfStringMaps = new ArrayList<>();
		
		for(Map<String, Object> map : listOfObjectMaps) {
			
			Map<String, String> newMap = new HashMap<>();
			
			for(String key: map.keySet()) {
				// Each value is cast, so every column must come back as a String or null; any
				// other type throws ClassCastException, which propagates out of
				// getDataFromDataBase.
				newMap.put(key, (String)map.get(key));
			}
			
			listOfStringMaps.add(newMap);
			
		}
		
		return listOfStringMaps;
	}
	
	private Map<String, String> convertMapOfObjectToMapOfString(Map<String, Object> objectMap) {
		
		Map<String, String> newMap = new HashMap<>();
			
		for(String key: objectMap.keySet()) {
			// String.valueOf turns a null context value into the text "null" instead of leaving
			// the entry absent or null.
			newMap.put(key, String.valueOf(objectMap.get(key)));
		}
		
		return newMap;
	}
	
	private Set<String> getColumnIdsList(String columnIds) {
		
		Set<String> columns = new HashSet<String>();
		
		// StringUtils.split returns null for a null input and drops empty tokens, so "a,,b" gives
		// a and b, and a missing parameter gives an empty set.
		String[] ids = StringUtils.split(columnIds, SEPARATOR_DB);
		
		if(ids != null) {
			
			for(String columnId : ids) {
				columns.add(columnId);
			}
		}
		
		return columns;
	}
	
	private String getQuery(Set<String> setOfColumnIds, String viewName) {
		
		String query = "";
		
		// Accepts only names starting with pm_st_ in any letter case, followed by letters, digits
		// or underscores; a null or any other name yields an empty query.
		if(viewName == null || !SQL_VIEW.matcher(viewName).matches()) {
			return query;
		}
		
		for(String columnId : setOfColumnIds) {
			// A single rejected column, e.g. one containing a space or a quote, rejects the whole
			// query rather than dropping just that column.
			if(!SQL_IDENTIFIER.matcher(columnId).matches()) {
				return query;
			}
		}
		
		String columns = convertSetOfColumnIdsToString(setOfColumnIds);
		
		// An empty column set produces an empty string here, so no query is built.
		if(!columns.isEmpty()) 
			query = "select " + columns + " from " + viewName;
		
		return query;
	}
	
	private String convertSetOfColumnIdsToString(Set<String> setOfColumnIds) {
		
		StringBuilder columnsBuilder = new StringBuilder();
		
		for(String columnId : setOfColumnIds) {
			
			columnsBuilder.append(columnId).append(SEPARATOR_DB);
		}
		
		String columns = columnsBuilder.toString();
		
		// Every id is followed by a separator, so the last one is cut: {nr_fakt, wartosc_brutto}
		// gives "nr_fakt,wartosc_brutto," and then "nr_fakt,wartosc_brutto", in the set's
		// iteration order.
		if(columns.endsWith(SEPARATOR_DB)) {
			columns = columns.substring(0, columns.length() - 1);
		}
		
		return columns;
	}
	
	private List<Map<String, Object>> getDBDataByQuery(String query) {
		
		// The query string is run as given; it was assembled only from names that getQuery already
		// matched against both patterns.
		SQLBuilder builder = new SQLBuilder();
		
		builder.setQuery(query);
		
		SQLFinder finder = FinderFactory.getSQLFinder(); 

	    List<Map<String, Object>> result = finder.find(builder);
    
		return result;
	}
	
}

/*
 * Checks process data against required-field lists stored in pm_st_pola_wymagane and returns true
 * when a required value is blank. Header checks use rows of type F and look up each variable
 * directly in the process context. Table checks use rows of type T joined to an invoice kind and
 * read values row by row through DynamicTableFunctions. Both return false when no required
 * variables are configured.
 */
package com.valdador.pwfl.util.extension.P0076;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class RequiredDataVeryfier {
	
	private static Logger log = Logger.getLogger(RequiredDataVeryfier.class);
	
	public static final String typZmiennejPola = "F";
	public static final String typZmiennejTabeli = "T";
	
	public static boolean checkInvoiceHeaderData(Map<String, Object> processContextMap){
		
		boolean isEmptyHeaderVariable = false;
		
		String query = "SELECT id_zmiennej FROM pm_st_pola_wymagane WHERE typ_zmiennej = :typ_zmiennej";
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("id_zmiennej", StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new HashMap<>();
		hmWhereCondition.put("typ_zmiennej", typZmiennejPola);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		
		if(listOfMaps.isEmpty()){
			return isEmptyHeaderVariable;
		}
		
		for(Map<String, Object> record : listOfMaps){
			String varValue = (String) record.get("id_zmiennej");
			// The context value is cast to String, so a non-String value for a required variable
			// throws ClassCastException.
			String currentValue = (String) processContextMap.get(varValue);
			if(StringUtils.isBlank(currentValue)){
				isEmptyHeaderVariable = true;
				log.info("Znaleziono pusta wartosc dla naglowka! Odpowiedzialna zmienna to: " + varValue);
				// Stops at the first blank variable, so later blank ones are not logged.
				break;
			}
		}
		
		return isEmptyHeaderVariable;
	}
	
	public static boolean checkInvoiceTableData(Map<String, Object> contextMap, String typFaktury){
		
		boolean isEmptyTableVariable = false;
		
		String query = "SELECT * "
				+ "FROM pm_st_pola_wymagane pw "
				+ "JOIN pm_st_rodzaj_faktury rf ON pw.rodzaj_id=rf.id "
				+ "WHERE rf.typ_faktury ilike :typ_faktury AND "
				+ "pw.typ_zmiennej ilike :typ_zmiennej";
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("id_zmiennej", StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new HashMap<>();
		// Both filters are case-insensitive substring matches, because ilike is used with % on
		// each side. For example, a typFaktury of 'zak' matches any invoice type that contains it.
		hmWhereCondition.put("typ_faktury", "%"+typFaktury+"%");
		hmWhereCondition.put("typ_zmiennej", "%"+typZmiennejTabeli+"%");
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		
		if(listOfMaps.isEmpty()){
			return isEmptyTableVariable;
		}
		
		// A slot whose id_zmiennej is blank stays null, and it is still passed on and checked in
		// each row.
		String[] columnIDs = new String[listOfMaps.size()];
		
		for(int i = 0; i < listOfMaps.size(); i++){
			
			Map<String, Object> record = listOfMaps.get(i);
			String value = (String) record.get("id_zmiennej");
			if(!StringUtils.isBlank(value))
				columnIDs[i] = value;
			
		}
		
		List<Map<String, String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, columnIDs);
		
		for(Map<String, String> row : table){
			
			String columnName;
			
			for(int i = 0; i < columnIDs.length; i++){
				columnName = columnIDs[i];
				if(StringUtils.isBlank(row.get(columnName))){
					isEmptyTableVariable = true;
					log.info("Znaleziono pusta wartosc dla tabeli! Odpowiedzialna zmienna to: " + columnName);
					// The break only ends the scan of the current row, so each later row can log
					// its own blank column. The result stays true once it is set.
					break;
				}
			}
		}
		
		return isEmptyTableVariable;
	}

}

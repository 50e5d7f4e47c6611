/*
 * Offers payment terms from pm_st_warunki_platnosci whose code contains the code given in the
 * criteria, each with a due date computed from the invoice issue date. Both interface methods take
 * that code from kod_warunku_platnosci or planowany_warunek_platn and load all matching rows
 * through getDataFromDB. getDataChooserResult pages the list and getDataChooserResultSize counts
 * it.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractTermsData implements DataChooser {
	
	private final static Logger log = LoggerFactory.getLogger(ContractTermsData.class);
	/**
	 * Static and shared; holds the size of the last result computed by any instance.
	 */
	private static int size;
	

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("*** ContractTermsData - getDataChooserResult ***");
	      
		List<Map<String, String>> results = null;

		try{
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
			String dataWystawieniaZFormularza = mCriteria.get("data_wystawienia_faktur");			
			String kodWarunkuPlatnosci = mCriteria.get("kod_warunku_platnosci");
			String kodPlanowanegoWarunkuPlatnosci = mCriteria.get("planowany_warunek_platn");
			
			// A query runs only when exactly one of the two codes is present. With both or
			// neither, results stays null and the method ends in the null return through the
			// catch.
			if(kodWarunkuPlatnosci != null && kodPlanowanegoWarunkuPlatnosci == null){
				results = getDataFromDB(dataWystawieniaZFormularza, kodWarunkuPlatnosci, formatter);
			}else if(kodWarunkuPlatnosci == null && kodPlanowanegoWarunkuPlatnosci != null){
				results = getDataFromDB(dataWystawieniaZFormularza, kodPlanowanegoWarunkuPlatnosci, formatter);
			}		
			
			size = results.size();
			// The end is clamped to the list size, and a start past the end resets to 0, as in the
			// other choosers.
			int nEndItem = nStartItem + nLimit;
			if (nEndItem > results.size()) {
				nEndItem = results.size();
			}
			if (nStartItem > nEndItem) {
				nStartItem = 0;
			}
			return results.subList(nStartItem, nEndItem);
		}catch(Exception e){
			log.error(e.getMessage(), e);
	    }
		return null;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("*** ContractTermsData - getDataChooserResultSize ***");
		try{
			String kodWarunkuPlatnosci = mCriteria.get("kod_warunku_platnosci");
			String kodPlanowanegoWarunkuPlatnosci = mCriteria.get("planowany_warunek_platn");
			// True when exactly one code is null, matching the two branches of
			// getDataChooserResult; otherwise the count is 0.
			if((kodWarunkuPlatnosci == null) != (kodPlanowanegoWarunkuPlatnosci == null)){
				String kod = kodWarunkuPlatnosci != null ? kodWarunkuPlatnosci : kodPlanowanegoWarunkuPlatnosci;
				return getDataFromDB(mCriteria.get("data_wystawienia_faktur"), kod, DateTimeFormat.forPattern("yyyy-MM-dd")).size();
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return 0;
	}
	

	/**
	 * Metoda pobierajaca dane z DB
	 */
	private static List<Map<String, String>> getDataFromDB(String dataWystawieniaZFormularza,
			String kodWarunkuPlatnosci,
			DateTimeFormatter formatter) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// ilike is a case-insensitive match, and the code is wrapped in % below, so code 30 also
		// matches any code containing 30. Rows whose typwarunku is D are left out.
		String query = "SELECT kod, opis, iloscdni FROM pm_st_warunki_platnosci WHERE typwarunku <> :typwarunku AND kod ilike :kod";
		
		SQLBuilder builder = new SQLBuilder(query);			
		builder.addScalar("kod", StandardBasicTypes.STRING);
		builder.addScalar("opis", StandardBasicTypes.STRING);
		// iloscdni is read as a string and parsed to an int in the loop.
		builder.addScalar("iloscdni", StandardBasicTypes.STRING);
		
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("typwarunku", 'D');
		condition.put("kod", "%" + kodWarunkuPlatnosci + "%");
		

		builder.setParameters(condition);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		
		log.debug("uzupelnianie zmiennych wartosciami");	
		for (Map<String, Object> warunekPlatnosci : listOfMaps) {
			Map<String, String> newMap = new HashMap<String, String>();
			String destDate = null;
			
			// A value that is not an integer throws NumberFormatException, which the callers'
			// catch logs.
			int amountOfDays = Integer.valueOf((String)warunekPlatnosci.get("iloscdni"));
			String code = (String) (warunekPlatnosci.get("kod"));
			String desc = (String) (warunekPlatnosci.get("opis"));
			
			
			if(!StringUtils.isBlank(dataWystawieniaZFormularza)){
				// Joda's DateTime constructor parses the form date string, which is then moved
				// forward by the term's days: iloscdni 14 gives the issue date plus 14 days,
				// formatted yyyy-MM-dd.
				DateTime dataWystawienia = new DateTime(dataWystawieniaZFormularza);
				destDate = dataWystawienia.plusDays(amountOfDays).toString(formatter);
				
			}else{
				// Without an issue date each row still appears, with an empty date.
				destDate = "";
			}
					
			
			newMap.put("kod", code);
			newMap.put("opis", desc);
			newMap.put("date", destDate);		
				
		
			results.add(newMap);			
			log.debug("Kod waluty: {}, opis: {}, termin platnosci: {}", code, desc, destDate);
		}
		return results;
	}
	
	

}

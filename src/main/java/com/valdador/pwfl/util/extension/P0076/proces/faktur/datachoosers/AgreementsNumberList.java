/*
 * Lists, for the seller NIP given in the search criteria, the agreement processes whose indexed
 * nip_kontrahenta equals it, with one row per process. Both interface methods build the whole list
 * through getChoosenAgreementsData, which searches the processes and reads each one's context.
 * getDataChooserResult then cuts a page from that list, and getDataChooserResultSize only counts
 * it, so every call runs the search again.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.datachoosers;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgreementsNumberList implements DataChooser{

	private static final Logger log = LoggerFactory.getLogger(AgreementsNumberList.class);
	/**
	 * Shared by every instance and call; holds the size from the last getDataChooserResult
	 * call in any thread. getDataChooserResultSize counts the rows itself.
	 */
	private static int size;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
		String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
	
		log.trace("*** AgreementsNumberList  ***");
      
		List<Map<String, String>> results = null;
		
		String sellerNIP = mCriteria.get("nip_sprzedawcy");
		// The process_umowy_id custom key is used as the process definition id in the index
		// search.
		String processId = mCustomKeys.get("process_umowy_id");
		
		try{
			
			// A blank seller NIP returns null and sets size to 0 without searching.
			if (!StringUtils.isBlank(sellerNIP)){
				results = getChoosenAgreementsData(processId, sellerNIP);
				
				size = results.size();
				// Clamps the page to the list: with 12 rows, start 10 and limit 5 give end 15,
				// which is cut to 12, so rows 10 to 11 come back. A start of 20 exceeds end 12 and
				// is reset to 0, so rows 0 to 11 come back instead of an exception.
				int nEndItem = nStartItem + nLimit; 
				if(nEndItem > results.size()) nEndItem = results.size();
				if (nStartItem > nEndItem) nStartItem = 0;
				
				return results.subList(nStartItem, nEndItem);
				
			} else {
				size = 0;
				return null;
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
	    }
		return null;
	}
	
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String sellerNIP = mCriteria.get("nip_sprzedawcy");
		if (StringUtils.isBlank(sellerNIP)) return 0;
		try{
			return getChoosenAgreementsData(mCustomKeys.get("process_umowy_id"), sellerNIP).size();
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return 0;
	}

	
	private List<Map<String, String>> getChoosenAgreementsData(String umowy_processDefId, String faktury_NIP){
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		ProcessService processService = ServiceFactory.getProcessService();
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		
		Map<String, Object> indexes = new HashMap<String, Object>();
		indexes.put("nip_kontrahenta", faktury_NIP); 
		
		// Only processes of the given definition whose nip_kontrahenta index matches the NIP are
		// returned.
		List<String> procIds= processFinder.findProcessIdsByIndexes(umowy_processDefId, indexes);
	
		for (String processId: procIds){
	    	Map<String, Object> contextMap = processService.getProcessContext(processId);
	    	List<Map<String, String>> tabelaOsobAkceptujacych = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, Z.idsTabelaOsobAkceptujacychUmowy);
	    	String agreementNumber = (String)contextMap.get("numer_umowy");
	    	Map<String, String> newMap = new HashMap<String, String>();
	    	
			newMap.put("nr_umowy", agreementNumber);
					
	    	
	    	// Each acceptor row adds two entries whose keys come from the row itself: id_zmiennej
	    	// maps to the accepting user and id_loginu_uzytkownika to the login. A later row with
	    	// the same key overwrites an earlier one.
	    	for(Map<String, String> userData: tabelaOsobAkceptujacych){
	    		newMap.put(userData.get("id_zmiennej"),userData.get("uzytkownik_akceptujacy"));
	    		newMap.put(userData.get("id_loginu_uzytkownika"),userData.get("login_uzytkownika"));
	    	}
	    	result.add(newMap);
	    }
	
	return result;

	}
}

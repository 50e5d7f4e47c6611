/*
 * Supplies a dropdown with users, but only when the "lokalizacja_oryginalu" criterion matches one
 * of three fixed values, ignoring case. For any other value it yields no list. When the value
 * matches, both the page fetch and the count go to a new UserChooser, with the same criteria and
 * custom keys passed through unchanged. getDataChooserResultSize works out its count afresh and
 * never reads the static size field.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Klasa zwraca listę pracowników w zależności lokalizacji oryginalu
*/

public class GetUserListByLocalization implements DataChooser{

    private static final Logger log = LoggerFactory.getLogger(GetUserListByLocalization.class);
    /**
     * Static, so one count is shared by every instance and thread; it holds whatever
     * the most recent getDataChooserResult call stored here.
     */
    private static int size = 0;
    
	/*Pobieranie danych do listy rozwijanej użytkownicy*/
    @Override
    public List<Map<String, String>> getDataChooserResult(
            int nStartItem, 
            int nLimit, 
            String sOrderProperty, 
            String sOrder, 
            Map<String, String> mCriteria, 
            Map<String, String> mCustomKeys
    ) {
    	log.trace("*** GetUserListByLocalization - getDataChooserResult ***");
        
    	List<Map<String, String>> results = null;
    	try{
    		String localization = mCriteria.get("lokalizacja_oryginalu");
    		// StringUtils.equalsIgnoreCase is null-safe, so a missing criterion takes the else
    		// branch and does not throw.
    		if(StringUtils.equalsIgnoreCase(localization, "Odbiorca") || 
    		   StringUtils.equalsIgnoreCase(localization, "Inny pracownik") || 
    		   StringUtils.equalsIgnoreCase(localization, "Biuro Zarządu")){
    			UserChooser userChooser = new UserChooser();
    			results = userChooser.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
    			// The count comes from a second query against UserChooser with the same criteria,
    			// and it ignores the paging arguments.
    			size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
    		} else {
    			// results stays null here, so callers get null rather than an empty list for any
    			// other localization.
    			size = 0;
    		}
    	} catch (Exception e){
    		log.error(e.getMessage(), e);
    		// Any exception, for example a null mCriteria, is logged and also ends in null.
    		return null;
    	}
    	
        return results;
    }

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
    	log.trace("*** GetUserListByLocalization - getDataChooserResultSize ***");
    	try{
    		String localization = mCriteria.get("lokalizacja_oryginalu");
    		if(StringUtils.equalsIgnoreCase(localization, "Odbiorca") || 
    		   StringUtils.equalsIgnoreCase(localization, "Inny pracownik") || 
    		   StringUtils.equalsIgnoreCase(localization, "Biuro Zarządu")){
    			return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    		}
    	} catch (Exception e){
    		log.error(e.getMessage(), e);
    	}
		// Also reached after a caught exception, so a failure reads as zero rows.
		return 0;
	}
    
    
}

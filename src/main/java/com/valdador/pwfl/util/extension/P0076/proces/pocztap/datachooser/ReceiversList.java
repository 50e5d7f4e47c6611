/*
 * Builds the entries of a dropdown of outgoing-letter receivers, each a map holding "fullName" and
 * "userName". The receiver logins come from the "lista_odbiorcow" criterion and are turned into
 * rows, de-duplicated and sorted. Each login is then resolved to a full name, and logins no user
 * matches are dropped. After the receivers come the logged-in user (if not already listed), a
 * "Nadawca" entry for the sender, and an "Adresaci" entry that joins every resolved login when
 * there is more than one. getDataChooserResultSize counts by building the whole list with an
 * unbounded page.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.datachooser;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Klasa zwraca listę odbiorców, do których zostało rozesłane pismo wychodzące
*/

public class ReceiversList implements DataChooser {

    private static final Logger log = LoggerFactory.getLogger(ReceiversList.class);
    /**
     * Set to the full list length, before paging, on each successful getDataChooserResult call.
     */
    private static int size = 0;
    /**
     * Used both as the criteria key to read and as the single column id handed to the row
     * converter.
     */
    private static String columnId = "lista_odbiorcow";
    
	/*Pobieranie danych do listy rozwijanej odbiorcy i użytkownikowie*/
    @Override
    public List<Map<String, String>> getDataChooserResult(
            int nStartItem, 
            int nLimit, 
            String sOrderProperty, 
            String sOrder, 
            Map<String, String> mCriteria, 
            Map<String, String> mCustomKeys
    ) {
    	log.trace("*** ReceiversList - getDataChooserResult ***");
        
    	List<Map<String, String>> results = null;
    	Set<String> logins = null;
    	Set<String> users = null;
    	try {
    		results = new ArrayList<Map<String, String>>();
    		logins = new TreeSet<String>();
    		users = new TreeSet<String>();
    		
    		String currentUserName = (String) mCriteria.get("zalogowany_login");
    		// Resolved before the loop and may be null for an unknown login; it is still used as
    		// the label if the user gets appended below.
    		String currentUserFullName = getUserFullNameByUserName(currentUserName);
    		String sender = (String) mCriteria.get("przeslane_przez_login");
    		Map<String, Object> shortContext = new HashMap<String, Object>();
    		shortContext.put(columnId, mCriteria.get(columnId));
    		String[] colId = {columnId};
    		// Only this one column is placed in the context, so the converter sees nothing but the
    		// receiver column.
    		List<String> rows = DynamicTableFunctions.convertFromColumnsToRows(shortContext, colId);
    		
    		// Filter out these same values and sort
			Set<String> filteredRows = new TreeSet<String>();
			// A TreeSet drops repeated logins and orders the rest alphabetically by login, so the
			// original order of the column is not kept.
			for(String row : rows){
				filteredRows.add(row);
			}
			
			// Iteracja po wierszach
			for(String row : filteredRows){
				if(!StringUtils.isBlank(row)){
					Map<String,String> userMap = null;
					String userFullName = getUserFullNameByUserName(row);
					// Logins that match no user are skipped without a trace and take no part in
					// the "Adresaci" option.
					if(userFullName != null){
						userMap = new HashMap<String, String>();
						userMap.put("fullName", userFullName);
						userMap.put("userName", row);
						results.add(userMap);
						logins.add(row);
						users.add(userFullName);
					}
				}
			}
			
			// Sprawdzenie czy aktualny użytkownik został już dodany do listy oraz dodanie nadawcy
			if(!isUserInList(currentUserName, results)){
				addUserToList(currentUserFullName, currentUserName, results);
			}
			// The sender is appended whenever its login is not blank, even if already listed,
			// under the fixed label "Nadawca" rather than a full name.
			addUserToList("Nadawca", sender, results);
			
			// Dodatkowa opcja "Adresaci"
			Map<String,String> allUsers = getAllUsers(logins, users);
			if(allUsers != null){
				results.add(allUsers);
			}
    		
			// Ustawienie ilości wierszy oraz zwrócenie odbiorców
			size = results.size();
			// Example: with 5 entries, start 2 and limit 10, the end is clamped from 12 to 5 and
			// entries 2 to 4 are returned. With start 7, the end is again clamped to 5, start is
			// reset to 0, and all 5 entries come back.
			int nEndItem = nStartItem + nLimit;
			if (nEndItem > results.size()) {
				nEndItem = results.size();
			}
			if (nStartItem > nEndItem) {
				nStartItem = 0;
			}
    		return results.subList(nStartItem, nEndItem);
    	} catch (Exception e){
    		log.error(e.getMessage(), e);
    		// Callers get null on any failure; getDataChooserResultSize turns that into 0.
    		return null;
    	}
    	
    }

    /* Dodawanie użytkownika do listy */
    private void addUserToList(String fullName, String userName, List<Map<String, String>> results){
    	// Blank logins are skipped, while a null fullName is still stored as-is.
    	if(!StringUtils.isBlank(userName)){
			Map<String,String> userMap = new HashMap<String, String>();
			userMap.put("fullName", fullName);
			userMap.put("userName", userName);
			results.add(userMap);
    	}
    }
    
    /* Sprawdzenie czy użytkownik znajduje się już w liście */
    private boolean isUserInList(String userName, List<Map<String, String>> results){
    	for(Map<String,String> userMap : results){
			String currentUserName = userMap.get("userName");
			if(StringUtils.equals(userName, currentUserName)){
				return true;
			}
		}
		return false;
    }
    
    /* Opcja "Adresaci" */
    private Map<String,String> getAllUsers(Set<String> logins, Set<String> users){
    	Map<String,String> allUsersMap = null;
    	if(!logins.isEmpty()){
    		// Requires at least two distinct resolved logins or full names, so a single receiver
    		// gets no aggregate option.
    		if(logins.size() > 1 || users.size() > 1){
    			allUsersMap = new HashMap<String, String>();
        		allUsersMap.put("fullName", "Adresaci");
        		// Joins logins in set order with "|"; for example, {"anowak", "jkowal"} becomes
        		// "anowak|jkowal".
        		allUsersMap.put("userName", getAllUserNamesList(logins));
    		}
    	}
    	return allUsersMap;
    }
    
    private String getAllUserNamesList(Set<String> logins){
    	StringBuilder loginsList = new StringBuilder();
    	for(String login : logins){
    		loginsList.append(login);
    		loginsList.append("|");
    	}
    	// Strips the one trailing separator; for an empty set the builder stays empty and nothing
    	// is removed.
    	if(loginsList.toString().endsWith("|")){
    		loginsList.deleteCharAt(loginsList.length()-1);
    	}
    	return loginsList.toString();
    }

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
    	log.trace("*** ReceiversList - getDataChooserResultSize ***");
		// The count includes the extra current-user, sender and "Adresaci" entries, not just the
		// receivers.
		List<Map<String, String>> results = getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys);
		return results == null ? 0 : results.size();
	}
  
	/* Pobranie użytkownika po loginie */
    private String getUserFullNameByUserName(String userName){
    	UserFinder uf = FinderFactory.getUserFinder();
    	// Returns null when no user has this login; callers use that to skip or leave a label
    	// empty.
    	User user = uf.findByUserName(userName);
    	if(user != null){
    		return user.getFullName();
    	} else {
    		return null;
    	}
    }
}

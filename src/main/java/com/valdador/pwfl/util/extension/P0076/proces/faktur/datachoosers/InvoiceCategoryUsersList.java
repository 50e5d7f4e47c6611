/*
 * Lists users who hold a process role as userName and fullName rows, optionally narrowed to
 * members of the group whose id is the typ_faktury criterion. The role custom key names the role
 * in the form package:process:role. getUsersByRole resolves that role to its users,
 * findUsersByGroup loads the group's users, and the result keeps the role order.
 * getDataChooserResultSize reuses getDataChooserResult over the whole range and counts its rows.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa odpowiedzialna za pobieranie danych kont uzytkownikow ktorzy sa kolejno powiazani z rola dla biezacego procesu oraz grupa uzytkownikow
 */

public class InvoiceCategoryUsersList implements DataChooser {
	
	private final static Logger log = LoggerFactory.getLogger(InvoiceCategoryUsersList.class);
	private static int size;

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("*** InvoiceCategoryUsersList - getDataChooserResult ***");
	      
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		try{
			// A missing role key, or fewer than three colon-separated parts, throws an exception;
			// the generic catch logs it and the method returns null.
			String roleData[] = mCustomKeys.get("role").split(":");
			String packageId = roleData[0];
			String processDefId = roleData[1];
			String roleId = roleData[2];		
			
			if(mCriteria.containsKey("typ_faktury") && !StringUtils.isBlank(mCriteria.get("typ_faktury"))){
				
				String invoiceTypeId = mCriteria.get("typ_faktury");
				List<User> roleUsers = getUsersByRole(roleId, processDefId, packageId);
				List<User> groupUsers = findUsersByGroup(invoiceTypeId);
				
				for(User user : roleUsers){
					// Membership relies on User.equals. If the group was not found, groupUsers is
					// null, this call throws, and the method returns null from the catch.
					if(groupUsers.contains(user)){
						Map<String, String> userMap = new HashMap<String, String>();
						userMap.put("userName", user.getUserName());
						userMap.put("fullName", user.getFullName());			
						results.add(userMap);
					}
				}
				log.debug("Użytkownicy o roli {} należący do grupy {} : {}", roleId, invoiceTypeId, results);
			}else{
				// Without a group id, every user of the role is listed.
				List<User> roleUsers = getUsersByRole(roleId, processDefId, packageId);
				
				for(User user : roleUsers){
					Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("userName", user.getUserName());
					userMap.put("fullName", user.getFullName());			
					results.add(userMap);
				}
				log.debug("Użytkownicy o roli {} : {}", roleId, results);
			}
			
			size = results.size();
			// Clamps the page to the list size; a start beyond the end restarts at 0 rather than
			// throwing.
			int nEndItem = nStartItem + nLimit; 
			if(nEndItem > results.size()) nEndItem = results.size();
			if (nStartItem > nEndItem) nStartItem = 0;
			
			return results.subList(nStartItem, nEndItem);
			
		} catch (PatternSyntaxException e) {
			log.error("Niepoprawny format roli. Prawidlowy format roli to <pakiet>:<proces>:<rola>.");
			return null;
		} catch(Exception e){
			log.error(e.getMessage(),e);
		}
		return null;
	}

	@Override	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("*** InvoiceCategoryUsersList - getDataChooserResultSize ***");	
		// Start 0 with limit Integer.MAX_VALUE gives end Integer.MAX_VALUE, which clamps to the
		// list size, so the whole list is counted; a null result counts as 0.
		List<Map<String, String>> all = getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys);
		return all == null ? 0 : all.size();
	}
	
	
	/**
	 * Metoda zwraca listę kont uzytkownika wedlug roli
	 * @param roleId
	 * @param processDefId
	 * @param packageId
	 * @return lista kont uzytkownika wedlug roli
	 */
	private List<User> getUsersByRole(String roleId, String processDefId, String packageId) {
		List<User> users = null;

		RoleService roleService = ServiceFactory.getRoleService();
		// The role is looked up by package, process definition and role id, and its users are then
		// found by the role's own id from getId.
		Role role = roleService.getRole(packageId, processDefId, roleId);
		UserFinder userFinder = FinderFactory.getUserFinder();
		users = userFinder.findByRoleId(role.getId());

		return users;
	}
	
	/**
	 * Metoda zwraca listę kont uzytkownikow ktorzy sa przypisani do grupy o podanym ID 
	 * @param invoiceTypeId
	 * @return lista kont uzytkownikow grupy lub null, gdy grupy nie znaleziono
	 */
	private List<User> findUsersByGroup(String invoiceTypeId){
		List<User> users = null;
		UserFinder userFinder = FinderFactory.getUserFinder();
		try {
			// A GroupNotFoundException is logged and leaves users null.
			users = userFinder.findByGroup(invoiceTypeId);
		} catch (GroupNotFoundException e) {
			log.error("Wystapil problem podczas wyszukiwania grypu o id={}. Sprawdz czy taka grupa istnieje w systemie.", invoiceTypeId);
			log.error(e.getMessage(),e);
		}
		
		return users;
	}

}

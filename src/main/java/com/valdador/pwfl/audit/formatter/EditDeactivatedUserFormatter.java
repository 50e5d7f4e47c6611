/*
 * Shows changed task assignments of a deactivated user: the user name, then the assignments, both
 * copied as stored.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records changed task assignments of a deactivated user.
 */
public class EditDeactivatedUserFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.DEACTIVATED_USERNAME.toString(), map.get("deactivatedUsername"));
		// Unlike a deactivation, no delegation, notification, report or view users are shown, even
		// if they are stored.
		formattedMap.put(AuditParamsNames.PROCESS_ASSIGNMENT.toString(), map.get("processAssignment"));
		return formattedMap;
	}
}

/*
 * Copies four request values unchanged, in a fixed order, under AuditParamsNames labels.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a delegation: the user, the user the tasks are delegated to, and the period.
 */
public class AddDelegationFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
		formattedMap.put(AuditParamsNames.DELEGATED_USER_NAME.toString(), map.get("delegatedUserName"));
		// dateFrom and dateTo are not parsed, so their format is whatever the request sent; an
		// absent one gives null.
		formattedMap.put(AuditParamsNames.DATE_FROM.toString(), map.get("dateFrom"));
		formattedMap.put(AuditParamsNames.DATE_TO.toString(), map.get("dateTo"));
		return formattedMap;
	}
}

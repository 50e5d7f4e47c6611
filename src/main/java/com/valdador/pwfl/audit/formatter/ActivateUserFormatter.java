/*
 * Copies the userName request value, unchanged or null if absent, under the activated-user label;
 * no lookup is done and no exception is caught.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records the user who was activated again.
 */
public class ActivateUserFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.ACTIVATED_USERNAME.toString(), map.get("userName"));
		return formattedMap;
	}
}

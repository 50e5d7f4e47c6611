/*
 * Copies viewId, amount and actionName unchanged, in that order, into a map keyed by
 * AuditParamsNames names; an absent key gives a null value.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records the acceptance of many tasks at once from a view: the view, their number and the button
 * used.
 */
public class AcceptManyActivitiesFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get("viewId"));
		// amount is kept as the text it arrived as; it is not parsed or checked.
		formattedMap.put(AuditParamsNames.AMOUNT.toString(), map.get("amount"));
		formattedMap.put(AuditParamsNames.BUTTON_NAME.toString(), map.get("actionName"));
		return formattedMap;
	}
}

/*
 * Copies positionId and roleId unchanged as raw ids, with no lookup of names; an absent value is
 * stored as null.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a role given to a position.
 */
public class AddRoleToPositionFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.POSITION_ID.toString(), map.get("positionId"));
		formattedMap.put(AuditParamsNames.ROLE_ID.toString(), map.get("roleId"));
		return formattedMap;
	}
}

/*
 * Copies moduleName and userName unchanged and passes isGroup through the inherited translateFlag,
 * in that order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a module right granted or revoked: the module and the user or group.
 */
public class AddDeleteModuleRightFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.MODULE_NAME.toString(), map.get("moduleName"));
		formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
		// isGroup is the only value converted; if it is absent, it reaches translateFlag as null.
		formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateFlag(map.get("isGroup")));
		return formattedMap;
	}
}

/*
 * Copies userName, passes isGroup through translateFlag, and stores rightName under the system
 * module label, in that order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a system right granted: the user or group and the right.
 */
public class AddSystemProtectionFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
		formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateFlag(map.get("isGroup")));
		// rightName is stored as sent; it is not resolved to a name or checked.
		formattedMap.put(AuditParamsNames.SYSTEM_MODULE_NAME.toString(), map.get("rightName"));
		return formattedMap;
	}
}

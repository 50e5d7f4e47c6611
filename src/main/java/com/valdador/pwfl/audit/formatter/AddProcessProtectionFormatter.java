/*
 * Resolves the process type through putProcess, copies the user name, then passes isGroup and the
 * four process rights through translateFlag, in a fixed order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records rights granted on a process type: the process by name, the user or group and each right
 * as yes/no. Any failed lookup yields an empty map.
 */
public class AddProcessProtectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddProcessProtectionFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putProcess(formattedMap, map.get("procTypeId"));
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
			// Each flag goes through translateFlag on its own; an absent flag reaches it as null.
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateFlag(map.get("isGroup")));
			formattedMap.put(AuditParamsNames.VIEW_PROCESS.toString(), translateFlag(map.get("viewProcess")));
			formattedMap.put(AuditParamsNames.CREATE_PROCESS.toString(), translateFlag(map.get("createProcess")));
			formattedMap.put(AuditParamsNames.DELETE_PROCESS.toString(), translateFlag(map.get("deleteProcess")));
			// statsProcess is the request key for the statistics right.
			formattedMap.put(AuditParamsNames.PROCESS_STATS.toString(), translateFlag(map.get("statsProcess")));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

/*
 * Relabels the stored params of a user deactivation with AuditParamsNames keys in a fixed order:
 * the deactivated user, then the delegation, notification, report and view users, then the moved
 * task assignments.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a deactivated user, the users taking over the work and the moved task assignments.
 */
public class DeactivateUserFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		// Values are copied as stored, with no lookup, and there is no catch; a missing param
		// yields its key with a null value.
		formattedMap.put(AuditParamsNames.DEACTIVATED_USERNAME.toString(), map.get("deactivatedUsername"));
		formattedMap.put(AuditParamsNames.DELEGATION_USER.toString(), map.get("delegationUser"));
		formattedMap.put(AuditParamsNames.NOTIFICATION_USER.toString(), map.get("notificationUser"));
		formattedMap.put(AuditParamsNames.REPORT_USER.toString(), map.get("reportUser"));
		formattedMap.put(AuditParamsNames.VIEW_USER.toString(), map.get("viewUser"));
		formattedMap.put(AuditParamsNames.PROCESS_ASSIGNMENT.toString(), map.get("processAssignment"));
		return formattedMap;
	}
}

/*
 * Shows the notifications a user changed as two entries: the user name, then the stored
 * "notifications" string.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records the notifications a user changed.
 */
public class EditUserNotificationsFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
		// The plural "notifications" param is filed under the NOTIFICATION_NAME key.
		formattedMap.put(AuditParamsNames.NOTIFICATION_NAME.toString(), map.get("notifications"));
		return formattedMap;
	}
}

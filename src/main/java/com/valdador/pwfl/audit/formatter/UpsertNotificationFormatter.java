/*
 * Shows an added or changed notification as eight entries: name, subject, path, condition and
 * value, then the recipient type, the recipient and whether the recipient is the performer.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records an added or changed notification with its recipient.
 */
public class UpsertNotificationFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		// The stored params use short keys such as "name" and "value", which are mapped to
		// NOTIFICATION_ keys here.
		formattedMap.put(AuditParamsNames.NOTIFICATION_NAME.toString(), map.get("name"));
		formattedMap.put(AuditParamsNames.NOTIFICATION_SUBJECT.toString(), map.get("subject"));
		formattedMap.put(AuditParamsNames.NOTIFICATION_PATH.toString(), map.get("path"));
		formattedMap.put(AuditParamsNames.NOTIFICATION_CONDITION.toString(), map.get("condition"));
		formattedMap.put(AuditParamsNames.NOTIFICATION_VALUE.toString(), map.get("value"));
		formattedMap.put(AuditParamsNames.RECIPIENT_TYPE.toString(), map.get("recipientType"));
		formattedMap.put(AuditParamsNames.RECIPIENT.toString(), map.get("recipient"));
		// Only this flag is translated; with no catch, a failure in translateFlag reaches the
		// caller.
		formattedMap.put(AuditParamsNames.IS_RECIPIENT_PERFORMER.toString(), translateFlag(map.get("isRecipientPerformer")));
		return formattedMap;
	}
}

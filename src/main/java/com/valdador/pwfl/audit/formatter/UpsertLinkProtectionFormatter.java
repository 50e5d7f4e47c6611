/*
 * Shows rights on a link granted or changed: the link by name via putLink, the user or group name,
 * the translated group flag and the right level.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records rights on a link granted or changed: the link by name, the user or group and the right
 * level. Any failed lookup yields an empty map.
 */
public class UpsertLinkProtectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UpsertLinkProtectionFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putLink(formattedMap, map.get("linkId"));
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
			// A blank flag shows as the localized false message.
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateFlag(map.get("isGroup")));
			// The right level is copied as stored; only the group flag is translated.
			formattedMap.put(AuditParamsNames.RIGHT_LEVEL.toString(), map.get("rightLevel"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

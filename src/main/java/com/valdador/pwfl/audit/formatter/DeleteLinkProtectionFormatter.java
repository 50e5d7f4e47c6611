/*
 * Shows rights revoked on a link: the link by name through putLink, the user or group name as
 * stored, and the group flag as a localized yes/no.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records rights on a link revoked: the link by name and the user or group. Any failed lookup
 * yields an empty map.
 */
public class DeleteLinkProtectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteLinkProtectionFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putLink(formattedMap, map.get("linkId"));
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
			// translateFlag upper-cases the stored flag, so "true" and "TRUE" both give the same
			// message key.
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateFlag(map.get("isGroup")));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

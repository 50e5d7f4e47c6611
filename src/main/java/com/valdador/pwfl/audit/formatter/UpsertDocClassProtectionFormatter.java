/*
 * Shows rights on a document class granted or changed: the class by name, the user or group, the
 * right level, the add and print permissions and the condition right. The three flags go through
 * translateFlag, while the level and the condition are copied as stored.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records rights on a document class granted or changed: the class by name, the user or group and
 * the rights. Any failed lookup yields an empty map.
 */
public class UpsertDocClassProtectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UpsertDocClassProtectionFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putDocumentClass(formattedMap, map.get("docclassId"));
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), map.get("userName"));
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateFlag(map.get("isGroup")));
			formattedMap.put(AuditParamsNames.RIGHT_LEVEL.toString(), map.get("rightLevel"));
			// A missing add or print flag is shown as the localized false message, not left blank.
			formattedMap.put(AuditParamsNames.ADD_DOCUMENT.toString(), translateFlag(map.get("addDocument")));
			formattedMap.put(AuditParamsNames.PRINT_DOCUMENT.toString(), translateFlag(map.get("printDocument")));
			formattedMap.put(AuditParamsNames.CONDITION_RIGHT.toString(), map.get("conditionRight"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

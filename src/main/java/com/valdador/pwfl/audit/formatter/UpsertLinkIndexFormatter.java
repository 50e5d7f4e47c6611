/*
 * Shows an added or changed link index: the link by name via putLink, then the index name,
 * description, type and values, copied as stored.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records an added or changed index of a link: the link by name and the index. Any failed lookup
 * yields an empty map.
 */
public class UpsertLinkIndexFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UpsertLinkIndexFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// If the link id is missing or not a number, Long.valueOf throws and the catch returns
			// an empty map instead.
			putLink(formattedMap, map.get("linkId"));
			formattedMap.put(AuditParamsNames.LINK_INDEX_NAME.toString(), map.get("indexName"));
			formattedMap.put(AuditParamsNames.LINK_INDEX_DESCR.toString(), map.get("indexDescription"));
			formattedMap.put(AuditParamsNames.LINK_INDEX_TYPE.toString(), map.get("indexType"));
			// Unlike the document class index, no pattern entry is written.
			formattedMap.put(AuditParamsNames.LINK_INDEX_VALUES.toString(), map.get("indexValue"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

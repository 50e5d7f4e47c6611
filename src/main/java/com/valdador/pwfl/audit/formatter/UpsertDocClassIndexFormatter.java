/*
 * Shows an added or changed document class index: the class name first, then the index name,
 * description, type, values and pattern, each copied as stored.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records an added or changed index of a document class; a change gives each value as "old;new".
 * Any failed lookup yields an empty map.
 */
public class UpsertDocClassIndexFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UpsertDocClassIndexFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putDocumentClass(formattedMap, map.get("docclassId"));
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_NAME.toString(), map.get("indexName"));
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_DESCR.toString(), map.get("indexDescription"));
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_TYPE.toString(), map.get("indexType"));
			// Values are copied without splitting, so a changed value keeps both of its parts in
			// one string, such as "A;B".
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_VALUES.toString(), map.get("indexValue"));
			// The stored "indexPattern" is filed under the REGEX key.
			formattedMap.put(AuditParamsNames.REGEX.toString(), map.get("indexPattern"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

/*
 * Shows a deleted document class index: the stored "docclassId" becomes the class name, or stays
 * an id when no class matches, followed by the stored "indexId".
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a deleted index of a document class: the class by name and the index. Any failed lookup
 * yields an empty map.
 */
public class DeleteDocClassIndexFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteDocClassIndexFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// The class lookup runs first, so its entry leads the map; if it throws, the index id
			// is never written and an empty map is returned.
			putDocumentClass(formattedMap, map.get("docclassId"));
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_ID.toString(), map.get("indexId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

/*
 * Resolves the link through the inherited putLink, then copies both index ids unchanged; any
 * exception discards the partial map and returns an empty one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a connection of a link index to a document class index: the link by name and both
 * indexes. Any failed lookup yields an empty map.
 */
public class AddLinkConnectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddLinkConnectionFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putLink(formattedMap, map.get("linkId"));
			// The index ids stay raw ids, not names; only the link is looked up.
			formattedMap.put(AuditParamsNames.LINK_INDEX_ID.toString(), map.get("linkIndexId"));
			// indexId is the request key for the document class index.
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_ID.toString(), map.get("indexId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

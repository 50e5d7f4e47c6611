/*
 * Hands docClassId to the inherited putDocumentClass, which fills the map; on any exception the
 * error is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a created document class by name, from the id the action adds to the params. Any failed
 * lookup yields an empty map.
 */
public class AddDocClassFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddDocClassFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// An absent docClassId is passed on as null.
			putDocumentClass(formattedMap, map.get("docClassId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

/*
 * Shows a created process by the name of its definition, which the shared putProcess lookup finds
 * from the stored "processDefId".
 */
package com.valdador.pwfl.audit.formatter;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a created process by the name of its definition. Any failed lookup yields an empty map.
 */
public class CreateProcessFormatter extends Formatter {

	public static Logger log = Logger.getLogger(CreateProcessFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// Any exception thrown by the lookup is logged below, and the caller gets an empty map
			// rather than a partial one.
			putProcess(formattedMap, map.get("processDefId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

/*
 * Resolves the process and activity names through the inherited putProcessAndActivity and falls
 * back to an empty map on any exception.
 */
package com.valdador.pwfl.audit.formatter;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records the shown history details of an activity: its process and activity by name. Any failed
 * lookup yields an empty map.
 */
public class ActivityDetailsFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ActivityDetailsFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// The keys are read exactly as ProcessId and histActivityId; HashMap lookups are
			// case-sensitive, so processId would not match.
			putProcessAndActivity(formattedMap, map.get("ProcessId"), map.get("histActivityId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

/*
 * Same lookup as for an accepted task but with no button entry: processId and activityId go to the
 * inherited putProcessAndActivity.
 */
package com.valdador.pwfl.audit.formatter;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a suspended or aborted activity: its process and activity by name. Any failed lookup
 * yields an empty map.
 */
public class ActivityStateChangeFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ActivityStateChangeFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putProcessAndActivity(formattedMap, map.get("processId"), map.get("activityId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

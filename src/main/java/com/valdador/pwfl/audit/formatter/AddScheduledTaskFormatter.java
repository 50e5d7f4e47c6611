/*
 * Copies the task's name, class, method, description, category, first run and period unchanged,
 * then passes active and saveHistory through the inherited translateFlag.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a created scheduled task with its settings; the flags as yes/no.
 */
public class AddScheduledTaskFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), map.get("name"));
		formattedMap.put(AuditParamsNames.CLASSNAME.toString(), map.get("className"));
		formattedMap.put(AuditParamsNames.METHOD.toString(), map.get("method"));
		// desc is the request key for the description.
		formattedMap.put(AuditParamsNames.SCHEDULED_TASK_DESCR.toString(), map.get("desc"));
		formattedMap.put(AuditParamsNames.CATEGORY.toString(), map.get("category"));
		// The first run is read from nextRun and stored as the text received.
		formattedMap.put(AuditParamsNames.FIRST_RUN.toString(), map.get("nextRun"));
		formattedMap.put(AuditParamsNames.PERIOD.toString(), map.get("period"));
		// Only these two values are converted; nothing here catches an exception from
		// translateFlag.
		formattedMap.put(AuditParamsNames.ACTIVE.toString(), translateFlag(map.get("active")));
		formattedMap.put(AuditParamsNames.SCHEDULED_TASK_SAVE_HISTORY.toString(), translateFlag(map.get("saveHistory")));
		return formattedMap;
	}
}

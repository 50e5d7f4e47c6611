/*
 * Resolves the process and activity names for an opened activity from the "processKey" and
 * "activityId" request parameters through ActivityDef. It returns them as an ordered map with the
 * process name first; any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class OpenActivityFormatter extends Formatter {

	public static Logger log = Logger.getLogger(OpenActivityFormatter.class);
	/**
	 * This parameter name differs from SaveActivityFormatter, which reads "processId".
	 */
	private final String processIdKey = "processKey";
	private final String activityIdKey = "activityId";

	@Override
	public LinkedHashMap<String,String> format(HashMap<String,String> map) {
		String processId;
		String activityId;
		ActivityDef activityDef = null;
		LinkedHashMap<String,String> formattedMap;
		try{
			processId = map.get(processIdKey);
			activityId = map.get(activityIdKey);
			activityDef = new ActivityDef(processId, activityId);
			formattedMap = new LinkedHashMap<String,String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			return formattedMap;
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String,String>();
		}
	}

}

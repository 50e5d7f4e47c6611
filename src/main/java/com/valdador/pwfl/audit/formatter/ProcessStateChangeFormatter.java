/*
 * For a process state change, maps the "ProcessId" parameter through the Shark admin interface to
 * its definition id and returns the process name from ProcessDef under PROCESS_NAME. Any exception
 * is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class ProcessStateChangeFormatter extends Formatter{
	public static Logger log = Logger.getLogger(ProcessStateChangeFormatter.class);
	private final String processIdKey = "ProcessId";
	
	@Override
	public LinkedHashMap<String,String> format(HashMap<String, String> map) {
		String processId;
		String processDefId;
		ProcessDef processDef = null;
		LinkedHashMap<String,String> formattedMap;
		
		try{
			processId = map.get(processIdKey);
			// The instance id must be turned into a definition id before ProcessDef can resolve
			// the name.
			processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
			processDef = new ProcessDef(processDefId);
			formattedMap = new LinkedHashMap<String,String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
			return formattedMap;
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String,String>();
		}
	}

}

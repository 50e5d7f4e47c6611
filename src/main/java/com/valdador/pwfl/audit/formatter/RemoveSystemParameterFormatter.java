/*
 * Records which system parameter was removed: the "parameterKey" request value goes under
 * SYSTEM_PARAMETER_KEY, or null if absent, and an exception yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class RemoveSystemParameterFormatter extends Formatter{
	private static final Logger log = Logger.getLogger(RemoveSystemParameterFormatter.class);
	private static String SYSTEM_PARAMETER_KEY = "parameterKey";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		String parameterId=null;
		LinkedHashMap<String,String> formattedMap;
		
		try{
			parameterId = map.get(SYSTEM_PARAMETER_KEY);
			formattedMap = new LinkedHashMap<String,String>();
			// This reads the same source key, "parameterKey", as CreateSystemParameterFormatter,
			// so both audits show the key under one name.
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_KEY.toString(), parameterId);
			return formattedMap;
			
		}catch (Exception ex){
			log.error(ex.getMessage(), ex);
			return new LinkedHashMap<String,String>();
		}
	}

}

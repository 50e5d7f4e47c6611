/*
 * Maps the key, type and value of a newly created system parameter from the raw request parameters
 * to AuditParamsNames entries.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class CreateSystemParameterFormatter extends Formatter{
	private static final Logger log = Logger.getLogger(CreateSystemParameterFormatter.class);
	private static String KEY = "parameterKey";
	private static String TYPE = "type";
	private static String VALUE = "value";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		String parameterId=null;
		String type=null;
		String value=null;
		LinkedHashMap<String,String> formattedMap;
		
		try{
			// Missing source keys produce null values. The LinkedHashMap keeps the key, type,
			// value order for display, and any exception yields an empty map.
			parameterId = map.get(KEY);
			type = map.get(TYPE);
			value = map.get(VALUE);
			
			formattedMap = new LinkedHashMap<String,String>();
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_KEY.toString(), parameterId);
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_TYPE.toString(), type);
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_VALUE.toString(), value);
			return formattedMap;
			
		}catch (Exception ex){
			log.error(ex.getMessage(), ex);
			return new LinkedHashMap<String,String>();
		}
	}
}

/*
 * Turns the raw parameters of a system-parameter change into a one-entry ordered map under
 * SYSTEM_PARAMETERS, copying the "changedParameters" value as is.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class ChangeSystemParameterFormatter extends Formatter{
	private static final Logger log = Logger.getLogger(ChangeSystemParameterFormatter.class);
	private static String PARAMS = "changedParameters";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		String params=null;
		LinkedHashMap<String,String> formattedMap;
		
		try{
			// A missing key gives an entry with a null value; the empty map is returned only when
			// an exception is caught.
			params = map.get(PARAMS);
			formattedMap = new LinkedHashMap<String,String>();
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETERS.toString(), params);
			return formattedMap;
			
		}catch (Exception ex){
			log.error(ex.getMessage(), ex);
			return new LinkedHashMap<String,String>();
		}
	}
}

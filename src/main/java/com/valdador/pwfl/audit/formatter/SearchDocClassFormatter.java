/*
 * Records which document class a search used. It reads the class id from the lines[0].varValue
 * parameter and stores the class name when the service finds the class, otherwise the raw id. A
 * missing or non-numeric id makes Long.valueOf throw, which is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class SearchDocClassFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(SearchDocClassFormatter.class);

	private final String documentClassIdKey = "lines[0].varValue";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String documentClassId = params.get(documentClassIdKey);

			LinkedHashMap<String, String> map = new LinkedHashMap<String,String>();
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
			// Exactly one of the name and id entries is written, never both.
			if (documentClass != null) {
				map.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				map.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}

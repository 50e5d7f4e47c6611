/*
 * Copies templateName and templatePath unchanged, in that order, under their AuditParamsNames
 * labels; an absent value is stored as null, with no lookup and no exception handling.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records an added document template: its name and file path.
 */
public class AddDocumentTemplateFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_NAME.toString(), map.get("templateName"));
		formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_PATH.toString(), map.get("templatePath"));
		return formattedMap;
	}
}

/*
 * Shows a deleted document template as one entry, the stored "templateId" under
 * DOCUMENT_TEMPLATE_ID; other params are dropped.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a deleted document template.
 */
public class DeleteDocumentTemplateFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		// No lookup is made, so the raw id is shown whether or not a template of that id exists.
		formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_ID.toString(), map.get("templateId"));
		return formattedMap;
	}
}

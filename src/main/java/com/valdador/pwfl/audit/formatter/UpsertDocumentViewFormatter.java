/*
 * Shows an added or changed document view as its id, name and description, copied as stored with
 * no lookup.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records an added or changed document view.
 */
public class UpsertDocumentViewFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		// Each value is put even when it is missing, so the three keys always appear, possibly
		// with null values.
		formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_ID.toString(), map.get("documentViewId"));
		formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_NAME.toString(), map.get("documentViewName"));
		formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_DESCR.toString(), map.get("documentViewDescr"));
		return formattedMap;
	}
}

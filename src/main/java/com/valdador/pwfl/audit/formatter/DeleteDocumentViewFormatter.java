/*
 * Shows a deleted document view as one entry, the stored "documentViewId" under DOCUMENT_VIEW_ID;
 * other stored params are dropped.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a deleted document view.
 */
public class DeleteDocumentViewFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		// A missing "documentViewId" still yields the key, with a null value.
		formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_ID.toString(), map.get("documentViewId"));
		return formattedMap;
	}
}

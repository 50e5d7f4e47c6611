/*
 * Copies three request values unchanged, in a fixed order, under AuditParamsNames labels, with no
 * lookup.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a new version of a document checked in: the file it replaces, its description and
 * comment.
 */
public class CheckInDocumentFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		// parentFileId, the file being replaced, is recorded under the plain file id label.
		formattedMap.put(AuditParamsNames.FILE_ID.toString(), map.get("parentFileId"));
		formattedMap.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), map.get("description"));
		formattedMap.put(AuditParamsNames.COMMENT.toString(), map.get("comment"));
		return formattedMap;
	}
}

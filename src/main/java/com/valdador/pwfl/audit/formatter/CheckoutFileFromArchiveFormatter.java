/*
 * Shows an archive checkout as one entry, the stored "fileId" under the FILE_ID name; any other
 * stored param is dropped.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a file checked out from the archive.
 */
public class CheckoutFileFromArchiveFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		// With no "fileId" param the key still appears, with a null value.
		formattedMap.put(AuditParamsNames.FILE_ID.toString(), map.get("fileId"));
		return formattedMap;
	}
}

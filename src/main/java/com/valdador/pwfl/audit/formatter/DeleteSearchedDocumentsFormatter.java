/*
 * Shows documents deleted from search results: the class name from the stored "docclassId" via
 * putDocumentClass, then the stored "fileIds" under DELETED_FILES_ID.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records documents deleted from archive search results: the class by name and the files. Any
 * failed lookup yields an empty map.
 */
public class DeleteSearchedDocumentsFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteSearchedDocumentsFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			putDocumentClass(formattedMap, map.get("docclassId"));
			// The "fileIds" value is copied as one string; it is neither split nor resolved to
			// file names.
			formattedMap.put(AuditParamsNames.DELETED_FILES_ID.toString(), map.get("fileIds"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

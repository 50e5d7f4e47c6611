/*
 * Shows changed index values of a document: the class name from "docclassId" via putDocumentClass,
 * then the file id and the stored "indexes" string.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records changed index values of a document: the class by name, the file and the values. Any
 * failed lookup yields an empty map.
 */
public class EditDocumentIndexesFormatter extends Formatter {

	public static Logger log = Logger.getLogger(EditDocumentIndexesFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// A failed class lookup, such as on a non-numeric id, drops the file id and the
			// indexes too.
			putDocumentClass(formattedMap, map.get("docclassId"));
			formattedMap.put(AuditParamsNames.FILE_ID.toString(), map.get("fileId"));
			// All index values arrive as one stored string and are shown without parsing.
			formattedMap.put(AuditParamsNames.INDEXES.toString(), map.get("indexes"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

/*
 * Shows a deleted document class action: putDocumentClass turns the stored "docclassId" into the
 * class name, then the action id is copied as stored.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a deleted action of a document class: the class by name and the action. Any failed lookup
 * yields an empty map.
 */
public class DeleteDocClassActionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteDocClassActionFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// Long.valueOf throws NumberFormatException on a null or non-numeric "docclassId"; the
			// catch then drops the whole map, action id included.
			putDocumentClass(formattedMap, map.get("docclassId"));
			formattedMap.put(AuditParamsNames.DOC_CLASS_ACTION_ID.toString(), map.get("actionId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

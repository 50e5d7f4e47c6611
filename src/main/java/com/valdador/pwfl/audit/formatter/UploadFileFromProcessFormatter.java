/*
 * Shows files uploaded to a task: the process and activity names from the stored ids, then the
 * document class name from "documentClassId", then the description.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records files uploaded to a task: its process and activity by name, the class by name and the
 * description. Any failed lookup yields an empty map.
 */
public class UploadFileFromProcessFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UploadFileFromProcessFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// Both lookups run before the description is added; if either throws, the catch logs
			// it and an empty map is returned.
			putProcessAndActivity(formattedMap, map.get("processId"), map.get("activityId"));
			// This param is "documentClassId", not "docclassId" as in the archive formatters.
			putDocumentClass(formattedMap, map.get("documentClassId"));
			formattedMap.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), map.get("description"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

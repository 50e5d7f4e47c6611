/*
 * Shows a document removed from a task: putProcessAndActivity turns the stored process and
 * activity ids into their names, then the file id is copied as stored.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a document removed from a task: its process and activity by name and the file. Any failed
 * lookup yields an empty map.
 */
public class DeleteDocumentFromProcessFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteDocumentFromProcessFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// That lookup asks the workflow engine and the activity service; a BaseException or
			// any other failure is logged below and yields an empty map.
			putProcessAndActivity(formattedMap, map.get("processId"), map.get("activityId"));
			formattedMap.put(AuditParamsNames.FILE_ID.toString(), map.get("fileId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

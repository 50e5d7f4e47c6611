/*
 * Shows a deleted link connection: putLink turns the stored "linkId" into the link name, or keeps
 * the id under LINK_ID when no link matches, then the connection id follows.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Records a deleted connection of a link: the link by name and the connection. Any failed lookup
 * yields an empty map.
 */
public class DeleteLinkConnectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteLinkConnectionFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// A null or non-numeric "linkId" makes Long.valueOf throw, and the catch then returns
			// an empty map.
			putLink(formattedMap, map.get("linkId"));
			formattedMap.put(AuditParamsNames.LINK_CONNECTION_ID.toString(), map.get("connectionId"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}

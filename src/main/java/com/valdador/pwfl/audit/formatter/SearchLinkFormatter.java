/*
 * Records which link a search used. The id from lines[0].varValue is looked up through the
 * LinkService bean, and the entry holds the link name or, when no link is found, the id. A null or
 * non-numeric id throws in Long.valueOf, so the result is an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class SearchLinkFormatter extends Formatter {

	public static Logger log = Logger.getLogger(SearchLinkFormatter.class);

	private final String linkIdKey = "lines[0].varValue";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String linkId = params.get(linkIdKey);

			LinkedHashMap<String, String> map = new LinkedHashMap<String,String>();
			// The service is fetched from the Spring context on each call rather than held in a
			// field.
			LinkService linkService = (LinkService)SpringContext.getBean(LinkService.class);
			Link link = linkService.getLink(Long.valueOf(linkId));
			if (link != null) {
				map.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				map.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}

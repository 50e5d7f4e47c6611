/*
 * Static helpers for the audit module that format durations, join string arrays, resolve user
 * display names through the Shark workflow engine, parse XML streams into DOM documents and turn
 * HTTP request parameters into a FilterConfig. The methods share no state apart from the logger,
 * so they can be called in any order. Failures are handled per method: durations and user names
 * fall back to a default value, while XML and filter parsing pass their exceptions to the caller.
 */
package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.object.FilterConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AuditTools {

	/**
	 * Only getDurationValue writes to it, when formatting fails.
	 */
	public static Logger log = Logger.getLogger(AuditTools.class);

	/**
	 * Renders a millisecond duration as d:hh:mm:ss.mmm and drops leading units that are zero; for
	 * example, 90061001 gives "1:01:01:01.001" and 125500 gives "2:05.500".
	 */
	public static String getDurationValue(long duration) {

		try {
			// Each unit below days is the total in that unit minus the whole larger units, so
			// hours stays within 0-23, minutes and seconds within 0-59, and milliseconds within
			// 0-999.
			long days = TimeUnit.MILLISECONDS.toDays(duration);
			long hours = TimeUnit.MILLISECONDS.toHours(duration)
					- TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
			long minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
			long seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
			long miliseconds = TimeUnit.MILLISECONDS.toMillis(duration)
					- TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration));

			DecimalFormat twoPlacesFormat = new DecimalFormat("00");
			DecimalFormat threePlacesFormat = new DecimalFormat("000");

			// Only the leading unit is left unpadded, and every unit after it is zero-padded.
			if (days > 0) {
				return days + ":" + twoPlacesFormat.format(hours) + ":" + twoPlacesFormat.format(minutes) + ":"
						+ twoPlacesFormat.format(seconds) + "." + threePlacesFormat.format(miliseconds);
			} else if (hours > 0) {
				return hours + ":" + twoPlacesFormat.format(minutes) + ":" + twoPlacesFormat.format(seconds) + "."
						+ threePlacesFormat.format(miliseconds);
			} else if (minutes > 0) {
				return minutes + ":" + twoPlacesFormat.format(seconds) + "." + threePlacesFormat.format(miliseconds);
			} else if (seconds > 0) {
				return seconds + "." + threePlacesFormat.format(miliseconds);
			} else {

				// Zero and negative durations have no positive unit, so they end up here and give
				// "< 0.001".
				if (miliseconds > 0)
					return "0." + threePlacesFormat.format(miliseconds);
				else
					return "< 0.001";
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Callers get "0" instead of an exception.
			return "0";
		}
	}

	/**
	 * Joins the elements from index 1 onward and always skips the first one; for example,
	 * {"a","b","c"} with "," gives "b,c". An array of length 0 or 1 gives "".
	 */
	public static String joinTabValue(String[] tab, String mark) {

		StringBuilder buf = new StringBuilder("");
		for (int i = 1; i < tab.length; i++) {
			buf.append(tab[i]);
			// The separator goes only between elements, so there is none at the end.
			if (i < tab.length - 1) {
				buf.append(mark);
			}
		}
		return buf.toString();
	}

	/**
	 * Any failure in the workflow engine lookup returns the raw userId, so the caller always gets
	 * something it can show.
	 */
	public static String getUserRealName(String userId) {

		UserGroupAdministration uga = null;
		try {
			uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			return uga.getUserRealName(userId);
		} catch (Exception e) {
			return userId;
		}
	}

	/**
	 * Reads the stream as UTF-8. Parse errors reach the caller, and the reader is closed whether
	 * or not parsing succeeds.
	 */
	public static Document getXMLFromInputStream(InputStream inputStream) throws Exception {

		DocumentBuilderFactory documentBuilderFactory = null;
		InputStreamReader reader = null;
		InputSource inputSource = null;

		try {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			reader = new InputStreamReader(inputStream, "UTF-8");
			inputSource = new InputSource(reader);
			// Stops the non-validating parser from fetching an external DTD.
			documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			// external entities are never resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			Document document = builder.parse(inputSource);
			return document;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Fills only the filter fields whose parameters are present and not blank. Bad dates throw
	 * ParseException, and bad duration numbers throw NumberFormatException.
	 */
	public static FilterConfig buildFilterConfig(HttpServletRequest request) throws ParseException {

		FilterConfig filterConfig = new FilterConfig();
		// Start and stop bounds are parsed in the default time zone, at minute precision, into
		// epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		String auditType = request.getParameter("auditType");
		String auditStartedFrom = request.getParameter("auditStartedFrom");
		String auditStartedTo = request.getParameter("auditStartedTo");
		String auditStoppedFrom = request.getParameter("auditStoppedFrom");
		String auditStoppedTo = request.getParameter("auditStoppedTo");
		String auditDurationFrom = request.getParameter("auditDurationFrom");
		String auditDurationTo = request.getParameter("auditDurationTo");
		String auditSuccess = request.getParameter("auditSuccess");

		filterConfig.setUserId(request.getParameter("userId"));
		filterConfig.setIpAddress(request.getParameter("ipAddress"));
		filterConfig.setThreadId(request.getParameter("threadId"));

		if (StringUtils.isNotBlank(auditType)) {
			// A value such as "A;B" becomes the list [A, B].
			String[] auditTypeSplit = auditType.split(";");
			filterConfig.setAuditTypes(buildAuditTypesList(auditTypeSplit));
		}

		if (StringUtils.isNotBlank(auditStartedFrom)) {
			filterConfig.setAuditStartedFrom(sdf.parse(auditStartedFrom).getTime());
		}

		if (StringUtils.isNotBlank(auditStartedTo)) {
			filterConfig.setAuditStartedTo(sdf.parse(auditStartedTo).getTime());
		}

		if (StringUtils.isNotBlank(auditStoppedFrom)) {
			filterConfig.setAuditStoppedFrom(sdf.parse(auditStoppedFrom).getTime());
		}

		if (StringUtils.isNotBlank(auditStoppedTo)) {
			filterConfig.setAuditStoppedTo(sdf.parse(auditStoppedTo).getTime());
		}

		if (StringUtils.isNotBlank(auditDurationFrom)) {
			filterConfig.setAuditDurationFrom(Long.parseLong(auditDurationFrom));
		}

		if (StringUtils.isNotBlank(auditDurationTo)) {
			filterConfig.setAuditDurationTo(Long.parseLong(auditDurationTo));
		}

		// "AUDIT_ALL" leaves success unfiltered. Any other value counts as true only if it is
		// "true" in any letter case, and otherwise as false.
		if (StringUtils.isNotBlank(auditSuccess) && auditSuccess.compareTo("AUDIT_ALL") != 0) {
			filterConfig.setAuditSuccess(Boolean.parseBoolean(auditSuccess));
		}

		return filterConfig;
	}

	/**
	 * Copies the split values into a mutable list and keeps their order and duplicates.
	 */
	private static List<String> buildAuditTypesList(String[] auditTypesTable) {

		List<String> auditTypes = new ArrayList<String>();

		for (String auditType : auditTypesTable) {
			auditTypes.add(auditType);
		}

		return auditTypes;
	}
}

/*
 * Copies the name, description, view id and query unchanged and converts the two result options
 * through translateFlag, keeping a fixed order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records a report saved from a view or an SQL query: its name, description, options, view and
 * query.
 */
public class AddViewSqlReportFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.REPORT_NAME.toString(), map.get("reportName"));
		formattedMap.put(AuditParamsNames.REPORT_DESCR.toString(), map.get("reportDescr"));
		// showFormOnResult and canFilterResult are the request keys for the two options.
		formattedMap.put(AuditParamsNames.REPORT_SHOW_FORM.toString(), translateFlag(map.get("showFormOnResult")));
		formattedMap.put(AuditParamsNames.REPORT_CAN_FILTER.toString(), translateFlag(map.get("canFilterResult")));
		formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get("viewId"));
		// An absent sqlQuery or viewId is stored as null.
		formattedMap.put(AuditParamsNames.QUERY.toString(), map.get("sqlQuery"));
		return formattedMap;
	}
}

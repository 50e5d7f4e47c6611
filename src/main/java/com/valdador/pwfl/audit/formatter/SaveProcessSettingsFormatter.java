/*
 * Turns the raw request parameters of a process-settings save into an ordered audit map keyed by
 * AuditParamsNames. format reads the process id and eight flag parameters. It puts the process
 * name from a ProcessDef built on that id first, then each flag passed through
 * translateBooleanValue, which uses getBooleanValue to default blank flags. The map's insertion
 * order fixes the order of the audit entries. Any exception is logged and an empty map is returned
 * instead of a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveProcessSettingsFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(SaveProcessSettingsFormatter.class);
	
	private final String processDefIdKey = "procTypeId";
	private final String acceptTaskWithPasswordKey = "acceptTaskWithPassword";
	private final String showDocumentsPanelKey = "showDocumentsPanel";
	private final String showInfoPanelKey = "showInfoPanel";
	private final String showDescriptionPanelKey = "showDescriptionPanel";
	private final String showHistoryPanelKey = "showHistoryPanel";
	private final String showMapPanelKey = "showMapPanel";
	private final String futureTasksKey = "futureTasks";
	private final String notifsKey = "notifs";
	
	/**
	 * A missing flag key is not an error: params.get yields null and getBooleanValue turns it into
	 * FALSE.
	 */
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String processDefId = params.get(processDefIdKey);
			String acceptTaskWithPassword = params.get(acceptTaskWithPasswordKey);
			String showDocumentsPanel = params.get(showDocumentsPanelKey);
			String showInfoPanel = params.get(showInfoPanelKey);			
			String showDescriptionPanel = params.get(showDescriptionPanelKey);
			String showHistoryPanel = params.get(showHistoryPanelKey);
			String showMapPanel = params.get(showMapPanelKey);
			String futureTasks = params.get(futureTasksKey);
			String notifs = params.get(notifsKey);
			
			// The process name comes from ProcessDef; if building it or reading the name throws,
			// the catch below drops every flag too and the result is empty.
			ProcessDef processDef = new ProcessDef(processDefId);
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
			map.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
			map.put(AuditParamsNames.ACCEPT_TASK_WITH_PASSWORD.toString(), translateBooleanValue(acceptTaskWithPassword, locale));
			map.put(AuditParamsNames.SHOW_DOCUMENTS_PANEL.toString(), translateBooleanValue(showDocumentsPanel, locale));
			map.put(AuditParamsNames.SHOW_INFO_PANEL.toString(), translateBooleanValue(showInfoPanel, locale));
			map.put(AuditParamsNames.SHOW_DESCRIPTION_PANEL.toString(), translateBooleanValue(showDescriptionPanel, locale));
			map.put(AuditParamsNames.SHOW_HISTORY_PANEL.toString(), translateBooleanValue(showHistoryPanel, locale));
			map.put(AuditParamsNames.SHOW_MAP_PANEL.toString(), translateBooleanValue(showMapPanel, locale));
			map.put(AuditParamsNames.FUTURE_TASKS.toString(), translateBooleanValue(futureTasks, locale));
			map.put(AuditParamsNames.NOTIFS.toString(), translateBooleanValue(notifs, locale));
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
	
	/**
	 * Builds a message key from the flag and resolves it for the locale: "true" becomes
	 * AUDIT_PARAM_VALUE_TRUE, and a missing flag becomes AUDIT_PARAM_VALUE_FALSE. Any other text,
	 * such as "on", is looked up as AUDIT_PARAM_VALUE_ON as it stands.
	 */
	private String translateBooleanValue(String value, Locale locale){
		value = getBooleanValue(value);
		return MessageHelper.getMessage("AUDIT_PARAM_VALUE_"+value.toUpperCase(), locale);
	}
	
	/**
	 * Blank means null, empty or whitespace only; such values count as FALSE, so the toUpperCase
	 * call in translateBooleanValue never receives null.
	 */
	private String getBooleanValue(String paramValue){
		if(StringUtils.isBlank(paramValue)){
			return "FALSE";	
		} else {
			return paramValue;
		}
	}

}

/*
 * Base of the audit param formatters: format maps the stored params of an audit to ordered display
 * entries, and subclasses override it per audit type. The protected helpers resolve ids to names:
 * document classes and links through their services, processes and activities through ProcessDef
 * and ActivityDef. translateFlag turns a flag into a localized message. Helpers only add entries,
 * so the order of calls sets the display order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Shows the params of an audit as they were stored. The formatter of an audit type names its params with
 * AuditParamsNames and resolves ids to names with the lookups below.
 */
public class Formatter {

	/**
	 * Keeps every stored param under its stored key, in the iteration order of the given HashMap,
	 * which HashMap does not define.
	 */
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		return new LinkedHashMap<String, String>(map);
	}

	/** The document class by name, or by its id when there is no class of that id. */
	protected void putDocumentClass(LinkedHashMap<String, String> formattedMap, String documentClassId) {
		// Long.valueOf throws NumberFormatException on a null or non-numeric id before any lookup;
		// the subclasses that call this catch it and return an empty map.
		DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(documentClassId));
		if (documentClass != null) {
			formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
		} else {
			formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
		}
	}

	/** The link by name, or by its id when there is no link of that id. */
	protected void putLink(LinkedHashMap<String, String> formattedMap, String linkId) {
		Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
		if (link != null) {
			formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
		} else {
			formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
		}
	}

	protected void putProcess(LinkedHashMap<String, String> formattedMap, String processDefId) {
		// Unlike putDocumentClass, this has no fallback to the id; whatever ProcessDef throws
		// reaches the caller.
		formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), new ProcessDef(processDefId).getProcessName());
	}

	protected void putProcessAndActivity(LinkedHashMap<String, String> formattedMap, String processId, String activityId)
			throws BaseException {
		// One ActivityDef supplies both names, so the process entry always comes before the
		// activity entry.
		ActivityDef activityDef = new ActivityDef(processId, activityId);
		formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
		formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
	}

	/** A flag as a localized yes/no; a blank flag counts as "FALSE". */
	protected String translateFlag(String value) {
		// Blank means null, empty or whitespace only. For example, "true" gives the key
		// "AUDIT_PARAM_VALUE_TRUE", and "  " gives "AUDIT_PARAM_VALUE_FALSE"; the upper-casing
		// uses the default locale.
		String flag = StringUtils.isBlank(value) ? "FALSE" : value.toUpperCase();
		// The message is resolved in the current thread's locale as held by Spring's
		// LocaleContextHolder.
		return MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(flag), LocaleContextHolder.getLocale());
	}
}

/*
 * Builds an ordered audit map for a saved search view: its id, name and description are copied as
 * sent, followed by three flags turned into localized texts. validateBooleanParam first defaults
 * blank flags so that each message key can be built. Any failure is logged and yields an empty
 * map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveViewFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(SaveViewFormatter.class);
	
	private final String viewIdKey = "viewId";
	private final String nameKey = "searchViewName";
	private final String descriptionKey = "searchViewDescr";
	private final String showFormOnResultKey = "showFormOnResult";
	private final String showSearchResultOnResultKey = "showSearchResultOnResult";
	private final String acceptManyTasksKey = "acceptManyTasks";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try{
			String viewName = params.get(nameKey);
			String viewDescription = params.get(descriptionKey);
			String showForm = params.get(showFormOnResultKey);
			String showSearchResult = params.get(showSearchResultOnResultKey);
			String acceptManyTasks = params.get(acceptManyTasksKey);

			    // Defaulting must run before the toUpperCase calls below; a null flag would
			    // otherwise throw, and the catch would empty the whole result.
			    showForm = validateBooleanParam(showForm);
				showSearchResult = validateBooleanParam(showSearchResult);
				acceptManyTasks = validateBooleanParam(acceptManyTasks);
				
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
			// Id, name and description are stored unchanged and are null when their keys are
			// absent.
			map.put(AuditParamsNames.VIEW_ID.toString(), params.get(viewIdKey));
			map.put(AuditParamsNames.VIEW_NAME.toString(), viewName);
			map.put(AuditParamsNames.VIEW_DESCR.toString(), viewDescription);
			// Key example: showForm "false" resolves AUDIT_PARAM_VALUE_FALSE in the current
			// request locale.
			map.put(AuditParamsNames.VIEW_SHOW_FORM.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_"+showForm.toUpperCase(), locale));
			map.put(AuditParamsNames.VIEW_SHOW_SEARCH.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_"+showSearchResult.toUpperCase(), locale));
			map.put(AuditParamsNames.VIEW_ACCEPT_MANY_TASKS.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_"+acceptManyTasks.toUpperCase(), locale));
			return map;
		} catch (Exception e){
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

	/**
	 * Returns FALSE for null, empty or whitespace-only input and the value itself otherwise,
	 * without checking that it is true or false.
	 */
	private String validateBooleanParam(String param) {
		if(StringUtils.isBlank(param)){
			return "FALSE";
		}
		return param;
	}
	
}

/*
 * Formats the parameters of a scheduled-task edit for an audit record. The task is named by its
 * name when ScheduledTasksTableDAO finds it by numeric id, otherwise by the raw id. When a
 * property was edited, its localized label and a display form of the new value are added.
 * translateProperty and formatValue branch on the same property names and use the current
 * LocaleContextHolder locale, and any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class ManageScheduledTaskFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ManageScheduledTaskFormatter.class);
	private final String idKey = "id";
	private final String propertyKey = "property";
	private final String valueKey = "value";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		String id;
		String property;
		String value;
		LinkedHashMap<String, String> formattedMap;
		ScheduledTasksTable scheduledTask;
		try {
			id = map.get(idKey);
			property = map.get(propertyKey);
			value = map.get(valueKey);
			// Long.valueOf throws NumberFormatException on a null or non-numeric id, which the
			// catch turns into an empty map.
			scheduledTask = ScheduledTasksTableDAO.get(Long.valueOf(id));
			formattedMap = new LinkedHashMap<String, String>();
			if (scheduledTask != null) {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), scheduledTask.getName());
			} else {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ID.toString(), id);
			}
			
			// A blank property leaves only the task entry in the map.
			if (StringUtils.isNotBlank(property)) {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PROPERTY.toString(), translateProperty(property));
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PROPERTY_VALUE.toString(),formatValue(property, value));
			}
			return formattedMap;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

	/**
	 * Known property names map to fixed message keys. "paramN" becomes the Parametr message, a
	 * space and N, so "param3" gives that label followed by " 3"; unknown names are returned
	 * unchanged.
	 */
	private String translateProperty(String property) {
		Locale locale = LocaleContextHolder.getLocale();
		if (StringUtils.equals(property, "name")) {
			return MessageHelper.getOptionalMessage("Nazwa_zadania_zaplanowanego", locale, new Object[] {});
		} else if (StringUtils.equals(property, "desc")) {
			return MessageHelper.getOptionalMessage("Opis_zadania_zaplanowanego", locale, new Object[] {});
		} else if (StringUtils.equals(property, "nextRun")) {
			return MessageHelper.getOptionalMessage("Data_nastepnego_uruchomienia", locale, new Object[] {});
		} else if (StringUtils.equals(property, "active")) {
			return MessageHelper.getOptionalMessage("Aktywne", locale, new Object[] {});
		} else if (StringUtils.equals(property, "saveHistory")) {
			return MessageHelper.getOptionalMessage("Zapisuj_historie_wykonywania", locale, new Object[] {});
		} else if (StringUtils.equals(property, "period")) {
			return MessageHelper.getOptionalMessage("Okres_powtorzen", locale, new Object[] {});
		} else if (StringUtils.startsWith(property, "param")) {
			// The text after "param" must parse as an integer; "param" alone or "paramX" throws
			// here, and format then returns an empty map.
			Integer position =  new Integer(property.substring("param".length()));
			return MessageHelper.getOptionalMessage("Parametr", locale, new Object[] {}) + " " + position;
		}  else {
			return property;
		}
		
	}

	/**
	 * For nextRun each "T" becomes a space. For saveHistory a blank value counts as FALSE and the
	 * upper-cased value picks the message, e.g. "true" looks up AUDIT_PARAM_VALUE_TRUE. For period
	 * the unit is appended, e.g. "60000" gives "60000 ms"; other values pass through.
	 */
	private String formatValue(String property, String value) {
		if (StringUtils.equals(property, "nextRun")) {
			// A null value throws here, which ends in an empty map from format.
			return value.replace("T", " ");
		} else if( StringUtils.equals(property, "saveHistory")) {
			Locale locale = LocaleContextHolder.getLocale();
			if (StringUtils.isBlank(value)) {
				value = "FALSE";
			}
			return MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(value.toUpperCase()), locale, new Object[] {});
		} else if( StringUtils.equals(property, "period")) {
			return value + " ms";
		} else {
			return value;
		}
	}

}

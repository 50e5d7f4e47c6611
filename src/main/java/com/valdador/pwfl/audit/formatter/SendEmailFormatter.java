/*
 * Turns the raw parameters of an email-sending audit entry into an ordered map of display labels
 * to values. format copies recipient and subject first, then helpers add the process and activity
 * names from the workflow definition, a localized scheduled task name and the error message, each
 * only when its input is non-blank. The LinkedHashMap's insertion order fixes the order of the
 * fields. Any exception is logged and an empty map is returned instead of a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class SendEmailFormatter extends Formatter {
	public static Logger log = Logger.getLogger(CreateProcessFormatter.class);

	private final String processDefIdKey = "processId";
	private final String activityIdKey = "activityId";
	private final String scheduledTaskNameKey = "scheduledTaskName";
	private final String errorMessageKey = "errorMessage";
	private final String recipientKey = "recipient";
	private final String subjectKey = "subject";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// Recipient and subject are put even when missing from the input, so both keys are
			// always present, possibly with null values.
			formattedMap.put(AuditParamsNames.RECIPIENT.toString(), map.get(recipientKey));
			formattedMap.put(AuditParamsNames.EMAIL_SUBJECT.toString(), map.get(subjectKey));
			
			putProcessAndActivity(map, formattedMap);
			putScheduledTaskName(map, formattedMap);
			putErrorMessage(map, formattedMap);
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

	private void putProcessAndActivity(HashMap<String, String> map, LinkedHashMap<String, String> formattedMap) {
		String processDefId = map.get(processDefIdKey);
		if(StringUtils.isNotBlank(processDefId)) {
			WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), workflowProcess.getName());
			String activityId = map.get(activityIdKey);
			// The activity is resolved only within the process found above, so an activity id
			// without a process id is ignored.
			if(StringUtils.isNotBlank(activityId)) {
				formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), workflowProcess.getActivity(activityId).getName());
			}
		}
	}

	private void putScheduledTaskName(HashMap<String, String> map, LinkedHashMap<String, String> formattedMap) {
		String scheduledTaskName = map.get(scheduledTaskNameKey);
		if(StringUtils.isNotBlank(scheduledTaskName)) {
			// The stored value is used as a message key and translated in the locale bound to the
			// current thread.
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), MessageHelper.getMessage(scheduledTaskName, LocaleContextHolder.getLocale()));
		}
	}

	private void putErrorMessage(HashMap<String, String> map, LinkedHashMap<String, String> formattedMap) {
		String errorMessage = map.get(errorMessageKey);
		if(StringUtils.isNotBlank(errorMessage)) {
			// Copied as given, without translation.
			formattedMap.put(AuditParamsNames.ERROR_MESSAGE.toString(), errorMessage);
		}
	}

}

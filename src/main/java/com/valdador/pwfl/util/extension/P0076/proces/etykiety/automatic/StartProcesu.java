/*
 * Writes the current week of the year, as a string, into the process context under "tydzien". The
 * week comes from a Calendar in the default locale and time zone, so the week number for a given
 * date depends on those settings.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * 
 * @ToolAgentClass(setoriginator=true, ignorestatus=true)
 *
 */
public class StartProcesu {
	public static Logger log = Logger.getLogger(StartProcesu.class);

	/**
	 * 
	 * @param activityId
	 * @ToolAgentParam(formalparam="activityId", actualparament="activityId",
	 *                 fieldtype="NONE")
	 * 
	 * @param processId
	 * @ToolAgentParam(formalparam="processId", actualparament="processId",
	 *                 fieldtype="NONE")
	 * @throws Exception
	 */

	public static void execute(AppParameter activityId, AppParameter processId)
			throws Exception
	{
		log.trace("*** StartProcesu application ***");
		try {
			String sProcessId = (String) processId.the_value;

			ProcessService processService = ServiceFactory.getProcessService();

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);

			Calendar current = Calendar.getInstance();
			// For example, a date in the first week of the year gives "1"; the value is at most
			// 53.
			int week = current.get(Calendar.WEEK_OF_YEAR);

			processContextMap.put("tydzien", String.valueOf(week));
			// The whole context map is written back; any exception is logged and rethrown to the
			// workflow engine.
			processService.setProcessContext(sProcessId, processContextMap);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		return;
	}
}

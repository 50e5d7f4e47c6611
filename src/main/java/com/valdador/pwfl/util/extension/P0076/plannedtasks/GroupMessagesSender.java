/*
 * For each member of a named user group, reads the workflow tasks assigned to that user and splits
 * them by the process definitions given in a parameter. The per-definition tables go to
 * GroupNotificationEmailSender, which sends one e-mail to the user's name. Each task row becomes a
 * string map of its activity context plus task name and creation time. Any exception for one user
 * is logged at debug level and rethrown, so the remaining users are not processed.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.GroupNotificationEmailSender;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;

public class GroupMessagesSender extends AbstractAdvancedTask{
	
	private volatile double progress = 0; //zmienna używana do wyświetlania paska postępu
	
	/**
	 * These names are put into the query and then used as keys to read each returned row, so both
	 * uses must match the view's columns.
	 */
	private final String ACTIVITY_ID_COLUMN = "activityid";
	private final String PROCESS_ID_COLUMN = "processid";
	/**
	 * Keys added to every context map; a context variable with the same name is overwritten.
	 */
	private final String TASKNAME_ID_ADDITIONAL="taskname";
	private final String CREATEDATE_ID_ADDITIONAL="createdate";
	
	final private String QUERY_PW_TASKS_PATTERN = "SELECT DISTINCT (%s), (%s) FROM pm_st_v_zadania_w_workflow"
			+ " WHERE userid=:userid";
	
	@AdvancedTask(name = "Wysyłanie powiadomień mailowych do wybranej grupy użytkownikow systemu z listą zadań dla kilku typów procesów.", 
			description="Wysyłanie powiadomień mailowych do wybranej grupy użytkownikow systemu z listą zadań do realizacji z podziałem na typy procesów.", 
			translator=AdvancedTask.Translator.I18N)
	public void setInputParameters(@TaskParam(name="Ścieżka do szablonu powiadomienia zbiorczego", 
		description="Plik ze zmiennymi w formacie @id_zmiennej@ dla wybranych typów procesów") final String templatePath, 
		@TaskParam (name="Lista identyfikatorów procesów.", 
		description="Przykład: id_def_procesu1;id_def_procesu2") final String processDefIds,
		@TaskParam(name="Nazwa grupy użytkowników powiadomień zbiorczych", 
		description="Nazwa grupy ustawianej w systemie z użytkownikami, którzy będą otrzymywać powiadomienie zbiorcze.")final String groupName,
		@TaskParam(name="Temat powiadomienia zbiorczego", 
		description="Temat powiadomienia e-mail.")final String subject) throws GroupNotFoundException, MessagingException, IOException,
	IllegalArgumentException {
		int currentAmountOfReceivers=0;
		int allReceiversCount=0;
		try {
			//Walidacja listy definicji procesów
			Set<String> processDefIdsSet = getProcessDefIds(processDefIds);
			//Pobranie listy użytkowników, którzy powinni otrzymać powiadomienia dla grupy
			Set<User> users = GroupNotificationEmailSender.getUsersByGroups(groupName);
			allReceiversCount = users.size();
			for(User receiver : users) {
				// The task list is read once per user and scanned again for every definition.
				List<Map<String, Object>> tasksData = getTasksToExecute(receiver);
				List<Map<String, String>>[] ctxTableDataArray = getCtxTableDataArray(processDefIdsSet, tasksData);
				GroupNotificationEmailSender gnes = new GroupNotificationEmailSender(ctxTableDataArray);
				gnes.sendNotification(subject, receiver.getUserName(), templatePath);
				currentAmountOfReceivers++;
				// With 5 users progress goes 0.2, 0.4 and so on; an exception leaves it at the
				// last completed user, and an empty group skips the loop.
				progress = ((double)currentAmountOfReceivers) / allReceiversCount; //aktualizacja paska postępu
			}
		} catch (GroupNotFoundException gnfe) {
			taskLog.debug("Nie znaleziono grupy o nazwie: " + groupName);
			throw gnfe;
		} catch (MessagingException me) {
			taskLog.debug(me.getMessage());
			throw me;
		} catch (IOException ioe) {
			taskLog.debug(ioe.getMessage());
			throw ioe;
		} catch (IllegalArgumentException iae) {
			taskLog.debug(iae.getMessage());
			throw iae;
		}
	}
	
	/**
	 * The order of the array follows the order of the definitions in the parameter, the order of
	 * the template's tables that GroupNotificationEmailSender fills.
	 */
	private List<Map<String, String>>[] getCtxTableDataArray(Set<String> processDefIdsSet,
			List<Map<String, Object>> tasksData) {
		int definitionsAmount = processDefIdsSet.size();
		// The LinkedHashSet built by getProcessDefIds keeps the parameter order here, so index i
		// belongs to the i-th definition.
		String[] pDefArray = processDefIdsSet.stream().toArray(String[]::new);
		// Every index gets a list, which is empty when no task matches that definition.
		List<Map<String, String>>[] ctxTableDataArray = new List[definitionsAmount];
		for (int i = 0; i < definitionsAmount; i++) {
			ctxTableDataArray[i] = getTasksData(pDefArray[i], tasksData);
		}
		return ctxTableDataArray;
	}

	/**
	 * A task belongs to a definition when its process id ends with the definition id, so
	 * "abc_def1" matches "def1". Tasks with a null context are skipped. String.valueOf turns each
	 * context value into text, so a null value becomes "null".
	 */
	private List<Map<String, String>> getTasksData(String processDefId, List<Map<String, Object>> tasksData) {
		List<Map<String, String>> ctxTableData = new ArrayList<>();
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ActivityService as = ServiceFactory.getActivityService();
		tasksData.forEach(task->{
			String processId  = (String) task.get(PROCESS_ID_COLUMN);
			String activityId  = (String) task.get(ACTIVITY_ID_COLUMN);
			if (StringUtils.endsWith(processId, processDefId)) {
				Activity activity = as.getActivity(processId, activityId);
				Date activityCreatedDate = activity.getCreatedTime();
				String createdTime = dt.format(activityCreatedDate);
				String taskName = activity.getName();
				//Pobranie kontekstu workflow
				Map<String,Object> context = as.getActivityContext(processId, activityId);
				if(context!=null) {
					Map<String,String> ctx = context.entrySet()
				            .stream()
				            .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
					ctx.put(TASKNAME_ID_ADDITIONAL, taskName);
					ctx.put(CREATEDATE_ID_ADDITIONAL, createdTime);
					ctxTableData.add(ctx);
				}
			}			
		});
		return ctxTableData;
	}

	/**
	 * Blank input throws IllegalArgumentException. Splitting on ";" drops empty tokens without
	 * trimming, and the LinkedHashSet removes repeats in first-seen order: "d1;;d2;d1" gives [d1,
	 * d2].
	 */
	private Set<String> getProcessDefIds(String processDefIds) {
		if (StringUtils.isBlank(processDefIds)) {
			throw new IllegalArgumentException("Brak definicji procesów w parametrze wejściowym.");
		}
		String[] sPDefIds = StringUtils.split(processDefIds, ";");
		Set<String> definitions = Arrays.stream(sPDefIds).collect(Collectors.toCollection(LinkedHashSet::new));
		return definitions;
	}

	/**
	 * Binds the user name to :userid; DISTINCT keeps one row per activity and process id pair.
	 */
	private List<Map<String, Object>> getTasksToExecute(User receiver) {
		String query = String.format(QUERY_PW_TASKS_PATTERN, ACTIVITY_ID_COLUMN, PROCESS_ID_COLUMN);
		SQLBuilder builder = new SQLBuilder(query);
		Map<String, Object> condition = new HashMap<>();
		condition.put("userid", receiver.getUserName());
		builder.setParameters(condition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		return finder.find(builder);
	}

	public Double getProgress() {
		return progress;
	}

}

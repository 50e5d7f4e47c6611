/*
 * Static helpers for the comment event handlers: finding a user's running activity, rebuilding an
 * activity's comment rows from its form context, and inserting one timestamped comment row.
 * saveComments reads the receivers column and the comment columns from the activity context and
 * keeps the rows of one activity. It has SaveComments clear the stored rows, then writes each kept
 * row back, fanning out rows marked "Adresaci" to every receiver.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.scripts;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.servlet.extension.P0076.proces.pocztap.SaveComments;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SaveStateOfCommentTable;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class CommentTableScriptTools {
	
	/**
	 * Rebuilds the stored comment rows of one activity from its current form context: old rows but
	 * the protected action's are deleted first, then every other row of that activity is inserted again.
	 */
	public static void saveComments(String processId, String activityId, String userName) {
		
		ActivityService as = ServiceFactory.getActivityService();
		Map<String, Object> contextMap = as.getActivityContext(processId, activityId);

		// Najpierw wyciągam listę adresatów AKTUALNIE dodanych/istniejących w zadaniu
		
		Set<String> receiversList = new TreeSet<>();
		// Only column 1 of receivers_table_columns is read, as a flat list of strings.
		List<String> receivers = DynamicTableFunctions.convertFromColumnsToRows(contextMap, new String[]{SaveStateOfCommentTable.receivers_table_columns[1]});
		
		// Blank values and the acting user are dropped, and the TreeSet sorts and removes
		// duplicates. For example, [b, "", u, a, b] with userName u gives {a, b}.
		for (String receiver : receivers) {
			if(!StringUtils.isBlank(receiver) && !StringUtils.equals(userName, receiver))  {
				receiversList.add(receiver);
			}
		}
		
		
		
		// teraz wyciągam wpisy dla bieżącego zadania
		
		List<Map<String, String>> rows = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, SaveStateOfCommentTable.pm_st_v_komentarze_columns);
		// Comments of other activities in the same context are left out, so they are not rewritten
		// here.
		List<Map<String, String>> activityReducedRows = getReducedTableRowsByActivity(rows, activityId);
		
		// !!! Najpierw usuwam tabelę dla tego zadania
		SaveComments.removeDuplicateComments(processId, activityId, "10");
		
		// !!! i zapisuje ponownie ze wszystkimi zmianami
		
		for (Map<String, String> rowToSave : activityReducedRows) {
			
			String autor_login = rowToSave.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[1]);
			String akcja_id = rowToSave.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[4]);
			String adresat_login = rowToSave.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[5]);
			String data_utworzenia = rowToSave.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[7]);
			String komentarz = rowToSave.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[8]);
			String recipient = rowToSave.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[6]);
			
			if(StringUtils.equals(akcja_id, SaveComments.PROTECTED_ACTION_ID)) {
				continue;
			}
			
			// A row whose column 6 equals "Adresaci" is saved once per collected receiver, in
			// sorted order, with the receiver replacing column 5. With {a, b} it is saved twice;
			// with no receivers it is not saved at all.
			if(StringUtils.equals(recipient, "Adresaci")) {
					
				for (String receiver : receiversList) {
					SaveComments.saveCommentDataIntoDB(processId, activityId, autor_login, akcja_id, receiver, data_utworzenia, komentarz);
				}
			} else
			
				SaveComments.saveCommentDataIntoDB(processId, activityId, autor_login, akcja_id, adresat_login, data_utworzenia, komentarz);
		}
	}

	/**
	 * Matching uses null-safe StringUtils.equals on column 0, so a null activityId matches only
	 * rows whose id is also null. Row order is kept.
	 */
	private static List<Map<String, String>> getReducedTableRowsByActivity(List<Map<String, String>> rows, String activityId) {
		
		List<Map<String, String>> reducedRows = new ArrayList<>();
		
		for (Map<String, String> row : rows) {
			
			String currentActivityId = row.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[0]);
			
			if (StringUtils.equals(activityId, currentActivityId)) {
				reducedRows.add(row);
			}
		}
		return reducedRows;
	}
	
	
	/**
	 * Returns the id of the first RUNNING activity among those assigned to userName in the
	 * process, loaded with their assignments. If none is running, foundActivity stays null and the
	 * return line throws NullPointerException.
	 */
	public static String getActivityId(String userName, String processId) {
		Activity foundActivity = null;
		ActivityFinder af = FinderFactory.getActivityFinder();
		List<Activity> activities = af.findActivitiesAssignedToUserFromProcess(userName, processId,new String[]{"assignments"});
		
		for (Activity activity : activities) {
			
			if(activity.getState()==ActivityState.RUNNING) {
				foundActivity = activity;
				break;
			}
		}
		return foundActivity.getActivityId();
	}
	
	/**
	 * Each value is bound as a named parameter, with action as INTEGER and date as a formatted
	 * string. Only commentTableId is concatenated into the SQL text.
	 */
	public static void insertComment(String commentTableId, String processId, String activityId, String creator, int action, String recipient, String comment) {
		
		QueryExecutor executor = CufComponentFactory.getQueryExecutor();
		DMLQuery query = new DMLQuery();
		
		query.setQuery("insert into "+commentTableId+" (processid,activityid,creator,action,recipient,date,comments) values (:processid,:activityid,:creator,:action,:recipient,:date,:comments)");
		query.addParameter(new ParamValue("processid", processId, SqlTypes.STRING));
		query.addParameter(new ParamValue("activityid", activityId, SqlTypes.STRING));
		query.addParameter(new ParamValue("creator", creator, SqlTypes.STRING));
		query.addParameter(new ParamValue("action", action, SqlTypes.INTEGER));
		query.addParameter(new ParamValue("recipient", recipient, SqlTypes.STRING));
		query.addParameter(new ParamValue("date", getTimeStamp(new Date()), SqlTypes.STRING));
		query.addParameter(new ParamValue("comments", comment, SqlTypes.STRING));
		executor.executeUpdate(query);
	}
	
	/**
	 * Formats in the JVM default time zone with zero-padded 24-hour fields, so 9:05:03 in the
	 * evening prints as 21:05:03. A new SimpleDateFormat is created per call because instances are
	 * not thread-safe.
	 */
	private static String getTimeStamp(Date date) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStamp = dt.format(date);
		return timeStamp;
	}
}

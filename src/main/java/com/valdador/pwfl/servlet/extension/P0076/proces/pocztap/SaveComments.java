/*
 * Provides two POST endpoints that write rows into the pm_st_komentarze comment table and answer
 * with the text "true" or "false". saveCommentsData parses a JSON array of comment rows with Gson
 * and deletes the activity's stored comments except those with action PROTECTED_ACTION_ID. It then
 * re-inserts the current activity's rows, expanding the ALL_RECEIVERS_TAG addressee into one row
 * per receiver login. saveDocumentShowedComment inserts a single row only when the same process,
 * user and action has none yet. Every failure is caught, logged and reported as "false".
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.pocztap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * POnizszy servlet zapisuje w bazie danych wskazane komentarze.
 *
 * Wywolanie: {URL SERWERA}/plusWorkflow/custom/servlet/saveCommentsData
 *
 * Parametry: processId = identyfikator biezacego procesu
 * 			  activityId = identyfikator biezacej aktywnosci
 * 			  tableData = wiersze tabeli komentarzy w formacie JSON
 * 			  receiversList = lista loginow adresatow, rozdzielona srednikami
 * 			  userName = nazwa biezacego uzytkownika
 *
 * Przyklad wywolania: {URL SERWERA}/plusWorkflow/custom/servlet/saveCommentsData?processId=3d50f4c6-c528-4b64-96b0-15d17f373e30&activityId=e3c4e64a-d44f-4f2d-887c-ef3aa84022d9&
 * 			  tableData={JSON}&receiversList={LOGIN1};{LOGIN2}&userName={LOGIN}
 *
 *
 *
 * Wywolanie: {URL SERWERA}/plusWorkflow/custom/servlet/saveDocumentShowedComment
 * Parametry: processId = identyfikator biezacego procesu
 *			  activityId = identyfikator biezacej aktywnosci
 * 			  actionId = identyfikator akcji
 * 			  userName = nazwa biezacego uzytkownika
 *
 * Przyklad wywolania: {URL SERWERA}/plusWorkflow/custom/servlet/saveDocumentShowedComment?processId=3d50f4c6-c528-4b64-96b0-15d17f373e30&activityId=e3c4e64a-d44f-4f2d-887c-ef3aa84022d9&
 * 			  actionId=1&userName={LOGIN}
 *
 */

@Controller
@RequestMapping("/custom/servlet")
public class SaveComments {

	private static final Logger log = LoggerFactory.getLogger(SaveComments.class);

	/**
	 * The table name is concatenated into every query string below; only the values go through
	 * named parameters.
	 */
	private static final String COMMENT_TABLE = "pm_st_komentarze";
	/**
	 * A tk_adresat with this value means the comment goes to every login in receiversList except
	 * the current user.
	 */
	public static final String ALL_RECEIVERS_TAG = "Adresaci";
	private static final String SEPARATOR_LOGIN = ";";
	/**
	 * Comments with this action survive the delete in saveCommentsTable and are skipped when rows
	 * are re-inserted, so the stored copy is kept once and not doubled.
	 */
	public static final String PROTECTED_ACTION_ID = "10";
/**Zapisuje w bazie danych wskazane komentarze.

 *  @param processId
 *  @param activityId
 *  @param tableData
 *  @param receiversList
 *  @param userName
 *  @return state of data save
 *
 */
	@RequestMapping(value="saveCommentsData", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody String getDataFromDataBaseByColumnIdsAndTableName(@RequestParam String processId, String activityId, String tableData, String receiversList, String userName) {

		log.debug("*** SaveComments - saveCommentsData ***");

		// Always answers "true" or "false" as text, because saveCommentsTable catches every
		// exception.
		return saveCommentsTable(processId, activityId, tableData, receiversList, userName);
	}

/**Zapisuje komentarz o wyswietleniu dokumentu, jesli jeszcze nie istnieje.
 *  @param processId
 *  @param activityId
 *  @param actionId
 *  @param userName
 *  @return state of data save
 *
 */
	@RequestMapping(value="saveDocumentShowedComment", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody String saveDocumentShowedComment(@RequestParam String processId, String activityId, String actionId, String userName) {

		log.debug("*** SaveComments - saveDocumentShowedComment ***");

		return saveDocumentShowedCommentTable(processId, activityId, actionId, userName);
	}

	/**
	 * Returns "true" only when a new row was inserted. An existing row, or any exception such as a
	 * non-numeric actionId failing Integer.valueOf, gives "false".
	 */
	private String saveDocumentShowedCommentTable(String processId, String activityId, String actionId, String userName) {

		boolean saveState = false;

        // A new instance on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {

			String timeStamp = dt.format(new Date());

			boolean commentExists = checkIfExistsDocumentShowedComment(processId, actionId, userName);

			if(!commentExists) {

				// The current user is stored as both creator and recipient, the timestamp comes
				// from the server clock, and the comment text is empty.
				saveCommentDataIntoDB(processId, activityId, userName, actionId, userName, timeStamp, "");

				saveState = true;

			}

		}
		catch(Exception e) {

			log.error(e.getMessage(), e);

		}

		return String.valueOf(saveState);
	}

	/**
	 * Matches on process, creator and action but not on activity, so a marker written in any
	 * activity of the process blocks a new one.
	 */
	private boolean checkIfExistsDocumentShowedComment(String processId, String actionId, String userName) {

		String query = "select * from " + COMMENT_TABLE + " where processid=:processid and creator=:creator and action=:action";

		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(query);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("processid", processId);
		parameters.put("creator", userName);
		// Integer.valueOf throws NumberFormatException for a null or non-numeric actionId; the
		// caller catches it and answers "false".
		parameters.put("action", Integer.valueOf(actionId));
		builder.setParameters(parameters);
		List<Map<String, Object>> results = finder.find(builder);

		if(results.size() > 0) {

			return true;

		}

		return false;
	}

	/**
	 * Rebuilds the current activity's comments from the submitted table. The delete removes every
	 * stored row of this process and activity except protected ones, and the loop inserts the
	 * submitted rows again.
	 */
	private String saveCommentsTable(String processId, String activityId, String tableData, String receiversList, String userName) {

		boolean saveState = false;

		try {

			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<TableModel>>(){}.getType();
			ArrayList<TableModel> data = gson.fromJson(tableData, type);

			// Gson gives null for null or empty tableData; returning here, before the delete,
			// leaves the stored comments untouched.
			if(data == null) {
				return String.valueOf(saveState);
			}

			removeDuplicateComments(processId, activityId, PROTECTED_ACTION_ID);

			for (TableModel row : data) {

				String currentActivityId = row.tk_activityid;
				String akcja_id = row.tk_akcja_id;

				// Rows from other activities are skipped because only this activity's rows were
				// deleted, and protected-action rows are skipped because they were kept;
				// re-inserting either would double them. A null tk_akcja_id passes this test, then
				// fails Integer.valueOf on insert and ends the loop with "false".
				if(StringUtils.equals(currentActivityId, activityId) && !StringUtils.equals(akcja_id, PROTECTED_ACTION_ID)) {

					String adresat = row.tk_adresat;
					String autor_login = row.tk_autor_login;
					String adresat_login = row.tk_adresat_login;
					String data_utworzenia = row.tk_data;
					String komentarz = row.tk_komentarz;

					if(StringUtils.equals(adresat, ALL_RECEIVERS_TAG)) {

						// Example: receiversList "u1;u2;;u1" with userName "u2" gives {u1}, so one
						// row is written for u1; when no receiver remains, the comment is written
						// for nobody.
						String[] receivers = getReceiversWithoutCurrentUser(userName, receiversList);

						for(String recipient: receivers) {
							saveCommentDataIntoDB(processId, activityId, autor_login, akcja_id, recipient, data_utworzenia, komentarz);
						}

					}
					else {
						// For a single addressee, the stored recipient is tk_adresat_login, not
						// tk_adresat.
						saveCommentDataIntoDB(processId, activityId, autor_login, akcja_id, adresat_login, data_utworzenia, komentarz);
					}

				}

			}

			// Reached only after every row was processed without an exception; any exception skips
			// this and leaves the answer "false".
			saveState = true;

		}
		catch(Exception e) {

			log.error(e.getMessage(), e);

		}


		return String.valueOf(saveState);

	}

	private String[] getReceiversWithoutCurrentUser(String userName, String receiversList) {

		Set<String> receiversSet = new HashSet<String>();

		// defaultString turns a null list into "", for which split returns an empty array, so the
		// loop runs zero times instead of failing. split already drops empty tokens; isBlank also
		// removes whitespace-only ones such as " ".
		String[] receivers = StringUtils.split(StringUtils.defaultString(receiversList), SEPARATOR_LOGIN);

		for(String receiver: receivers) {

			if(!StringUtils.isBlank(receiver) && !StringUtils.equals(receiver, userName)) {
				receiversSet.add(receiver);
			}

		}

		// The set drops repeated logins, so each receiver gets one row per comment; order is not
		// kept.
		return receiversSet.toArray(new String[receiversSet.size()]);
	}

    // Usuwa komentarze aktywnosci z wyjatkiem komentarzy o wskazanej akcji
    public static void removeDuplicateComments(String processId, String activityId, String protectedActionId){

    	// Deletes every comment of the process and activity whose action differs from
    	// protectedActionId. Rows whose action is NULL also stay, since a comparison with NULL is
    	// never true in SQL. Long.parseLong throws NumberFormatException for a non-numeric id
    	// before the statement runs.
    	String query = "delete from " + COMMENT_TABLE + " where processid=:processid and activityid=:activityid and action<>:action";
        QueryExecutor executor = CufComponentFactory.getQueryExecutor();
        DMLQuery delete = new DMLQuery();
        delete.setQuery(query);
        delete.addParameter(new ParamValue("processid", processId, SqlTypes.STRING));
        delete.addParameter(new ParamValue("activityid", activityId, SqlTypes.STRING));
        delete.addParameter(new ParamValue("action", Long.parseLong(protectedActionId), SqlTypes.LONG));

        executor.executeUpdate(delete);
    }

    public static void saveCommentDataIntoDB(String processid, String activityid, String creator, String action, String recipient, String date, String comment) {

    	// Every value is bound as a parameter. Integer.valueOf makes a null or non-numeric action
    	// throw before the insert, and the date is stored as the given text without parsing.
    	String query = "insert into " + COMMENT_TABLE + " (processid,activityid,creator,action,recipient,date,comments) values (:processid,:activityid,:creator,:action,:recipient,:date,:comments)";
        QueryExecutor executor = CufComponentFactory.getQueryExecutor();
        DMLQuery insert = new DMLQuery();
        insert.setQuery(query);
        insert.addParameter(new ParamValue("processid", processid, SqlTypes.STRING));
        insert.addParameter(new ParamValue("activityid", activityid, SqlTypes.STRING));
        insert.addParameter(new ParamValue("creator", creator, SqlTypes.STRING));
        insert.addParameter(new ParamValue("action", Integer.valueOf(action), SqlTypes.INTEGER));
        insert.addParameter(new ParamValue("recipient", recipient, SqlTypes.STRING));
        insert.addParameter(new ParamValue("date", date, SqlTypes.STRING));
        insert.addParameter(new ParamValue("comments", comment, SqlTypes.STRING));

        executor.executeUpdate(insert);
    }

    /**
     * Gson fills these private fields by reflection from JSON keys of the same names; a key
     * missing from a row leaves its field null.
     */
    private class TableModel {

        private String tk_activityid;
        private String tk_autor_login;
        private String tk_akcja_id;
        private String tk_adresat_login;
        private String tk_adresat;
        private String tk_data;
        private String tk_komentarz;

    }

}

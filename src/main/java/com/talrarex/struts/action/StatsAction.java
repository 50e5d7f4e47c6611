/*
 * Builds workflow statistics from the activity and process tables for a Struts request, picking
 * one of seven query paths by the form's statType, and stores the result lists in the HTTP session
 * before forwarding. Each path opens its own connection, and some open two or three in turn. It
 * runs raw SQL with the form's date bounds spliced in as millisecond strings, turns aggregate rows
 * into StatsVariable objects, and closes the statement and connection in finally. Two paths split
 * the date range into day, week, month or year buckets via getTimeLimit and query each bucket
 * separately. The process and task paths first load closed items into a map, then merge those
 * entries into a pass over all items to get open counts.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.StatForm;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.StatsVariable;
import com.talrarex.util.TaskList;
import com.talrarex.util.TasksList;
import com.talrarex.util.UsersManagement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;



/**
 * All work happens in execute; getTimeLimit is its only helper and is used just by the two
 * per-period branches to find where each bucket ends.
 */
public class StatsAction extends Action
{
	/**
	 * Bucket size for the userStatDay and userStatDayPerProc branches, taken from the form's
	 * userStatDayType and passed to getTimeLimit to find each bucket's end.
	 */
	private enum Period {
		DAY,
		WEEK,
		MONTH,
		YEAR
	};

	public static Logger log = Logger.getLogger(StatsAction.class);

	/**
	 * Returns the welcome forward when there is no logged-in user. Otherwise it runs every
	 * statType check in turn with independent ifs. The literals differ, so at most one branch
	 * matches, and an unknown type runs none. Each branch catches and logs its own exceptions
	 * instead of rethrowing, so a failing query leaves that branch's list as far as it got. The
	 * method then still stores all lists and forwards normally.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{

		log.debug("******************************StatsAction********************");

		I18Nxpdl xpdl = new I18Nxpdl(request); 

		// getSession(false) never creates a session, so a request without one is sent to the
		// welcome forward along with one that has no username attribute.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}

		// Result containers, one set per family of stat types. Each branch fills only its own, but
		// all of them are written to the session at the end, so lists a branch did not touch
		// replace earlier results with empty ones.
		ArrayList aUserViewList = new ArrayList();
		ArrayList aProcUserViewList = new ArrayList();
		ArrayList aProcViewList = new ArrayList();
		ArrayList aProcTaskViewList = new ArrayList();
		// Stays null unless the fullStat branch runs; it is stored in the session as null in every
		// other case.
		TasksList aProcTaskUserList[] = null;

		StatForm statForm = (StatForm) form;

		log.debug("Dane z formularza");
		log.debug("StartDate: " + statForm.getStartDate());
		log.debug("EndDate:   " + statForm.getEndDate());
		log.debug("ProcName:  " + statForm.getProcessName());
		log.debug("UserName:  " + statForm.getUserName());
		log.debug("StatType:  " + statForm.getStatType());

		// Both values are put in the session before any query runs, so they are present even when
		// the queries below fail.
		session.setAttribute("StatType", statForm.getStatType());
		session.setAttribute("periodType", statForm.getUserStatDayType());
		String sUserName = (String) session.getAttribute("username");
		new DBManagement();
		// The page size is looked up per user and passed to the view as a request attribute; it
		// plays no part in the queries.
		int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
		request.setAttribute("iPageSize", iPageSize);
		log.debug("Odczytuje pakietu xpdl");

		// Per-user statistics for completed activities, one row per user for each day, week, month
		// or year bucket between the overall start and end dates.
		if (statForm.getStatType().compareToIgnoreCase("userStatDay") == 0) {
			log.debug("Statystyka dzienna uzytkowników");
			log.debug("Rodzaj statystyki: " + statForm.getUserStatDayType());
			
			String StatDayType = statForm.getUserStatDayType();
			// DAY is the fallback, so a userStatDayType matching none of the four strings,
			// compared ignoring case, still yields daily buckets.
			Period period = Period.DAY;
			
			if (StatDayType.compareToIgnoreCase("day") == 0) {
				period = Period.DAY;
			}
			else if (StatDayType.compareToIgnoreCase("week") == 0) {
				period = Period.WEEK;
			}
			else if (StatDayType.compareToIgnoreCase("month") == 0) {
				period = Period.MONTH;
			}
			else if (StatDayType.compareToIgnoreCase("year") == 0) {
				period = Period.YEAR;
			}
			
			Connection con = null;
			Statement st = null;

			// Any failure inside is logged by the catch below; finally closes the statement and
			// then the connection whether or not the queries ran.
			try {
				con = DBManagement.ConnectToDB();

				// A connection that is already closed skips all queries, leaving aUserViewList
				// empty.
				if (con.isClosed() == false) {
					st = con.createStatement();
					ResultSet rs = null;
					String testQuerry = "";

					// Finds the overall range: earliest activation and latest acceptance among
					// activities in state closed.completed. The id column name of activitystates
					// comes from NativeDatabase, so the join works with whatever database-specific
					// column it returns.
					testQuerry = "select min(activities.activated) as startdate, max(activities.accepted) as enddate from activities, activitystates where activitystates.name = 'closed.completed' and state = activitystates."
							+ NativeDatabase.getSharkObjectIdColumnName();
					rs = st.executeQuery(testQuerry);

					long firstActivityDate = 0;
					long lastActivityDate = 0;
					Calendar calendar = Calendar.getInstance();

					// An aggregate query without GROUP BY returns one row. If no activity is
					// completed, min and max are SQL NULL and getLong returns 0, so the range
					// becomes the local day that contains the epoch.
					while (rs.next()) {
						firstActivityDate = rs.getLong("startdate");
						calendar.setTimeInMillis(firstActivityDate);

						// Truncating to local midnight makes every bucket start on a day boundary,
						// which getTimeLimit also assumes when it truncates.
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						firstActivityDate = calendar.getTimeInMillis();
						log.debug("DataPierwszejAktywnosci: " + SimpleDateFormat.getInstance().format(new Date(firstActivityDate)));

						lastActivityDate = rs.getLong("enddate");
						calendar.setTimeInMillis(lastActivityDate);

						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// The end moves to the following midnight so the whole last day lies
						// inside the range. For example, a last acceptance at 14:30 on the 5th
						// gives an end of 00:00 on the 6th.
						calendar.add(Calendar.DATE, 1);

						lastActivityDate = calendar.getTimeInMillis();
						log.debug("DataOstatniejAktywnosci: " + SimpleDateFormat.getInstance().format(new Date(lastActivityDate)));
					}

					// A form start date can only narrow the range: it replaces the computed start
					// only when it falls later. It is parsed with the deprecated Date.parse and
					// truncated to midnight first.
					if (statForm.getStartDate().compareToIgnoreCase("") != 0) {
						long startStatisticDate = Date.parse(statForm.getStartDate());
						calendar.setTimeInMillis(startStatisticDate);
						
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						startStatisticDate = calendar.getTimeInMillis();

						if (startStatisticDate > firstActivityDate) {
							firstActivityDate = startStatisticDate;
						}
					}

					// The form end date is turned into the midnight after that day, so the chosen
					// day itself is included, and it replaces the computed end only when it is
					// earlier.
					if (statForm.getEndDate().compareToIgnoreCase("") != 0) {
						long stopStatisticDate = Date.parse(statForm.getEndDate());
						calendar.setTimeInMillis(stopStatisticDate);
						
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.add(Calendar.DATE, 1);
						stopStatisticDate = calendar.getTimeInMillis();
						
						if (stopStatisticDate < lastActivityDate) {
							lastActivityDate = stopStatisticDate;
						}
					}

					// A fresh calendar set to today's midnight caps the range. The start is never
					// later than today, and an end past today becomes tomorrow's midnight, so
					// buckets never reach beyond the current day.
					calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					if (firstActivityDate > calendar.getTimeInMillis())
						firstActivityDate = calendar.getTimeInMillis();

					if (lastActivityDate > calendar.getTimeInMillis()) {
						calendar.add(Calendar.DATE, 1);
						lastActivityDate = calendar.getTimeInMillis();
					}

					log.debug("StartStatystyk: " + SimpleDateFormat.getInstance().format(firstActivityDate));
					log.debug("StopStatystyk: " + SimpleDateFormat.getInstance().format(lastActivityDate));
					rs.close();
					
					// Walks the range bucket by bucket. Each bucket ends strictly after it starts,
					// and the end is capped at lastActivityDate, so the loop always finishes. When
					// the start is not before the end, no query runs.
					while (firstActivityDate < lastActivityDate) {

						// For a WEEK range starting on a Wednesday, the first bucket runs from
						// that Wednesday to the next Monday; later buckets start on period
						// boundaries, and the last one is cut at lastActivityDate.
						long timeLimit = getTimeLimit(firstActivityDate, lastActivityDate, period);
						
						// Per-resource aggregates of time spent, where each duration is
						// laststatetime minus the activation time recorded in pm_activatedtimes.
						// It is limited to completed activities accepted strictly between the
						// bucket bounds, which are quoted millisecond values.
						String sQuerry = "select resourceid, "
								+ "activitystates.name as activitystate, "
								+ "max(laststatetime-pm_activatedtimes.activatedtime) as max, "
								+ "min(laststatetime-pm_activatedtimes.activatedtime) as min, "
								+ "sum(laststatetime-pm_activatedtimes.activatedtime) as sum, "
								+ "count(*) as count "
								+ "from activities, activitystates, pm_activatedtimes where pm_activatedtimes.activityid = activities.id and state = activitystates."
								+ NativeDatabase.getSharkObjectIdColumnName()
								+ " and activitystates.name = 'closed.completed'"
								+ " and accepted > '" + String.valueOf(firstActivityDate) + "' and accepted < '" + String.valueOf(timeLimit) + "'"
								+ " group by resourceid,activitystates.name order by resourceid";

						rs = st.executeQuery(sQuerry);

						// Each row becomes one StatsVariable stamped with the bucket's start. The
						// list therefore grows in bucket order and within a bucket in resourceid
						// order.
						while (rs.next()) {
							String user = rs.getString("resourceid");
							// A null or empty resourceid is shown as an italic system label,
							// written as HTML markup in the value itself.
							if ((user == null) || (user.compareToIgnoreCase("") == 0)) {
								user = "<i>system</i>";
							}
							long max = rs.getLong("max");
							long min = rs.getLong("min");
							long sum = rs.getLong("sum");
							long count = rs.getLong("count");
							// Integer division truncates. For example, sum 9000 ms over count 4
							// gives 2250, and sum 10 over count 3 gives 3. Count comes from
							// count(*) of a grouped row, so it is at least 1.
							long avg = sum / count;

							StatsVariable asStats = new StatsVariable();

							// The calendar is reused only to turn the bucket start into a Date; by
							// now it no longer holds the range cap.
							calendar.setTimeInMillis(firstActivityDate);
							
							Date date = calendar.getTime();
							
							asStats.setM_dDate(date);
							asStats.setM_sUserName(user);
							asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
							asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
							asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
							asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
							asStats.setM_iCloseCnt((int) count);
							aUserViewList.add(asStats);
						}

						// The next bucket starts where this one ended, so buckets tile the range
						// without gaps.
						firstActivityDate = timeLimit;
					}
				}
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			finally {
				if (st != null) {
					try {
						st.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
			log.debug("Statystyka dzienna uzytkowników zakończona pomyślnie");
		}

		// Same bucketed range logic as userStatDay, but rows are split further by package, process
		// definition, activity definition and activity name. Results go to aProcUserViewList.
		if (statForm.getStatType().compareToIgnoreCase("userStatDayPerProc") == 0)
		{	
			
			// The same four-way mapping to Period as in the userStatDay branch, with DAY as the
			// fallback.
			String StatDayType = statForm.getUserStatDayType();
			Period period = Period.DAY;
			
			if (StatDayType.compareToIgnoreCase("day") == 0) {
				period = Period.DAY;
			}
			else if (StatDayType.compareToIgnoreCase("week") == 0) {
				period = Period.WEEK;
			}
			else if (StatDayType.compareToIgnoreCase("month") == 0) {
				period = Period.MONTH;
			}
			else if (StatDayType.compareToIgnoreCase("year") == 0) {
				period = Period.YEAR;
			}

			Connection con = null;
			
			log.debug("Statystyka dzienna użytkowników w podziele na procesy i zadania");

			Statement st2 = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st2 = con.createStatement();
					ResultSet rs = null;
					String testQuerry = "";
					
					// Same overall-range query as the userStatDay branch. Its single row sets
					// startDate and endDate, which are then narrowed by the form dates and capped
					// at today.
					testQuerry = "select min(activities.activated) as startdate, max(activities.accepted) as enddate from activities, activitystates where activitystates.name = 'closed.completed' and state = activitystates."
							+ NativeDatabase.getSharkObjectIdColumnName();
					rs = st2.executeQuery(testQuerry);

					long startDate = 0;
					long endDate = 0;
					Calendar calendar = Calendar.getInstance();

					while (rs.next()) {
						startDate = rs.getLong("startdate");
						calendar.setTimeInMillis(startDate);

						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						startDate = calendar.getTimeInMillis();

						endDate = rs.getLong("enddate");
						calendar.setTimeInMillis(endDate);

						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.add(Calendar.DATE, 1);

						endDate = calendar.getTimeInMillis();
					}

					if (statForm.getStartDate().compareToIgnoreCase("") != 0) {
						long startStatisticDate = Date.parse(statForm.getStartDate());
						calendar.setTimeInMillis(startStatisticDate);
						
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						startStatisticDate = calendar.getTimeInMillis();

						if (startStatisticDate > startDate) {
							startDate = startStatisticDate;
						}
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0) {
						long endStatisticDate = Date.parse(statForm.getEndDate());
						calendar.setTimeInMillis(endStatisticDate);
						
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.add(Calendar.DATE, 1);
						endStatisticDate = calendar.getTimeInMillis();
						
						if (endStatisticDate < endDate) {
							endDate = endStatisticDate;
						}
					}

					calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					if (startDate > calendar.getTimeInMillis())
						startDate = calendar.getTimeInMillis();

					if (endDate > calendar.getTimeInMillis()) {
						calendar.add(Calendar.DATE, 1);
						endDate = calendar.getTimeInMillis();
					}

					rs.close();
					
					// Same bucket walk as in the userStatDay branch. Each bucket's rows are
					// appended before the next bucket is queried.
					while (startDate < endDate) {

						long timeLimit = getTimeLimit(startDate, endDate, period);
						
						// Joins processdefinitions via pdefname to get package and process ids for
						// each completed activity, and aggregates durations per activity and
						// resource within the bucket. Rows come ordered by process definition and
						// activity name.
						String sQuerry = "select processdefinitions.packageid as packageid, "
								+ "processdefinitionid, "
								+ "resourceid, "
								+ "activitystates.name as activitystate,"
								+ " activities.activitydefinitionid as activitydefinitionid,"
								+ " activities.name as name,"
								+ " max(laststatetime-pm_activatedtimes.activatedtime) as max,"
								+ " min(laststatetime-pm_activatedtimes.activatedtime) as min,"
								+ " sum(laststatetime-pm_activatedtimes.activatedtime) as sum, "
								+ "count(*) as count "
								+ "from activities, "
								+ "activitystates,"
								+ "processdefinitions, "
								+ "pm_activatedtimes where pm_activatedtimes.activityid = activities.id "
								+ " and pdefname=processdefinitions.name and activities.state = activitystates."
								+ NativeDatabase.getSharkObjectIdColumnName()
								+ " and activitystates.name = 'closed.completed'"
								+ " and accepted > '"
								+ String.valueOf(startDate) + "' and accepted < '" + String.valueOf(timeLimit) + "'" 
								+ " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid, activities.name, resourceid, activitystates.name order by processdefinitionid, name ";


						rs = st2.executeQuery(sQuerry);
						
						while (rs.next())
						{
							String packageId = rs.getString("packageid");
							String processDefinition = rs.getString("processdefinitionid");
							
							// skip processes whose definition is no longer available
							WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefinition);
							if(wp==null){
								continue;
							}
							
							// The process label comes from xpdl.getString with a key built from
							// the package and process ids. The activity label below adds the
							// activity definition id to that key.
							String sProcDefName = xpdl.getString(
									XpdlKey.forPackage(packageId).forProcess(processDefinition).getKey());
							
							String user = rs.getString("resourceid");
							if ((user == null) || (user.compareToIgnoreCase("") == 0))
								user = "<i>system</i>";
							
							
							String activitystate = rs.getString("activitystate");
							
							// The activities.name column is selected and grouped on but not read;
							// the displayed task name is always this xpdl lookup.
							String activityname = xpdl.getString(
									XpdlKey.forPackage(packageId).forProcess(processDefinition)
									.forActivity(rs.getString("activitydefinitionid")).getKey());
							
							long max = rs.getLong("max");
							long min = rs.getLong("min");
							long sum = rs.getLong("sum");
							long count = rs.getLong("count");
							long avg = sum / count;

							StatsVariable asStats = new StatsVariable();

							// Every row of one bucket gets the same date, the bucket start,
							// whatever its actual acceptance time.
							calendar.setTimeInMillis(startDate);
							
							Date date = calendar.getTime();
							
							asStats.setM_sTaskName(activityname);
							asStats.setM_dDate(date);
							asStats.setM_sUserName(user);
							asStats.setM_sProcessName(sProcDefName);
							asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
							asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
							asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
							asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
							asStats.setM_iCloseCnt((int) count);
							aProcUserViewList.add(asStats);
						}

						startDate = timeLimit;
					}
				}
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			finally
			{
				if (st2 != null) {
					try {
						st2.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
			
			log.debug("Statystyka dzienna użytkowników w podziele na procesy i zadania zakończona pomyślnie");

		}
		// Whole-range per-user statistics with no buckets. The form dates are used exactly as
		// Date.parse returns them, without being moved to midnight or to the next day. So for a
		// date-only end string, activities accepted later on that day fall outside the range.
		if (statForm.getStatType().compareToIgnoreCase("userStat") == 0)
		{
			log.debug("Statystyka uzytkowników");
			Connection con = null;
			Statement st = null;
			

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st = con.createStatement();
					ResultSet rs = null;

					log.debug("Start querry");
					String sQuerry = "";
								// The base query has no date condition; the optional bounds below
								// are appended with AND, and then the GROUP BY is added, so the
								// order of appends matters.
								sQuerry += "select resourceid, "
									 + "activitystates.name as activitystate, "
									 + "max(laststatetime-pm_activatedtimes.activatedtime) as max, "
									 + "min(laststatetime-pm_activatedtimes.activatedtime) as min, "
									 + "sum(laststatetime-pm_activatedtimes.activatedtime) as sum, "
									 + "count(*) as count from activities, activitystates, pm_activatedtimes where pm_activatedtimes.activityid = activities.id and state = activitystates."
									 + NativeDatabase.getSharkObjectIdColumnName()
									 + " and activitystates.name = 'closed.completed' ";

					// Empty form fields add no condition, so leaving both dates blank aggregates
					// over every completed activity.
					if (statForm.getStartDate().compareToIgnoreCase("") != 0) 
					{
						long startStatisticDate = Date.parse(statForm.getStartDate());
						sQuerry += " and accepted > '" + startStatisticDate + "'";
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0) 
					{
						long endStatisticDate = Date.parse(statForm.getEndDate());
						sQuerry += " and accepted < '" + endStatisticDate + "'";
					}
					
					sQuerry += " group by resourceid,activitystates.name order by resourceid";
					
					log.debug("Starting querry:"+sQuerry);
					rs = st.executeQuery(sQuerry);

					log.debug(sQuerry);

					// One StatsVariable per resource in resourceid order. No date is set, since
					// these rows cover the whole range.
					while (rs.next())
					{
						String user = rs.getString("resourceid");
						log.debug("user:"+user);
						if ((user == null) || (user.compareToIgnoreCase("") == 0)) {
							user = "<i>system</i>";
							log.debug("set user:"+user);
						}
						String activitystate = rs.getString("activitystate");
						long max = rs.getLong("max");
						long min = rs.getLong("min");
						long sum = rs.getLong("sum");
						long count = rs.getLong("count");
						long avg = sum / count;

						log.debug(user);
						StatsVariable asStats = new StatsVariable();
						asStats.setM_sUserName(user);
						asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
						asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
						asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
						asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
						asStats.setM_iCloseCnt((int) count);
						aUserViewList.add(asStats);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st != null) {
					try {
						st.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
			
			log.debug("Statystyka uzytkowników zakończona pomyślnie");
		}
		// Whole-range statistics per user and process definition for completed activities, with
		// the same raw form-date bounds as userStat. Rows whose process definition SharkFunctions
		// cannot resolve are left out.
		if (statForm.getStatType().compareToIgnoreCase("userStatPerProcess") == 0)
		{

			log.debug("Statystyka użytkowników w podziele na procesy");
			Connection con = null;
			Statement st2 = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st2 = con.createStatement();
					ResultSet rs = null;

						log.debug("Start querry");
					String sQuerry = "";
									 // Grouping adds package and process definition to resource,
									 // so one user appears once for each process they completed
									 // activities in.
									 sQuerry += "select processdefinitions.packageid as packageid, "
									 		  + "processdefinitionid, "
									 		  + "resourceid, "
									 		  + "activitystates.name as activitystate, "
									 		  + "max(laststatetime-pm_activatedtimes.activatedtime) as max, "
									 		  + "min(laststatetime-pm_activatedtimes.activatedtime) as min, "
									 		  + "sum(laststatetime-pm_activatedtimes.activatedtime) as sum, "
									 		  + "count(*) as count from activities, activitystates,processdefinitions, pm_activatedtimes where pm_activatedtimes.activityid = activities.id  and pdefname=processdefinitions.name and activities.state = activitystates."
									 		  + NativeDatabase.getSharkObjectIdColumnName()
									 		  + " and activitystates.name = 'closed.completed' ";
					if (statForm.getStartDate().compareToIgnoreCase("") != 0) 
					{
						long startStatisticDate = Date.parse(statForm.getStartDate());
						sQuerry += " and accepted > '" + startStatisticDate + "'";
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0) 
					{
						long endStatisticDate = Date.parse(statForm.getEndDate());
						sQuerry += " and accepted < '" + endStatisticDate + "'";
					}
					
					// Results are ordered by processdefinitionid, and aProcUserViewList keeps that
					// order.
					sQuerry += " group by processdefinitions.packageid, processdefinitionid, resourceid,activitystates.name order by processdefinitionid ";
					rs = st2.executeQuery(sQuerry);

					log.debug(sQuerry);

					while (rs.next())
					{
						String processDefinition = rs.getString("processdefinitionid");
						
						// skip processes whose definition is no longer available
						WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefinition);
						if(wp==null){
							continue;
						}
						
						String sProcDefName = xpdl.getString(
								XpdlKey.forPackage(rs.getString("packageid"))
								.forProcess(processDefinition)
								.getKey());
						
						String user = rs.getString("resourceid");
						if ((user == null) || (user.compareToIgnoreCase("") == 0))
							user = "<i>system</i>";
							
						String activitystate = rs.getString("activitystate");
						long max = rs.getLong("max");
						long min = rs.getLong("min");
						long sum = rs.getLong("sum");
						long count = rs.getLong("count");
						long avg = sum / count;

						StatsVariable asStats = new StatsVariable();
						asStats.setM_sUserName(user);
						asStats.setM_sProcessName(sProcDefName);
						asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
						asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
						asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
						asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
						asStats.setM_iCloseCnt((int) count);
						aProcUserViewList.add(asStats);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st2 != null) {
					try
					{
						st2.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
			log.debug("Statystyka użytkowników w podziele na procesy zakończona pomyślnie");
		}
		// Process-level statistics in two passes over separate connections. The first collects
		// closed processes with their durations into hmProcesses. The second counts all processes
		// per definition and merges, so each list entry carries closed, open and total counts.
		if (statForm.getStatType().compareToIgnoreCase("procStat") == 0)
		{
			HashMap hmProcesses = new HashMap();

			log.debug("Statystyka procesów");
			Connection con = null;
			Statement st = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st = con.createStatement();
					ResultSet rs = null;

					log.debug("Start querry");
					String sQuerry = "";
									 // The duration is laststatetime minus created for processes
									 // whose state name starts with closed. That covers every
									 // closed substate, not only completed.
									 sQuerry += "select processdefinitions.packageid as packageid, "
									 		  + "processdefinitionid, "
									 		  + "max(laststatetime-created) as max, "
									 		  + "min(laststatetime-created) as min, "
									 		  + "sum(laststatetime-created) as sum, "
									 		  + "count(*) as count  from processes, processdefinitions , processstates where processes.pdefname=processdefinitions.name"
									 		  + " and processstates."
									 		  + NativeDatabase.getSharkObjectIdColumnName()
									 		  + " = processes.state and processstates.name LIKE 'closed%'";
					// The start bound applies to creation time and the end bound to the last state
					// change, so a process counts only if it was created after the start and last
					// changed before the end.
					if (statForm.getStartDate().compareToIgnoreCase("") != 0) 
					{
						long startStatisticDate = Date.parse(statForm.getStartDate());
						sQuerry += " and created > '" + startStatisticDate + "'";
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0) 
					{
						long endStatisticDate = Date.parse(statForm.getEndDate());
						sQuerry += " and laststatetime < '" + endStatisticDate + "'";
					}
					sQuerry += " group by processdefinitions.packageid, processdefinitionid order by processdefinitionid ";
					rs = st.executeQuery(sQuerry);

					log.debug(sQuerry);

					while (rs.next())
					{
						String processDefinition = rs.getString("processdefinitionid");
						String sProcDefName = xpdl.getString(
								XpdlKey.forPackage(rs.getString("packageid"))
								.forProcess(processDefinition)
								.getKey());
						
						long max = rs.getLong("max");
						long min = rs.getLong("min");
						long sum = rs.getLong("sum");
						long count = rs.getLong("count");
						long avg = sum / count;

						StatsVariable asStats = new StatsVariable();
						asStats.setM_sProcessName(sProcDefName);
						asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
						asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
						asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
						asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
						asStats.setM_iCloseCnt((int) count);
						// Entries are keyed by processdefinitionid alone. If two packages return
						// the same id, the later row replaces the earlier one in the map.
						hmProcesses.put(processDefinition, asStats);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st != null) {
					try
					{
						st.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}

			// The con variable is reused; the first connection was already closed in the finally
			// above, so a new one is opened here.
			Statement st2 = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st2 = con.createStatement();
					ResultSet rs = null;

					log.debug("Start querry");
					String sQuerry = "";
									 // Counts processes in every state with the same date bounds
									 // as the closed pass. It decides which definitions appear in
									 // aProcViewList and in which order.
									 sQuerry += "select processdefinitions.packageid as packageid, "
									 		  + "processdefinitionid, "
									 		  + "count(*) as count "
									 		  + " from processes, processdefinitions where pdefname=processdefinitions.name";
					if (statForm.getStartDate().compareToIgnoreCase("") != 0) 
					{
						long startStatisticDate = Date.parse(statForm.getStartDate());
						sQuerry += " and created > '" + startStatisticDate + "'";
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0) 
					{
						long endStatisticDate = Date.parse(statForm.getEndDate());
						sQuerry += " and laststatetime < '" + endStatisticDate + "'";
					}

					sQuerry += " group by processdefinitions.packageid, processdefinitionid order by processdefinitionid";
					rs = st2.executeQuery(sQuerry);

					log.debug(sQuerry);

					while (rs.next())
					{
						StatsVariable asStats = null;
						String processDefinition = rs.getString("processdefinitionid");
						long count = rs.getLong("count");
						// A definition with closed processes gets its totals merged. For example,
						// 10 processes in all and 7 closed gives all 10 and open 3.
						if (hmProcesses.containsKey(processDefinition))
						{
							asStats = (StatsVariable) hmProcesses.get(processDefinition);
							int iClose = asStats.getM_iCloseCnt();
							asStats.setM_iAllCnt((int) count);
							asStats.setM_iOpenCnt((int) count - iClose);
						}
						else
						{
							String sProcDefName = xpdl.getString(
									XpdlKey.forPackage(rs.getString("packageid"))
									.forProcess(processDefinition)
									.getKey());
														
							asStats = new StatsVariable();
							asStats.setM_sProcessName(sProcDefName);
							asStats.setM_sMinTime("n/a");
							asStats.setM_sMaxTime("n/a");
							asStats.setM_sAvgTime("n/a");
							asStats.setM_sTotalTime("n/a");
							asStats.setM_iCloseCnt(0);
							asStats.setM_iAllCnt((int) count);
							asStats.setM_iOpenCnt((int) count);
						}
						aProcViewList.add(asStats);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st2 != null) {
					try
					{
						st2.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
			log.debug("Statystyka procesów zakończona pomyślnie");
		}
		// Per-task statistics in two connections. The first loads closed activities with durations
		// from pm_activatedtimes. The second builds open counts and a fallback set of closed
		// durations, then walks every activity group and merges all three sources into
		// aProcTaskViewList.
		if (statForm.getStatType().compareToIgnoreCase("procStatPerTask") == 0)
		{

			log.debug("Statystyka procesów i zadań");
			HashMap hmProcessesTasks = new HashMap();
			Connection con = null;
			Statement st3 = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st3 = con.createStatement();
					ResultSet rs = null;

					log.debug("Start querry");
					String sQuerry = "";
									 // Closed activities here are matched with LIKE 'close%', and
									 // the duration again comes from pm_activatedtimes. Only
									 // activities with a row in that table are counted.
									 sQuerry += "select processdefinitions.packageid as packageid, "
									 		  + "processdefinitionid, "
									 		  + "activities.activitydefinitionid as activitydefinitionid, "
									 		  + "max(laststatetime-pm_activatedtimes.activatedtime) as max, "
									 		  + "min(laststatetime-pm_activatedtimes.activatedtime) as min, "
									 		  + "sum(laststatetime-pm_activatedtimes.activatedtime) as sum, "
									 		  + "count(*) as count from activities, processdefinitions , activitystates, pm_activatedtimes where pm_activatedtimes.activityid = activities.id and pdefname=processdefinitions.name and activities.state = activitystates."
									 		  + NativeDatabase.getSharkObjectIdColumnName()
									 		  + " and activitystates.name LIKE 'close%'";

					if (statForm.getStartDate().compareToIgnoreCase("") != 0) 
					{
						long startStatisticDate = Date.parse(statForm.getStartDate());
						sQuerry += " and accepted > '" + startStatisticDate + "'";
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0) 
					{
						long endStatisticDate = Date.parse(statForm.getEndDate());
						sQuerry += " and accepted < '" + endStatisticDate + "'";
					}

					sQuerry += " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";
					log.debug(sQuerry);
					rs = st3.executeQuery(sQuerry);

					while (rs.next())
					{

						String packageId = rs.getString("packageid");
						String processDefinition = rs.getString("processdefinitionid");
						String sProcDefName = xpdl.getString(
								XpdlKey.forPackage(packageId)
								.forProcess(processDefinition)
								.getKey());
						
						String activityDefId = rs.getString("activitydefinitionid");
						String activityName = xpdl.getString(
								XpdlKey.forPackage(packageId)
								.forProcess(processDefinition)
								.forActivity(activityDefId)
								.getKey());
						
						long max = rs.getLong("max");
						long min = rs.getLong("min");
						long sum = rs.getLong("sum");
						long count = rs.getLong("count");
						long avg = sum / count;

						StatsVariable asStats = new StatsVariable();
						asStats.setM_sProcessName(sProcDefName);
						asStats.setM_sTaskName(activityName);
						asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
						asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
						asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
						asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
						asStats.setM_iCloseCnt((int) count);
						// The key joins the process id with the translated activity label, not the
						// activity id. Two activities of one process that share a label map to one
						// key, and the later row wins.
						String sKey = processDefinition + "_" + activityName;
						log.debug(sKey);
						hmProcessesTasks.put(sKey, asStats);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st3 != null) {
					try
					{
						st3.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}

			Statement st4 = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st4 = con.createStatement();
					ResultSet rs = null;
					// All three queries share st4. Each result set is read to the end and closed
					// before the next query, because the two maps must be filled before the final
					// loop reads them.
					ResultSet rs_all_open = null;
					ResultSet rs_system_closed = null;
					
					HashMap<String,Long> hmAllOpenTasks = new HashMap<String,Long>();
					String sQuerryAllOpen = "";
												 // Counts activities whose state name starts with
												 // open, per activity definition. It is bounded only
												 // by the end date on activation, so open work
												 // started before the range still counts.
												 sQuerryAllOpen += "select processdefinitions.packageid as packageid, "
															+ "processdefinitionid, "
															+ "activities.activitydefinitionid as activitydefinitionid, "
															+ "count(*) as count "
															+ " from activities, processdefinitions, activitystates"
															+ "  where pdefname=processdefinitions.name"
															+ " and activities.state = activitystates."
															+ NativeDatabase.getSharkObjectIdColumnName()
															+ " and activitystates.name LIKE 'open%'";

												if (statForm.getEndDate().compareToIgnoreCase("") != 0)
												{
													long endStatisticDate = Date.parse(statForm.getEndDate());
													sQuerryAllOpen += " and activated < '" + endStatisticDate + "'";
												}


												sQuerryAllOpen += " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";

												log.debug(sQuerryAllOpen);
												rs_all_open = st4.executeQuery(sQuerryAllOpen);


												while (rs_all_open.next())
												{
													String processDefinition = rs_all_open.getString("processdefinitionid");
													String activityName = xpdl.getString(
															XpdlKey.forPackage(rs_all_open.getString("packageid"))
															.forProcess(processDefinition)
															.forActivity(rs_all_open.getString("activitydefinitionid"))
															.getKey());
													long count = rs_all_open.getLong("count");

													String sKey = processDefinition + "_" + activityName;
													log.debug(sKey);
													hmAllOpenTasks.put(sKey, count);
												}
												rs_all_open.close();
												
												HashMap<String,StatsVariable> hmSystemClosedTasks = new HashMap<String,StatsVariable>();
												String sQuerrySystemClosed = "";
																			 // Closed-activity durations measured from the
																			 // activated column instead of pm_activatedtimes. The
																			 // merge below uses them only for keys the first pass
																			 // did not produce.
																			 sQuerrySystemClosed += "select processdefinitions.packageid as packageid, "
																								 + "processdefinitionid, "
																								 + "activities.activitydefinitionid as activitydefinitionid, "
																								 + "max(laststatetime-activated) as max, "
																								 + "min(laststatetime-activated) as min, "
																								 + "sum(laststatetime-activated) as sum, "
																								 + "count(*) as count from activities, processdefinitions , activitystates where pdefname=processdefinitions.name and activities.state = activitystates."
																								 + NativeDatabase.getSharkObjectIdColumnName()
																								 + " and activitystates.name LIKE 'close%'";

																if (statForm.getStartDate().compareToIgnoreCase("") != 0)
																{
																	long startStatisticDate = Date.parse(statForm.getStartDate());
																	sQuerrySystemClosed += " and activated > '" + startStatisticDate + "'";
																}

																if (statForm.getEndDate().compareToIgnoreCase("") != 0)
																{
																	long endStatisticDate = Date.parse(statForm.getEndDate());
																	sQuerrySystemClosed += " and laststatetime < '" + endStatisticDate + "'";
																}

																sQuerrySystemClosed += " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";

																log.debug(sQuerrySystemClosed);
																rs_system_closed = st4.executeQuery(sQuerrySystemClosed);

																while (rs_system_closed.next())
																{
																	String processDefinition = rs_system_closed.getString("processdefinitionid");
																	String activityName = xpdl.getString(
																			XpdlKey.forPackage(rs_system_closed.getString("packageid"))
																			.forProcess(processDefinition)
																			.forActivity(rs_system_closed.getString("activitydefinitionid"))
																			.getKey());
																	
																	long max = rs_system_closed.getLong("max");
																	long min = rs_system_closed.getLong("min");
																	long sum = rs_system_closed.getLong("sum");
																	long count = rs_system_closed.getLong("count");
																	long avg = sum / count;

																	StatsVariable asStats = new StatsVariable();
																	asStats.setM_sTaskName(activityName);
																	asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
																	asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
																	asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
																	asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
																	asStats.setM_iCloseCnt((int) count);

																	String sKey = processDefinition + "_" + activityName;
																	log.debug(sKey);
																	hmSystemClosedTasks.put(sKey, asStats);
																}
																rs_system_closed.close();
																log.debug("Start querry");
																
																String sQuerry = "";
																// Lists every activity definition that has
																// activities activated before the end date. One
																// output row is made per result row, so this query
																// decides which tasks appear and in what order.
																sQuerry += "select processdefinitions.packageid as packageid, "
																		+ "processdefinitionid, "
																		+ "activities.activitydefinitionid as activitydefinitionid, "
																		+ "count(*) as count "
																		+ " from activities, processdefinitions  where pdefname=processdefinitions.name";
																
																if (statForm.getEndDate().compareToIgnoreCase("") != 0)
																{
																	long endStatisticDate = Date.parse(statForm.getEndDate());
																	sQuerry += " and activated < '" + endStatisticDate + "'";
																}
																
																sQuerry += " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";

																log.debug(sQuerry);
																rs = st4.executeQuery(sQuerry);


																while (rs.next()) {
																	StatsVariable asStats = null;
																	String packageId = rs.getString("packageid");
																	String processDefinition = rs.getString("processdefinitionid");
																	String activityName = xpdl.getString(
																			XpdlKey.forPackage(packageId)
																			.forProcess(processDefinition)
																			.forActivity(rs.getString("activitydefinitionid"))
																			.getKey());
																	
																	// A task with no open activities gets open count 0.
																	long count = 0;
																	String sKey = processDefinition + "_" + activityName;
																	log.debug(sKey);
																	if (hmAllOpenTasks.containsKey(sKey))
																		count = hmAllOpenTasks.get(sKey);

																	// Unlike procStat, the total here is open plus
																	// closed instead of a count minus closed. For
																	// example, 2 open and 5 closed gives all 7 and open
																	// 2.
																	if (hmProcessesTasks.containsKey(sKey)) {
																		asStats = (StatsVariable) hmProcessesTasks.get(sKey);
																		int iClose = asStats.getM_iCloseCnt();
																		asStats.setM_iAllCnt((int) count + iClose);
																		asStats.setM_iOpenCnt((int) count);
																	}
																	else
																	{
																		// Entries from hmSystemClosedTasks carry no process
																		// name, so it is looked up and set here before the
																		// entry is used.
																		if (hmSystemClosedTasks.containsKey(sKey)) {
																			String sProcDefName = xpdl.getString(
																					XpdlKey.forPackage(packageId)
																					.forProcess(processDefinition)
																					.getKey());
																			
																			asStats = (StatsVariable) hmSystemClosedTasks.get(sKey);
																			asStats.setM_sProcessName(sProcDefName);
																			asStats.setM_iAllCnt((int) count + asStats.getM_iCloseCnt());
																			asStats.setM_iOpenCnt((int) count);

																		}
																		else {
																			String sProcDefName = xpdl.getString(
																					XpdlKey.forPackage(packageId)
																					.forProcess(processDefinition)
																					.getKey());
																			
																			// A task with no closed data shows n/a times; all
																			// its counted activities are the open ones from
																			// hmAllOpenTasks.
																			asStats = new StatsVariable();
																			asStats.setM_sProcessName(sProcDefName);
																			asStats.setM_sTaskName(activityName);
																			asStats.setM_sMinTime("n/a");
																			asStats.setM_sMaxTime("n/a");
																			asStats.setM_sAvgTime("n/a");
																			asStats.setM_sTotalTime("n/a");
																			asStats.setM_iCloseCnt(0);
																			asStats.setM_iAllCnt((int) count);
																			asStats.setM_iOpenCnt((int) count);
																		}
																	}
																	// A StatsVariable taken from a map is the same
																	// object the map holds. If two rows produce one key,
																	// that object is added twice and reflects the counts
																	// of the later row.
																	aProcTaskViewList.add(asStats);
																}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st4 != null) {
					try {
						st4.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}					
				}
				DBManagement.CloseConnection(con);
			}
			
			log.debug("Statystyka procesów i zadań zakończona pomyślnie");
		}
		// The full report is built in three passes on separate connections. It counts process
		// definitions to size aProcTaskUserList, loads closed activity statistics per process,
		// activity and user, and then groups all activities into one TasksList per process holding
		// one TaskList per activity.
		if (statForm.getStatType().compareToIgnoreCase("fullStat") == 0)
		{
			HashMap hmProcessesTasksUser = new HashMap();
			int iProcCnt = 0;
			int iTaskCnt = 0;
					
			log.debug("Pełna statystyka procesów i zadań");
			Connection con = null;
			Statement st = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st = con.createStatement();
					ResultSet rs = null;

					log.debug("Start querry - Liczymy ilosc procesów");
					String sQuerry = "";
					
									 // iProcCnt becomes the array length. The third pass writes
									 // one slot per distinct process it meets, so it relies on
									 // that number not exceeding iProcCnt; an overflow would end
									 // in an exception logged by that pass's catch.
									 sQuerry += "select distinct(processdefinitionid) from processdefinitions";

					log.debug(sQuerry);
					rs = st.executeQuery(sQuerry);
					String sOldProcName = "";
					String sOldProcTaskName = "";
					
					while (rs.next()) 
					{
						String processDefinition = rs.getString("processdefinitionid");
						iProcCnt += 1;
						log.debug("processDefinition:"+processDefinition);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st != null) {
					try {
						st.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}				
				DBManagement.CloseConnection(con);
			}
			
			log.debug("Pełna statystyka procesów i zadań");

			Statement st2 = null;

			try
			{
				con = DBManagement.ConnectToDB();

				if (con.isClosed() == false)
				{
					st2 = con.createStatement();
					ResultSet rs = null;

					log.debug("Start querry");
					String sQuerry = "";
									 // Durations here run from acceptance to the last state
									 // change, unlike the other branches, which measure from
									 // activation. Grouping adds resourceid, so each user of each
									 // task gets a row.
									 sQuerry += "select processdefinitions.packageid as packageid, "
									 		  + "processdefinitionid, "
									 		  + "activities.activitydefinitionid as activitydefinitionid, "
									 		  + "resourceid, "
									 		  + "max(laststatetime-accepted) as max, "
									 		  + "min(laststatetime-accepted) as min, "
									 		  + "sum(laststatetime-accepted) as sum, "
									 		  + "count(*) as count from activities, processdefinitions , activitystates where pdefname=processdefinitions.name and activities.state = activitystates."
									 		  + NativeDatabase.getSharkObjectIdColumnName()
									 		  + " and activitystates.name LIKE 'close%'";

					if (statForm.getStartDate().compareToIgnoreCase("") != 0)
					{
						long startStatisticDate = Date.parse(statForm.getStartDate());
						sQuerry += " and activated > '" + startStatisticDate + "'";
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0)
					{
						long endStatisticDate = Date.parse(statForm.getEndDate());
						sQuerry += " and laststatetime < '" + endStatisticDate + "'";
					}
					
					sQuerry += " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid, resourceid  order by processdefinitionid, activitydefinitionid ";
					log.debug(sQuerry);
					rs = st2.executeQuery(sQuerry);
										
					String sOldProcName = "";
					String sOldProcTaskName = "";
					
					while (rs.next())
					{
						String packageId = rs.getString("packageid");
						String processDefinition = rs.getString("processdefinitionid");
						String sProcDefName = xpdl.getString(
								XpdlKey.forPackage(packageId)
								.forProcess(processDefinition)
								.getKey());
						String activityName = xpdl.getString(
								XpdlKey.forPackage(packageId)
								.forProcess(processDefinition)
								.forActivity(rs.getString("activitydefinitionid"))
								.getKey());
						
						String userName = rs.getString("resourceid");
						if(sOldProcName.compareToIgnoreCase(processDefinition)!=0)
						{
							sOldProcName = processDefinition;
										
						}
						String sTaskKey = "";
						sTaskKey += processDefinition+"_"+activityName;
							
						// iTaskCnt counts changes of the process and activity key between
						// consecutive rows. This is correct only because rows are ordered by
						// process and activity. For example, (P1,A,u1), (P1,A,u2), (P1,B,u1)
						// counts 2. The value is only logged.
						if(sOldProcTaskName.compareToIgnoreCase(sTaskKey)!=0)
						{
							sOldProcTaskName = sTaskKey;
							iTaskCnt+=1;
							
						}
						
						// Aggregates are read as BigDecimal, so a SQL NULL arrives as null and can
						// be told apart from zero.
						BigDecimal max = rs.getBigDecimal("max");
						BigDecimal min = rs.getBigDecimal("min");
						BigDecimal sum = rs.getBigDecimal("sum");
						long count = rs.getLong("count");
						
						// Missing or negative aggregates are raised to 0 before the average is taken,
						// so no row shows a negative time.
						if(max == null || max.compareTo(new BigDecimal(0)) < 0)
							max = new BigDecimal(0);
						
						if(min == null || min.compareTo(new BigDecimal(0)) < 0)
							min = new BigDecimal(0);
						
						if(sum == null || sum.compareTo(new BigDecimal(0)) < 0)
							sum = new BigDecimal(0);
						
						// The average uses the clamped sum and truncates. A negative raw sum
						// becomes 0, so the average is 0 as well.
						long avg = sum.longValue() / count;

						
						StatsVariable asStats = new StatsVariable();
						asStats.setM_sProcessName(sProcDefName);
						asStats.setM_sTaskName(activityName);
						if((userName==null) || (userName.compareToIgnoreCase("")==0))
						{
							asStats.setM_sUserName("<I>system</i>");
						}
						else
						{
							asStats.setM_sUserName(userName);
						}
						asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min.longValue()));
						asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max.longValue()));
						asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
						asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum.longValue()));
						asStats.setM_iCloseCnt((int) count);
						// The key joins the raw resourceid. When that is null, concatenation
						// yields the text null, and the third pass builds its key the same way, so
						// such rows still match.
						String sKey = processDefinition + "_" + activityName+"_"+userName;
						log.debug(sKey);
						hmProcessesTasksUser.put(sKey, asStats);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st2 != null) {
					try 
					{
						st2.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
						

			Statement st3 = null;

			try
			{
				con = DBManagement.ConnectToDB();
				
				log.debug("ProcCnt =" + iProcCnt);
				log.debug("TaskCnt =" + iTaskCnt);
				// The array is allocated before the connection check. A closed connection leaves
				// every slot null, and the array is still stored in the session.
				aProcTaskUserList =  new TasksList[iProcCnt];
				
				if (con.isClosed() == false)
				{
					st3 = con.createStatement();
					ResultSet rs = null;

					log.debug("Start querry");
					String sQuerry = "";
									 // No state filter, so the count covers every activity of the
									 // process, task and user in range and becomes the total in
									 // the merge below.
									 sQuerry += "select processdefinitions.packageid as packageid, "
									 		  + "processdefinitionid, "
									 		  + "activities.activitydefinitionid as activitydefinitionid, "
									 		  + "resourceid, "
									 		  + "count(*) as count from activities, processdefinitions , activitystates where pdefname=processdefinitions.name and activities.state = activitystates."
									 		  + NativeDatabase.getSharkObjectIdColumnName()
									 		  + " ";

					if (statForm.getStartDate().compareToIgnoreCase("") != 0)
					{
						long startStatisticDate = Date.parse(statForm.getStartDate());
						sQuerry += " and activated > '" + startStatisticDate + "'";
					}

					if (statForm.getEndDate().compareToIgnoreCase("") != 0)
					{
						long endStatisticDate = Date.parse(statForm.getEndDate());
						sQuerry += " and laststatetime < '" + endStatisticDate + "'";
					}
					
					sQuerry += " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid, resourceid  order by processdefinitionid, activitydefinitionid ";
					rs = st3.executeQuery(sQuerry);
					log.debug(sQuerry);
					
					// rows are ordered by process and activity, so tasks are grouped per process as they arrive
					String sOldProcName = "";
					// Keys of the process and task currently being filled. Empty text marks that
					// no process, or no task within the current process, has started yet.
					String sOldProcTaskName = "";
					TaskList aTaskList = null;					
					int iCurrentProc = 0;
					int iCurrentTask = 0;
					int i=0;
					boolean bAdd = false;
					
					while (rs.next())
					{
						StatsVariable asStats = null;
						
						String packageId = rs.getString("packageid");
						String processDefinition = rs.getString("processdefinitionid");
						String activityName = xpdl.getString(
								XpdlKey.forPackage(packageId)
								.forProcess(processDefinition)
								.forActivity(rs.getString("activitydefinitionid"))
								.getKey());
						String userName = rs.getString("resourceid");

						long count = rs.getLong("count");
						String sKey = processDefinition + "_" + activityName+"_"+userName;
						log.debug("i:"+i++);
						// A matched closed entry gets total and open counts. For example, 6
						// activities in all with 4 closed gives open 2.
						if (hmProcessesTasksUser.containsKey(sKey))
						{
							asStats = (StatsVariable) hmProcessesTasksUser.get(sKey);
							int iClose = asStats.getM_iCloseCnt();
							asStats.setM_iAllCnt((int) count);
							asStats.setM_iOpenCnt((int) count - iClose);
						}
						else
						{
							// A group with no closed activities gets n/a times, closed 0, and all
							// of its activities counted as open.
							String sProcDefName = xpdl.getString(
									XpdlKey.forPackage(packageId)
									.forProcess(processDefinition)
									.getKey());
							
							asStats = new StatsVariable();
							asStats.setM_sProcessName(sProcDefName);
							asStats.setM_sTaskName(activityName);
							if((userName==null) || (userName.compareToIgnoreCase("")==0))
							{
								asStats.setM_sUserName("<I>system</i>");
							}
							else
							{
								asStats.setM_sUserName(userName);
							}
							
							asStats.setM_sMinTime("n/a");
							asStats.setM_sMaxTime("n/a");
							asStats.setM_sAvgTime("n/a");
							asStats.setM_sTotalTime("n/a");
							asStats.setM_iCloseCnt(0);
							asStats.setM_iAllCnt((int) count);
							asStats.setM_iOpenCnt((int) count);
						}
						
						// On a new process, the first row only creates slot 0. Any later change
						// first adds the unfinished TaskList to the current process and then moves
						// to the next slot. Resetting sOldProcTaskName makes the next check start
						// a fresh TaskList.
						if(sOldProcName.compareToIgnoreCase(processDefinition)!=0)
						{
							log.debug("Nowy proces:"+processDefinition+" iCurrentProc:"+iCurrentProc);
							if(sOldProcName.compareToIgnoreCase("") == 0)
							{
								log.debug("Pierwszy proces");
								TasksList aProcess = new TasksList();
								aProcTaskUserList[iCurrentProc] = aProcess;
							}
							else
							{
								log.debug("Dodaje zadanie do procesu i tworze proces:");
								aProcTaskUserList[iCurrentProc].add(aTaskList);
								iCurrentProc += 1;
								TasksList aProcess = new TasksList();
								aProcTaskUserList[iCurrentProc] = aProcess;
								bAdd = true;
							}
							
							sOldProcName = processDefinition;
							sOldProcTaskName = "";
						}
							
						String sTaskKey = "";
						sTaskKey += processDefinition+"_"+activityName;
							
						// When sOldProcTaskName is empty, this is the first task of a process and
						// the previous TaskList was already added in the process-change step.
						// Otherwise the finished TaskList is added to the current process before a
						// new one starts.
						if(sOldProcTaskName.compareToIgnoreCase(sTaskKey)!=0)
						{
							log.debug("Nowe zadanie:"+activityName);
							if(sOldProcTaskName.compareTo("") == 0)
							{
								iCurrentTask += 1;
								aTaskList = new TaskList(activityName);
							}
							else
							{
								log.debug("Dodaje zadanie do procesu i tworze zadanie:");
								aProcTaskUserList[iCurrentProc].add(aTaskList);
								iCurrentTask += 1;
								aTaskList = new TaskList(activityName);
							}
							sOldProcTaskName = sTaskKey;
						}
						
						log.debug("Dodaje statystyke:"+sKey);
						// Every row adds one user statistic to the TaskList of its task, so a task
						// holds one entry per resource.
						aTaskList.AddUserStat(asStats);
						bAdd = false;					
					}
					
					// The last TaskList is added only after the loop, because additions otherwise
					// happen only when the next process or task begins. On an empty result, slot 0
					// is still null here, and the resulting exception is logged by the catch
					// below.
					aProcTaskUserList[iCurrentProc].add(aTaskList);					
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			finally
			{
				if (st3 != null)
				{
					try {
						st3.close();
					}
					catch (SQLException sqle) {
						log.error(sqle.getMessage(),sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
			log.debug("Statystyka procesów i zadań zakończona pomyślnie");
		}
		// All five lists are stored on every request, so a stat type replaces the results of any
		// earlier type with its own, possibly empty, lists.
		session.setAttribute("userViewList", aUserViewList);
		session.setAttribute("procUserViewList", aProcUserViewList);
		session.setAttribute("procViewList", aProcViewList);
		session.setAttribute("procTaskViewList", aProcTaskViewList);
		session.setAttribute("procTaskUserList", aProcTaskUserList);

		// auditSuccess is set to true on every path that reaches here, including those where a
		// query failed and was only logged.
		request.setAttribute("auditSuccess", true);
		// Only fullStat uses the dedicated view; every other stat type, known or not, goes back to
		// the stats form.
		if (statForm.getStatType().compareToIgnoreCase("fullStat") == 0)
		{
			return mapping.findForward("showFullStats");
		}
		else
		{
			return mapping.findForward("showStatsForm");
		}
	}
	
	// Start of the period following startTime, capped at endTime.
	private long getTimeLimit(long startTime, long endTime, Period period) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		// Truncating to midnight first means the result is always a day, week, month or year
		// boundary, even for a start in the middle of a day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		switch (period) {
			case DAY: 
				// DAY gives the next midnight. For example, a start on the 5th ends the bucket at
				// 00:00 on the 6th.
				calendar.add(Calendar.DATE, 1);
				break;
			case WEEK:
				// Moves to the next Monday. DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so a
				// Wednesday (4) gets (8 - 4) % 7 + 1 = 5 days, a Saturday (7) gets 2 and a Sunday (1)
				// gets 1. A Monday gets a full 7 days, so a week bucket never ends on the day it starts.
				calendar.add(Calendar.DATE, (8 - calendar.get(Calendar.DAY_OF_WEEK)) % 7 + 1);
				break;
			case MONTH:
				// The calendar from getInstance is lenient, so month 12 after December rolls over
				// to January of the next year. Setting the day to 1 before any recomputation turns
				// 31 January into 1 February, not a date in March.
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case YEAR:				
				// YEAR gives 1 January of the following year, whatever month and day the start
				// had.
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
				calendar.set(Calendar.MONTH, 0);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				break;
			default: break;
		}
		
		long timeLimit = calendar.getTimeInMillis();

		// Capping at endTime makes the last bucket end exactly at the range end. For example, a
		// MONTH bucket starting 10 March with an end of 20 March ends on 20 March, not 1 April.
		if (timeLimit > endTime)
			timeLimit = endTime;
		
		return timeLimit;
	}

}

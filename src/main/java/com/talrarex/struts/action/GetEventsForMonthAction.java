/*
 * Struts action that builds the calendar events of one user for one month and forwards to the
 * "getEvents" view with them in the "eventList" request attribute, or to "badLogin" when the
 * session has no username. A bit mask in the session selects up to four independent database
 * passes: open, closed, deadline and future tasks. Each pass queries the workflow tables for the
 * month window, looks up display names through I18Nxpdl and appends each row to a set of parallel
 * lists that share one index. Each pass also counts rows per day of month, keyed by activity name
 * and process definition id, and keeps the last event seen for each key. A final merge emits rows
 * one by one on days with fewer than five rows in total, and on busier days emits one summary
 * entry per key and task type instead.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.EventsData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Holds no instance state apart from the logger; all collected data lives in locals of execute, so
 * requests that share one Struts action instance do not share event lists.
 */
public class GetEventsForMonthAction extends Action {

    /**
     * Class-wide log4j logger; most output is at debug level and traces the decoded mask, the
     * parameters, each built SQL string and each row read.
     */
    public static Logger log = Logger.getLogger(GetEventsForMonthAction.class);

    /**
     * Returns the "getEvents" forward after filling the request attribute, or "badLogin" without
     * touching the request. Exceptions are caught only inside the four database passes and around
     * the summary date parsing. Anything thrown outside them, such as from a non-numeric "date"
     * parameter or an absent TaskMask, propagates to Struts.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) {

        log.debug("******************************GetEventsForMonthAction********************");

        // Built once from the request and shared by every pass to turn package, process and
        // activity keys into display strings.
        I18Nxpdl xpdl = new I18Nxpdl(request);

        // getSession(false) never creates a session, so a request with no existing session, or
        // with a session that lacks "username", goes straight to the badLogin forward.
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("username") != null) {
            String sUserName = (String) session.getAttribute("username");

            // One flag per task category; each flag enables one query pass below, and the passes
            // do not depend on one another.
            boolean bOpenTask = false;
            boolean bCloseTask = false;
            boolean bDeadline = false;
            boolean bFutureTask = false;
            String sCalendarUser = (String) session.getAttribute("CalendarUser");
            // Precondition: the session must hold TaskMask as an Integer, because it is unboxed
            // directly. CalendarUser, by contrast, may be absent.
            int iTaskMask = ((Integer) session.getAttribute("TaskMask")).intValue();

            // Bits: 1 open, 2 closed, 4 deadline, 8 future, and a mask of 0 selects open tasks
            // only. Example: mask 6 (binary 0110) enables the closed and deadline passes and
            // leaves open tasks off, while mask 9 (1001) enables the open and future passes.
            if (iTaskMask == 0 || (iTaskMask & 1) == 1) {
                bOpenTask = true;
            }
            if ((iTaskMask & 2) == 2) {
                bCloseTask = true;
            }
            if ((iTaskMask & 4) == 4) {
                bDeadline = true;
            }
            if ((iTaskMask & 8) == 8) {
                bFutureTask = true;
            }

            log.debug("bOpenTask:" + bOpenTask);
            log.debug("bCloseTask:" + bCloseTask);
            log.debug("bDeadline:" + bDeadline);
            log.debug("bFutureTask:" + bFutureTask);
            // An unset or empty CalendarUser means the logged-in user sees their own calendar.
            // Otherwise every query runs for the named user, while the login check above still
            // relies on username.
            if (sCalendarUser == null || sCalendarUser.compareTo("") == 0) {
                sCalendarUser = sUserName;
            }

            log.debug("sCalendarUser:" + sCalendarUser);

            // date2 carries the month number as text, 1-based, since the window code adds one to
            // it for the end bound; year carries the year. date, when present, is an
            // epoch-millisecond instant that overrides both below.
            String sMonth = request.getParameter("date2");
            String sYear = request.getParameter("year");
            String sCurDate = request.getParameter("date");

            log.debug("sMonth:" + sMonth);
            log.debug("sYear:" + sYear);
            log.debug("sCurDate:" + sCurDate);

            // Parallel lists: element z of each list describes the same query row. Each completed
            // row appends exactly one element to each of the twelve row lists, so the merge loop
            // can read them back by one index. eventList receives the final output.
            ArrayList eventList = new ArrayList();
            ArrayList taskType = new ArrayList();
            ArrayList procDefId = new ArrayList();
            ArrayList actDefId = new ArrayList();
            ArrayList procDefName = new ArrayList();
            ArrayList procColor = new ArrayList();
            ArrayList procIds = new ArrayList();
            ArrayList assgIds = new ArrayList();
            ArrayList procNames = new ArrayList();
            ArrayList procDescrs = new ArrayList();
            ArrayList actNames = new ArrayList();
            ArrayList actStartTimes = new ArrayList();
            ArrayList curDay = new ArrayList();
            // Per-day structures indexed by day of month; Date.getDate() returns 1 to 31, so slot
            // 0 is allocated but never filled. The four *CntInDay maps count rows per
            // "activityName_processDefinitionId" key for one task type. The four *EventData maps
            // keep, for the same keys, the EventsData of the last row seen.
            HashMap[] hmProcCntInDay = new HashMap[32];
            HashMap[] hmFutureTaskCntInDay = new HashMap[32];
            HashMap[] hmCloseTaskCntInDay = new HashMap[32];
            HashMap[] hmDeadlineTaskCntInDay = new HashMap[32];
            HashMap[] hmEventData = new HashMap[32];
            HashMap[] hmCloseEventData = new HashMap[32];
            HashMap[] hmFutureEventData = new HashMap[32];
            HashMap[] hmDeadlineEventData = new HashMap[32];

            // Total rows of every type per day; this total alone decides whether a day is shown
            // row by row or summarized.
            int[] iProcCntInDay = new int[32];

            // Every slot gets its own empty map, so later lookups by any day index never meet a
            // null array element.
            for (int i = 0; i < 32; i++) {
                hmProcCntInDay[i] = new HashMap();
                hmFutureTaskCntInDay[i] = new HashMap();
                hmCloseTaskCntInDay[i] = new HashMap();
                hmDeadlineTaskCntInDay[i] = new HashMap();
                hmEventData[i] = new HashMap();
                hmCloseEventData[i] = new HashMap();
                hmFutureEventData[i] = new HashMap();
                hmDeadlineEventData[i] = new HashMap();
                iProcCntInDay[i] = 0;
            }

            // The date parameter is parsed as a long, so it must be numeric. Month and year are
            // read with the deprecated Date getters in the JVM default time zone: getMonth is
            // 0-based and getYear counts from 1900, so a getMonth() of 0 gives sMonth "1", and a
            // getYear() of N gives 1900 + N.
            if (sCurDate != null) {
                long iDate = (new Long(sCurDate)).longValue();
                Date dtStart = new Date(iDate);
                sMonth = "" + (1 + dtStart.getMonth());
                sYear = "" + (1900 + dtStart.getYear());
            }

            log.debug("sMonth:" + sMonth);
            log.debug("sYear:" + sYear);

            // tâches ouvertes
            if (bOpenTask) {

                // Each pass owns its own connection and statement and releases both in its finally
                // block, whatever happens inside the try.
                Connection con = null;
                PreparedStatement st = null;
                try {
                    // When ConnectToDB yields null the pass adds nothing and only the finally
                    // cleanup runs.
                    con = DBManagement.ConnectToDB();

                    if (con != null) {
                        ResultSet rs = null;
                        // The month window starts on day 1 at 00:00 and ends where the next month
                        // starts (the lenient parser turns month 13 into January of the next year).
                        // It is parsed with the same pattern and converted to epoch milliseconds,
                        // because activity times are compared as numbers.
                        String sDate = sYear + "-" + sMonth + "-1 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        Date dtStart = sdf.parse(sDate);
                        log.debug("sDate:" + sDate);
                        // Integer.parseInt throws on a missing or non-numeric month; the catch
                        // below logs it and this category stays empty. Out-of-range numbers are
                        // not rejected but roll over in the lenient parse.
                        sDate = sYear + "-" + (Integer.parseInt(sMonth) + 1) + "-1 00:00";

                        Date dtEnd = sdf.parse(sDate);
                        log.debug("sEndDate:" + sDate);

                        log.debug("Start querry");
                        // Only the resource id is a bind parameter; both window bounds are
                        // concatenated as epoch-millisecond numbers. Both comparisons are strict,
                        // so an activity activated exactly at midnight on day 1 falls outside the
                        // window. Rows come from the assignment join, so an activity appears once
                        // per matching assignment of the calendar user.
                        String sQuerry = "select processdefinitions.packageid as packageid, "
                                + "processdefinitionid,activitydefinitionid, "
                                + "processes.id as procid, processes.name as procname, processes.description as procdescr, assignmentstable.activityid as activid, activities.name as actname, activities.activated as actstarttime ,assignmentstable.activityprocessid, assignmentstable.resourceid, assignmentstable.isaccepted  from processes, assignmentstable, activities, processdefinitions  where processes.pdefname=processdefinitions.name and "
                                + "processes.id = assignmentstable.activityprocessid and "
                                + "activities.id = assignmentstable.activityid "
                                + "	and activities.state in (1000001, 1000003) and "
                                + "assignmentstable.resourceid = ?"
                                + " and activities.activated > "
                                + dtStart.getTime() + " and activities.activated < "
                                + dtEnd.getTime();
                        log.debug(sQuerry);
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sCalendarUser);
                        rs = st.executeQuery();
                        // Each row is turned into display fields, appended to the parallel lists,
                        // counted for its day and stored as its key's template event for that day.
                        while (rs.next()) {
                            String packageId = rs.getString("packageid");
                            String processdefinitionid = rs.getString("processdefinitionid");
                            String activitydefinitionid = rs.getString("activitydefinitionid");

                            // Names come from I18Nxpdl keys chained from package, process
                            // definition and, for activities, activity definition ids. getKey
                            // gives the process definition name here and the activity name below,
                            // and getKeyDesc gives the description.
                            String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKey());

                            String assgid = rs.getString("activid");
                            String procid = rs.getString("procid");

                            String procname = rs.getString("procname");
                            // The raw instance name is passed with its definition id through
                            // Tools.getProcessName, and that result is what the event displays.
                            procname = com.talrarex.util.Tools
                                    .getProcessName(procname, processdefinitionid);

                            String procdescr = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKeyDesc());
                            String actname = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid)
                                    .forActivity(activitydefinitionid).getKey());
                            // The activated column is read as epoch milliseconds; it is both the
                            // event time and the source of the day index.
                            long actstarttime = rs.getLong("actstarttime");

                            actDefId.add(activitydefinitionid);
                            procIds.add(procid);
                            assgIds.add(assgid);
                            procNames.add(procname);
                            procDescrs.add(procdescr);
                            actNames.add(actname);
                            actStartTimes.add(new Long(actstarttime));
                            taskType.add("openTask");

                            // getDate uses the JVM default time zone, the same one the window
                            // bounds were parsed in, so a row inside the window maps to a day of
                            // the requested month.
                            Date curDate = new Date(actstarttime);
                            int iCurDay = curDate.getDate();
                            curDay.add(new Long(iCurDay));
                            int iCnt = 0;
                            // The day total is raised together with exactly one per-key counter
                            // for each row, so for every day it matches the sum of the four
                            // per-key maps.
                            iProcCntInDay[iCurDay]++;
                            // The key joins the localized activity name and the process definition
                            // id, so rows of the same activity in different process instances
                            // share one counter. Example: three open rows of activity "Review" in
                            // definition P1 on day 12 leave hmProcCntInDay[12] mapping "Review_P1"
                            // to 3.
                            if (hmProcCntInDay[iCurDay]
                                    .containsKey(actname + "_" + processdefinitionid)) {
                                iCnt = ((Long) hmProcCntInDay[iCurDay]
                                        .get(actname + "_" + processdefinitionid)).intValue();
                            }
                            iCnt++;
                            log.debug("ProcName:" + actname + "_" + processdefinitionid + " CurDay ="
                                    + curDate.getDate() + " iCnt:" + iCnt);
                            hmProcCntInDay[iCurDay].put(actname + "_"
                                    + processdefinitionid, new Long(iCnt));

                            String sColor = "";

                            // Looks up the process definition for its PROCESS_COLOR extended
                            // attribute; when the definition is not found or lacks that attribute,
                            // the fixed colour #CCCCFF is used.
                            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);

                            if (wp != null && wp.getExtendedAttributes().containsElement("PROCESS_COLOR")) {
                                ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
                                sColor = ea.getVValue();

                            } else {
                                sColor = "#CCCCFF";
                            }

                            // These three lists are appended after the colour lookup, still once
                            // per row, which keeps them aligned with the lists appended earlier in
                            // the same row.
                            procDefId.add(processdefinitionid);
                            procDefName.add(sProcDefName);
                            procColor.add(sColor);

                            EventsData eventData = new EventsData("openTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr,
                                    actname, actstarttime, sColor);
                            eventData.setCalendarUsername(sCalendarUser);
                            // Stored under the same key as the counter just raised, and each later
                            // row with that key overwrites it, so the template a summary uses is
                            // the last row returned for that day and key.
                            hmEventData[iCurDay].put(actname + "_"
                                    + processdefinitionid, eventData);
                            log.debug("assgid:" + assgid
                                    + "    procid:" + procid);
                        }
                    }
                } catch (Exception e) {
                    // A failure while connecting, building the window, querying or handling a row
                    // is logged and ends only this pass; rows appended before it stay in the lists
                    // and the other passes still run.
                    log.error(e.getMessage(), e);

                } finally {
                    // Closing the statement also closes its ResultSet under JDBC. The connection
                    // is then handed to DBManagement.CloseConnection, even when connecting failed
                    // and it is still null.
                    if (st != null) {
                        try {
                            st.close();
                        } catch (SQLException sqle) {
                            log.error(sqle.getMessage(), sqle);
                        }
                    }
                    DBManagement.CloseConnection(con);
                }

            }
            // koniec tasków otwartych

            // taski zamknięte
            if (bCloseTask) {
                // Closed-task pass: the same connection handling, window and row handling as the
                // open pass; only the query, the time column and the per-type maps differ.
                Connection con = null;
                PreparedStatement st = null;
                try {
                    con = DBManagement.ConnectToDB();

                    if (con != null) {
                        ResultSet rs = null;
                        String sDate = sYear + "-" + sMonth + "-1 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        Date dtStart = sdf.parse(sDate);
                        log.debug("sDate:" + sDate);
                        sDate = sYear + "-" + (Integer.parseInt(sMonth) + 1) + "-1 00:00";

                        Date dtEnd = sdf.parse(sDate);
                        log.debug("sEndDate:" + sDate);

                        log.debug("Start querry");

                        // Closed tasks come straight from the activities table, with no assignment
                        // join: state 1000007, activities.resourceid equal to the calendar user,
                        // and laststatetime strictly inside the window.
                        String sQuerry = "select processdefinitions.packageid as packageid, "
                                + "processdefinitionid,activitydefinitionid, processid as procid, "
                                + "   processes.name as procname, processes.description as procdescr, "
                                + "activities.id as activid, activities.name as actname, activities.laststatetime as laststatetime "
                                + "from activities,processdefinitions,processes "
                                + "where processes.id = processid and "
                                + "activities.pdefname=processdefinitions.name and "
                                + "activities.state = 1000007"
                                + "		and resourceid = ?"
                                + "		and activities.laststatetime > "
                                + dtStart.getTime()
                                + " and activities.laststatetime < "
                                + dtEnd.getTime();
                        log.debug(sQuerry);
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sCalendarUser);
                        rs = st.executeQuery();
                        while (rs.next()) {
                            String packageId = rs.getString("packageid");
                            String processdefinitionid = rs.getString("processdefinitionid");
                            String activitydefinitionid = rs.getString("activitydefinitionid");

                            String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKey());

                            String assgid = rs.getString("activid");
                            String procid = rs.getString("procid");
                            String procname = rs.getString("procname");
                            procname = com.talrarex.util.Tools
                                    .getProcessName(procname, processdefinitionid);

                            String procdescr = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKeyDesc());
                            String actname = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid)
                                    .forActivity(activitydefinitionid).getKey());
                            // For closed tasks the event time is laststatetime, so they are placed
                            // on the day they last changed state rather than the day they were
                            // activated.
                            long actstarttime = rs.getLong("laststatetime");

                            actDefId.add(activitydefinitionid);
                            procIds.add(procid);
                            assgIds.add(assgid);
                            procNames.add(procname);
                            procDescrs.add(procdescr);
                            actNames.add(actname);
                            actStartTimes.add(new Long(actstarttime));
                            taskType.add("closeTask");

                            Date curDate = new Date(actstarttime);
                            int iCurDay = curDate.getDate();
                            curDay.add(new Long(iCurDay));
                            int iCnt = 0;
                            iProcCntInDay[iCurDay]++;
                            // Counted in hmCloseTaskCntInDay, apart from open tasks, so one
                            // activity key can get both an open and a closed summary on the same
                            // day; the day total still includes the row.
                            if (hmCloseTaskCntInDay[iCurDay]
                                    .containsKey(actname + "_" + processdefinitionid)) {
                                iCnt = ((Long) hmCloseTaskCntInDay[iCurDay]
                                        .get(actname + "_" + processdefinitionid)).intValue();
                            }
                            iCnt++;
                            log.debug("ProcName:" + actname + "_" + processdefinitionid + " CurDay ="
                                    + curDate.getDate() + " iCnt:" + iCnt);
                            hmCloseTaskCntInDay[iCurDay].put(actname + "_"
                                    + processdefinitionid, new Long(iCnt));

                            String sColor = "";

                            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);
                            if (wp != null && wp.getExtendedAttributes().containsElement("PROCESS_COLOR")) {
                                ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
                                sColor = ea.getVValue();
                            } else {
                                sColor = "#CCCCFF";
                            }

                            procDefId.add(processdefinitionid);
                            procDefName.add(sProcDefName);
                            procColor.add(sColor);

                            EventsData eventData = new EventsData("closeTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr,
                                    actname, actstarttime, sColor);
                            eventData.setCalendarUsername(sCalendarUser);
                            // Closed templates keep the "closeTask" type they were built with, so
                            // closed summaries carry that type.
                            hmCloseEventData[iCurDay].put(actname + "_"
                                    + processdefinitionid, eventData);
                            log.debug("assgid:" + assgid
                                    + "    procid:" + procid);

                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    if (st != null) {
                        try {
                            st.close();
                        } catch (SQLException sqle) {
                            log.error(sqle.getMessage(), sqle);
                        }
                    }
                    DBManagement.CloseConnection(con);
                }
            }
            // koniec zamkniętych

            // deadlines
            if (bDeadline) {
                // Deadline pass: same structure as the open pass, with its own counters and
                // templates; the query adds the deadlines join and the time-limit test.
                Connection con = null;
                PreparedStatement st = null;
                try {
                    con = DBManagement.ConnectToDB();

                    if (con != null) {
                        ResultSet rs = null;
                        String sDate = sYear + "-" + sMonth + "-1 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        Date dtStart = sdf.parse(sDate);
                        log.debug("sDate:" + sDate);
                        sDate = sYear + "-" + (Integer.parseInt(sMonth) + 1) + "-1 00:00";

                        Date dtEnd = sdf.parse(sDate);
                        log.debug("sEndDate:" + sDate);

                        log.debug("Start querry");
                        // Deadline tasks are assigned activities activated inside the window whose
                        // deadline time limit is earlier than the instant given in the "date"
                        // parameter, or than the current time when it is absent. The join column
                        // name comes from NativeDatabase so it matches
                        // the database in use.
                        String sQuerry = "select processdefinitions.packageid as packageid, "
                                + "processdefinitionid,activitydefinitionid, "
                                + "processes.id as procid, processes.name as procname, processes.description as procdescr, assignmentstable.activityid as activid, activities.name as actname, activities.activated as actstarttime ,assignmentstable.activityprocessid, assignmentstable.resourceid, assignmentstable.isaccepted  from processes, assignmentstable, activities, processdefinitions, deadlines  where deadlines.activity = activities."
                                + NativeDatabase.getSharkObjectIdColumnName()
                                + " and processes.pdefname=processdefinitions.name and "
                                + "processes.id = assignmentstable.activityprocessid and "
                                + "activities.id = assignmentstable.activityid "
                                + "		and assignmentstable.resourceid = ?"
                                + "		and activities.activated > "
                                + dtStart.getTime()
                                + " and activities.activated < "
                                + dtEnd.getTime()
                                + " "
                                + "		and " + (sCurDate != null ? sCurDate : String.valueOf(System.currentTimeMillis())) + " > deadlines.timelimit";
                        log.debug(sQuerry);
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sCalendarUser);
                        // The join with deadlines yields one row per matching deadline record, so
                        // an activity with two passed deadlines is appended and counted twice.
                        // This query has no activity state filter.
                        rs = st.executeQuery();
                        while (rs.next()) {

                            String packageId = rs.getString("packageid");
                            String processdefinitionid = rs.getString("processdefinitionid");
                            String activitydefinitionid = rs.getString("activitydefinitionid");

                            String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKey());

                            String assgid = rs.getString("activid");
                            String procid = rs.getString("procid");
                            String procname = rs.getString("procname");
                            procname = com.talrarex.util.Tools
                                    .getProcessName(procname, processdefinitionid);

                            String procdescr = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKeyDesc());
                            String actname = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid)
                                    .forActivity(activitydefinitionid).getKey());
                            // A deadline event is placed on its activity's activation day, not on
                            // the day of its time limit.
                            long actstarttime = rs.getLong("actstarttime");

                            actDefId.add(activitydefinitionid);
                            procIds.add(procid);
                            assgIds.add(assgid);
                            procNames.add(procname);
                            procDescrs.add(procdescr);
                            actNames.add(actname);
                            actStartTimes.add(new Long(actstarttime));
                            taskType.add("deadlineTask");

                            Date curDate = new Date(actstarttime);
                            int iCurDay = curDate.getDate();
                            curDay.add(new Long(iCurDay));
                            int iCnt = 0;
                            iProcCntInDay[iCurDay]++;
                            if (hmDeadlineTaskCntInDay[iCurDay]
                                    .containsKey(actname + "_" + processdefinitionid)) {
                                iCnt = ((Long) hmDeadlineTaskCntInDay[iCurDay]
                                        .get(actname + "_" + processdefinitionid)).intValue();
                            }
                            iCnt++;
                            log.debug("ProcName:" + actname + "_" + processdefinitionid + " CurDay ="
                                    + curDate.getDate() + " iCnt:" + iCnt);
                            hmDeadlineTaskCntInDay[iCurDay].put(actname + "_"
                                    + processdefinitionid, new Long(iCnt));

                            String sColor = "";

                            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);

                            if (wp != null && wp.getExtendedAttributes().containsElement("PROCESS_COLOR")) {
                                ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");

                                sColor = ea.getVValue();
                            } else {
                                sColor = "#CCCCFF";
                            }

                            procDefId.add(processdefinitionid);
                            procDefName.add(sProcDefName);
                            procColor.add(sColor);

                            EventsData eventData = new EventsData("deadlineTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr,
                                    actname, actstarttime, sColor);
                            eventData.setCalendarUsername(sCalendarUser);
                            hmDeadlineEventData[iCurDay].put(actname + "_"
                                    + processdefinitionid, eventData);
                            log.debug("assgid:" + assgid
                                    + " procid:" + procid);
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    if (st != null) {
                        try {
                            st.close();
                        } catch (SQLException sqle) {
                            log.error(sqle.getMessage(), sqle);
                        }
                    }
                    DBManagement.CloseConnection(con);
                }
            }
            // koniec deadlines

            if (bFutureTask) {
                // future tasks
                Connection con = null;
                // Future-task pass: unlike the others, it also depends on the calendar user's
                // process definitions and on each definition's futureTasks setting.
                PreparedStatement st = null;
                // This instance is needed only for GetProcessData, which reads each definition's
                // futureTasks value in the loop below.
                DBManagement dbm = new DBManagement();
                try {
                    UsersManagement usersManagement = new UsersManagement();
                    // Process definition ids for the calendar user, read as Strings below; when
                    // the list is empty the if that follows skips the query, and the pass adds
                    // nothing.
                    ArrayList alProcessDefinition = usersManagement.GetAllProcessDefinitionForUser(sCalendarUser);
                    con = DBManagement.ConnectToDB();

                    if (con != null && alProcessDefinition.size()>0) {
                        ResultSet rs = null;
                        String sDate = sYear + "-" + sMonth + "-1 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        Date dtStart = sdf.parse(sDate);
                        log.debug("sDate:" + sDate);
                        sDate = sYear + "-" + (Integer.parseInt(sMonth) + 1) + "-1 00:00";

                        Date dtEnd = sdf.parse(sDate);
                        log.debug("sEndDate:" + sDate);

                        log.debug("Start querry");
                        String orSql = " or ";
                        // Joins activities to their state names, processes to their state names,
                        // assignment rows and process definitions through the object id column
                        // NativeDatabase reports for the database in use. Only the package,
                        // definition, activity, process and time columns are read below.
                        String sQuerry = "select distinct processdefinitions.packageid as packageid, processdefinitions.processdefinitionid, processes.name as procname, processstates.name as processState, processes.resourcerequesterid as processRequester, activities.id as activid, activities.processid as procid, activities.activitydefinitionid, activitystates.name as activitystate, activities.resourceid as activityuser, activities.activated as actstarttime, activities.accepted as activityAccepted, activities.laststatetime as activityLastStateTime, activities.limittime as activityLimitTime  "
                                + "from activities, activitystates, processes, processstates, processdefinitions, assignmentstable "
                                + "where activitystates."
                                + NativeDatabase.getSharkObjectIdColumnName()
                                + " = activities.state and "
                                + "processes.state = processstates."
                                + NativeDatabase.getSharkObjectIdColumnName()
                                + " and processes.id = activities.processid "
                                + "and assignmentstable.activity = activities."
                                + NativeDatabase.getSharkObjectIdColumnName()
                                + " "
                                + "and processdefinition =  processdefinitions."
                                + NativeDatabase.getSharkObjectIdColumnName();

                        // Builds an OR list of the user's definitions whose futureTasks value is
                        // empty or "true". " or " is added only when another index follows, so an
                        // excluded last entry leaves a trailing " or ". Example: A and B enabled,
                        // C excluded gives " and ( processdefinitionid = 'A'  or
                        // processdefinitionid = 'B'  or " before trimming.
                        String processDefs = " and (";
                        for (int p = 0; p < alProcessDefinition.size(); p++) {
                            String sProcessdefinitionid = (String) alProcessDefinition.get(p);
                            String sFutureTasksActive = dbm.GetProcessData(sProcessdefinitionid, "", "futureTasks");
                            // Tools.isNullOrEmpty lets definitions with no stored setting take
                            // part; only a stored value other than "true", compared ignoring case,
                            // excludes a definition.
                            if (Tools.isNullOrEmpty(sFutureTasksActive) || sFutureTasksActive.equalsIgnoreCase("true")) {
                                processDefs += " processdefinitionid = '" + sProcessdefinitionid + "' ";
                                if (p < alProcessDefinition.size() - 1) {
                                    processDefs += orSql;
                                }
                            }
                        }
                        // Removes the single trailing " or " left when the last definition was
                        // excluded; the closing parenthesis is added after that.
                        if (processDefs.endsWith(orSql)) {
                            processDefs = processDefs.substring(0, processDefs.length() - orSql.length());
                        }
                        processDefs += " )";
                        // When no definition qualified the clause is " and ( )". It is replaced by
                        // a comparison with the literal text 'null', so the query can match only a
                        // definition whose id is that text.
                        if (!processDefs.contains("processdefinitionid")) {
                            processDefs = " and processdefinitionid = 'null' ";
                        }
                        // After the join conditions the definition clause, the activation window,
                        // the state test and the resource test are appended in that order; only
                        // the resource id is bound.
                        sQuerry += processDefs;
                        sQuerry += " and activities.activated > " + dtStart.getTime()
                                + " and activities.activated < " + dtEnd.getTime();
                        // Only activities whose state name is open.running,
                        // open.not_running.not_started or open.not_running.suspended are kept.
                        sQuerry += " and (activitystates.name = 'open.running' or activitystates.name = 'open.not_running.not_started' or activitystates.name = 'open.not_running.suspended') ";
                        // Keeps assignment rows for resources other than the calendar user.
                        // Because no assignment column is selected and the select is distinct, an
                        // activity assigned to several other users still yields one row.
                        sQuerry += " and assignmentstable.resourceid != ?";
                        log.debug(sQuerry);
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sCalendarUser);
                        rs = st.executeQuery();
                        while (rs.next()) {
                            String packageId = rs.getString("packageid");
                            String processdefinitionid = rs.getString("processdefinitionid");
                            String activitydefinitionid = rs.getString("activitydefinitionid");

                            String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKey());

                            String assgid = rs.getString("activid");
                            String procid = rs.getString("procid");

                            String procname = rs.getString("procname");
                            procname = com.talrarex.util.Tools
                                    .getProcessName(procname, processdefinitionid);

                            String procdescr = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid).getKeyDesc());
                            String actname = xpdl.getString(XpdlKey.forPackage(packageId)
                                    .forProcess(processdefinitionid)
                                    .forActivity(activitydefinitionid).getKey());
                            // Future tasks use the activation time as open tasks do, but their
                            // counts go to hmFutureTaskCntInDay and their templates to
                            // hmFutureEventData.
                            long actstarttime = rs.getLong("actstarttime");

                            actDefId.add(activitydefinitionid);
                            procIds.add(procid);
                            assgIds.add(assgid);
                            procNames.add(procname);
                            procDescrs.add(procdescr);
                            actNames.add(actname);
                            actStartTimes.add(new Long(actstarttime));
                            taskType.add("futureTask");

                            Date curDate = new Date(actstarttime);
                            int iCurDay = curDate.getDate();
                            curDay.add(new Long(iCurDay));
                            int iCnt = 0;
                            iProcCntInDay[iCurDay]++;
                            if (hmFutureTaskCntInDay[iCurDay]
                                    .containsKey(actname + "_" + processdefinitionid)) {
                                iCnt = ((Long) hmFutureTaskCntInDay[iCurDay]
                                        .get(actname + "_" + processdefinitionid)).intValue();
                            }
                            iCnt++;
                            log.debug("ProcName:" + actname + "_" + processdefinitionid + " CurDay ="
                                    + curDate.getDate() + " iCnt:" + iCnt);
                            hmFutureTaskCntInDay[iCurDay].put(actname + "_"
                                    + processdefinitionid, new Long(iCnt));

                            String sColor = "";

                            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);

                            if (wp != null && wp.getExtendedAttributes().containsElement("PROCESS_COLOR")) {
                                ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
                                sColor = ea.getVValue();
                            } else {
                                sColor = "#CCCCFF";

                            }

                            procDefId.add(processdefinitionid);
                            procDefName.add(sProcDefName);
                            procColor.add(sColor);

                            EventsData eventData = new EventsData("futureTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr,
                                    actname, actstarttime, sColor);
                            eventData.setCalendarUsername(sCalendarUser);

                            hmFutureEventData[iCurDay].put(actname + "_"
                                    + processdefinitionid, eventData);
                            log.debug("assgid:" + assgid
                                    + "    procid:" + procid);
                        }

                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    if (st != null) {
                        try {
                            st.close();
                        } catch (SQLException sqle) {
                            log.error(sqle.getMessage(), sqle);
                        }
                    }
                    DBManagement.CloseConnection(con);
                }
                // koniec future tasks

            }

            // wrzucanie do eventList
            for (int z = 0; z < assgIds.size(); z++) {

                // Reads row z back from each parallel list; the casts match what the passes
                // appended, with Long for both the time and the day.
                String assgid = (String) assgIds.get(z);
                String procid = (String) procIds.get(z);
                String procname = (String) procNames.get(z);
                String procdescr = (String) procDescrs.get(z);
                String actname = (String) actNames.get(z);
                String sProcDefId = (String) procDefId.get(z);
                String sActDefId = (String) actDefId.get(z);
                String sProcDefName = (String) procDefName.get(z);
                String sColor = (String) procColor.get(z);
                String sTaskType = (String) taskType.get(z);
                long actstarttime = ((Long) actStartTimes.get(z)).longValue();
                int iCurDay = ((Long) curDay.get(z)).intValue();

                // Sums the four per-key maps for the row's day, which gives that day's total
                // across all task types. Example: day 12 with three open "Review_P1" rows and one
                // closed "Approve_P2" row sums to 4.
                Set set = hmProcCntInDay[iCurDay].keySet();
                int iCurCnt = 0;
                for (int i = 0; i < set.size(); i++) {
                    String sProcName = (String) set.toArray()[i];
                    iCurCnt += ((Long) hmProcCntInDay[iCurDay]
                            .get(sProcName)).intValue();
                }

                set = hmCloseTaskCntInDay[iCurDay].keySet();
                for (int i = 0; i < set.size(); i++) {
                    String sProcName = (String) set.toArray()[i];
                    iCurCnt += ((Long) hmCloseTaskCntInDay[iCurDay]
                            .get(sProcName)).intValue();
                }

                set = hmDeadlineTaskCntInDay[iCurDay].keySet();
                for (int i = 0; i < set.size(); i++) {
                    String sProcName = (String) set.toArray()[i];
                    iCurCnt += ((Long) hmDeadlineTaskCntInDay[iCurDay]
                            .get(sProcName)).intValue();
                }

                set = hmFutureTaskCntInDay[iCurDay].keySet();
                for (int i = 0; i < set.size(); i++) {
                    String sProcName = (String) set.toArray()[i];
                    iCurCnt += ((Long) hmFutureTaskCntInDay[iCurDay]
                            .get(sProcName)).intValue();
                }

                // Under five rows on its day, each task becomes its own event, rebuilt from the
                // list values. In the example above all four rows are emitted; one more row of any
                // type that day makes 5, and then none of that day's rows are emitted here.
                if (iCurCnt < 5) {
                    EventsData eventData = new EventsData(sTaskType, sProcDefId, sActDefId, sProcDefName, procid, assgid, procname, procdescr,
                            actname, actstarttime, sColor);
                    eventData.setCalendarUsername(sCalendarUser);
                    eventList.add(eventData);
                }
            }

            // days with 5 or more tasks get one summary entry per activity and process
            for (int i = 0; i < 32; i++) {
                // Same threshold as the individual loop, taken from the day total. Slot 0 never
                // has rows, so only days 1 to 31 can pass, and each day that passes gets summaries
                // instead of rows.
                if (iProcCntInDay[i] >= 5) {
                    // open tasks
                    Set set = hmProcCntInDay[i].keySet();
                    // For each key one entry is built: its activity name is the template's
                    // getActNames() value followed by ": " and the count, its time is midnight of
                    // that day, and its process name is the fixed text "procname". Example: if
                    // getActNames() gives Review and the count is 3, the entry reads "Review: 3".
                    int iCurCnt = 0;
                    for (int j = 0; j < set.size(); j++) {
                        String sProcName = (String) set.toArray()[j];
                        iCurCnt = ((Long) hmProcCntInDay[i]
                                .get(sProcName)).intValue();

                        // Looked up under the same key the open pass used for both the counter and
                        // the stored event, so it finds that key's last open row on day i.
                        EventsData tempEventData = (EventsData) hmEventData[i]
                                .get(sProcName);
                        String actname = tempEventData.getActNames() + ": "
                                + iCurCnt;
                        // Midnight of day i in the requested month, parsed in the JVM default time
                        // zone; a parse failure is logged and drops only this summary entry.
                        String sDate = sYear + "-" + sMonth + "-" + (i) + " 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        try {
                            Date dtDate = sdf.parse(sDate);
                            // All other constructor arguments come from the template's getters, so
                            // the summary keeps the template's task type, definition and instance
                            // ids, description and colour.
                            EventsData eventData = new EventsData(tempEventData.getTaskType(), tempEventData.getProcDefId(), tempEventData.getActDefName(), tempEventData.getProcDefName(), tempEventData.getProcIds(), tempEventData.getAssgIds(), "procname",
                                    tempEventData.getProcDescrs(), actname, dtDate.getTime(), tempEventData.getSColor());
                            eventData.setCalendarUsername(sCalendarUser);
                            eventList.add(eventData);
                        } catch (ParseException e) {
                            log.error(e.getMessage(), e);

                        }
                    }

                    // closed tasks
                    set = hmCloseTaskCntInDay[i].keySet();
                    // Closed-task summaries: the same steps as above over the closed counters and
                    // templates, so each closed key with rows on day i gets one entry.
                    iCurCnt = 0;
                    for (int j = 0; j < set.size(); j++) {
                        String sProcName = (String) set.toArray()[j];
                        iCurCnt = ((Long) hmCloseTaskCntInDay[i]
                                .get(sProcName)).intValue();

                        EventsData tempEventData = (EventsData) hmCloseEventData[i]
                                .get(sProcName);
                        String actname = tempEventData.getActNames() + ": "
                                + iCurCnt;
                        String sDate = sYear + "-" + sMonth + "-" + (i) + " 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        try {
                            Date dtDate = sdf.parse(sDate);

                            EventsData eventData = new EventsData(tempEventData.getTaskType(), tempEventData.getProcDefId(), tempEventData.getActDefName(), tempEventData.getProcDefName(), tempEventData.getProcIds(), tempEventData.getAssgIds(), "procname",
                                    tempEventData.getProcDescrs(), actname, dtDate.getTime(), tempEventData.getSColor());
                            eventData.setCalendarUsername(sCalendarUser);
                            eventList.add(eventData);
                        } catch (ParseException e) {
                            log.error(e.getMessage(), e);

                        }
                    }

                    // deadline tasks
                    set = hmDeadlineTaskCntInDay[i].keySet();
                    // Deadline summaries, built the same way; since deadline rows can repeat per
                    // deadline record, their counts include those repeats.
                    iCurCnt = 0;
                    for (int j = 0; j < set.size(); j++) {
                        String sProcName = (String) set.toArray()[j];
                        iCurCnt = ((Long) hmDeadlineTaskCntInDay[i]
                                .get(sProcName)).intValue();

                        EventsData tempEventData = (EventsData) hmDeadlineEventData[i]
                                .get(sProcName);
                        String actname = tempEventData.getActNames() + ": "
                                + iCurCnt;
                        String sDate = sYear + "-" + sMonth + "-" + (i) + " 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        try {
                            Date dtDate = sdf.parse(sDate);

                            EventsData eventData = new EventsData(tempEventData.getTaskType(), tempEventData.getProcDefId(), tempEventData.getActDefName(), tempEventData.getProcDefName(), tempEventData.getProcIds(), tempEventData.getAssgIds(), "procname",
                                    tempEventData.getProcDescrs(), actname, dtDate.getTime(), tempEventData.getSColor());
                            eventData.setCalendarUsername(sCalendarUser);
                            eventList.add(eventData);
                        } catch (ParseException e) {
                            log.error(e.getMessage(), e);

                        }
                    }

                    // future tasks
                    set = hmFutureTaskCntInDay[i].keySet();
                    // Future-task summaries, the last group for each busy day; templates come from
                    // hmFutureEventData.
                    iCurCnt = 0;
                    for (int j = 0; j < set.size(); j++) {
                        String sProcName = (String) set.toArray()[j];
                        iCurCnt = ((Long) hmFutureTaskCntInDay[i]
                                .get(sProcName)).intValue();

                        EventsData tempEventData = (EventsData) hmFutureEventData[i]
                                .get(sProcName);
                        String actname = tempEventData.getActNames() + ": "
                                + iCurCnt;
                        String sDate = sYear + "-" + sMonth + "-" + (i) + " 00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        try {
                            Date dtDate = sdf.parse(sDate);

                            EventsData eventData = new EventsData(tempEventData.getTaskType(), tempEventData.getProcDefId(), tempEventData.getActDefName(), tempEventData.getProcDefName(), tempEventData.getProcIds(), tempEventData.getAssgIds(), "procname",
                                    tempEventData.getProcDescrs(), actname, dtDate.getTime(), tempEventData.getSColor());
                            eventData.setCalendarUsername(sCalendarUser);
                            eventList.add(eventData);
                        } catch (ParseException e) {
                            log.error(e.getMessage(), e);

                        }
                    }
                }
            }

            // Output order: individual events in pass order (open, closed, deadline, future) and
            // then row order, followed by summaries by ascending day and, within a day, by task
            // type in the same order. Key order within each type follows HashMap iteration and is
            // unspecified.
            request.setAttribute("eventList", eventList);

            // The attribute is set even when every pass was off or failed; the view then receives
            // an empty list.
            return mapping.findForward("getEvents");
        } else {
            return mapping.findForward("badLogin");
        }

    }

}

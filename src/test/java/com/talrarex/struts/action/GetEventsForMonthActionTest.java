/*
 * Drives the /GetEventsForMonth.do action with mock requests and checks the list it leaves in the
 * "eventList" attribute for the events page. The session attribute TaskMask picks the kind of
 * events: here 1 gives open tasks, 2 closed ones, 8 future ones and 0 per-day entries. The month
 * comes either from the current time in "date" or from "date2" (the month) and "year". activated
 * rewrites a process's activation time in the database, so a test can place its tasks in a chosen
 * month.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrarex.util.EventsData;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

public class GetEventsForMonthActionTest extends CalendarAndStatsTestSupport {

    @Autowired
    private ActivityService activityService;

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @SuppressWarnings("unchecked")
    private List<EventsData> events(MockHttpServletRequest request) throws Exception {
        // Checking the forward first makes a failed action show up as the wrong page instead of a
        // null list.
        assertEquals("/WEB-INF/jsp/calendar/events.jsp", perform(request).getForwardedUrl());
        return (List<EventsData>) request.getAttribute("eventList");
    }

    private List<EventsData> events(String userName, int taskMask) throws Exception {
        MockHttpServletRequest request = request("/GetEventsForMonth.do", userName);
        request.getSession().setAttribute("TaskMask", taskMask);
        // Milliseconds of now, so the current month is asked for.
        request.setParameter("date", String.valueOf(System.currentTimeMillis()));
        return events(request);
    }

    /** The calendar of a month (1-12) of a year. */
    private List<EventsData> events(String userName, int taskMask, int month, int year) throws Exception {
        MockHttpServletRequest request = request("/GetEventsForMonth.do", userName);
        request.getSession().setAttribute("TaskMask", taskMask);
        request.setParameter("date2", String.valueOf(month));
        request.setParameter("year", String.valueOf(year));
        return events(request);
    }

    private void activated(String processId, String time) throws Exception {
        // Sets the time on every activity of the process, as epoch milliseconds read in the
        // default time zone.
        new JdbcTemplate(dataSource).update("update activities set activated = ? where processid = ?",
                new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime(), processId);
    }

    @Test
    public void showsTheUsersOpenTasksAndTheTasksClosedThisMonth() throws Exception {
        String userName = unique("kalendarz");
        String processId = processAssignedTo(userName);

        // Mask 1 lists only this user's open tasks, and a fresh unique user has only the one just
        // assigned.
        List<EventsData> open = events(userName, 1);
        assertEquals(1, open.size());
        assertEquals("openTask", open.get(0).getTaskType());
        assertEquals(processId, open.get(0).getProcIds());
        assertEquals("dane_etykiet", open.get(0).getActDefName());

        activityService.complete(processId, firstActivity(processId), userName);
        // After completion the task leaves the open list, and with mask 2 it shows as closed in
        // the current month.
        assertTrue(events(userName, 1).isEmpty());
        List<EventsData> closed = events(userName, 2);
        assertEquals(1, closed.size());
        assertEquals("closeTask", closed.get(0).getTaskType());
        assertEquals(processId, closed.get(0).getProcIds());
    }

    @Test
    public void aDayWithFiveTasksShowsOneSummaryPerActivity() throws Exception {
        String userName = unique("kalendarz");
        List<String> processIds = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            processIds.add(processAssignedTo(userName));
        }
        // Four tasks on one day still come back as four separate rows.
        List<EventsData> rows = events(userName, 0);
        assertEquals(4, rows.size());

        processIds.add(processAssignedTo(userName));
        // The fifth task turns the day into one summary row. Its activity text ends with the count
        // ": 5", and it points to one of the five processes.
        List<EventsData> events = events(userName, 0);
        assertEquals(1, events.size());
        assertTrue(events.get(0).getActNames().endsWith(": 5"));
        assertEquals("procname", events.get(0).getProcNames());
        assertEquals(rows.get(0).getProcDefId(), events.get(0).getProcDefId());
        assertTrue(processIds.contains(events.get(0).getProcIds()));
    }

    @Test
    public void theCalendarShowsOpenTasksInTheSessionThatTheLoginStarts() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // Logs in as admin through the REST endpoint. The request below passes no user name, so
        // only the session that login created identifies the user.
        MvcResult login = MockMvcBuilders.webAppContextSetup(context).build().perform(post("/api/authentication/login").servletPath("/api")
                .session(session).param("username", "admin").param("password", "admin")).andReturn();
        MockHttpServletRequest request = request("/GetEventsForMonth.do", null);
        request.setSession(login.getRequest().getSession(false));
        request.setParameter("date", String.valueOf(System.currentTimeMillis()));
        // allMatch also holds for an empty list, so this checks only that no other task type
        // appears.
        assertTrue(events(request).stream().allMatch(event -> event.getTaskType().equals("openTask")));
    }

    @Test
    public void futureTasksAreTheOthersOpenTasksInTheUsersProcesses() throws Exception {
        String userName = unique("kalendarz");
        // The user gets, through a position, a role whose id ends with the user's name. objectId
        // from nanoTime keeps it distinct between runs.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            Session session = sessionFactory.getCurrentSession();
            Role role = new Role();
            role.setRoleId("stelmet_etykiety:etykiety:" + userName);
            session.save(role);
            Position position = new Position();
            position.getRoles().add(role);
            session.save(position);
            User user = new User();
            user.setObjectId(System.nanoTime());
            user.setUserName(userName);
            user.getPositions().add(position);
            session.save(user);
        });
        // The process belongs to another user. Moving its activation to 15 March 2002 puts it in a
        // month no other test uses.
        String processId = processAssignedTo(unique("inny"));
        activated(processId, "2002-03-15 10:00");
        try {
            // Mask 8 with March 2002 expects exactly that process as a future task of the new
            // user.
            List<EventsData> future = events(userName, 8, 3, 2002);
            assertEquals(1, future.size());
            assertEquals("futureTask", future.get(0).getTaskType());
            assertEquals(processId, future.get(0).getProcIds());
        } finally {
            // Putting the activation back to now keeps a rerun's March 2002 query from finding
            // this process next to its own.
            activated(processId, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        }
    }

    @Test
    public void aMonthEndsWhereTheNextOneStarts() throws Exception {
        String userName = unique("kalendarz");
        // An activation at 10:00 on 1 May must fall in May only, so April's list is empty and
        // May's has the one task.
        activated(processAssignedTo(userName), "2024-05-01 10:00");
        assertTrue(events(userName, 1, 4, 2024).isEmpty());
        assertEquals(1, events(userName, 1, 5, 2024).size());
    }
}

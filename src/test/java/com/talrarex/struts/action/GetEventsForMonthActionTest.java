package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.EventsData;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

public class GetEventsForMonthActionTest extends CalendarAndStatsTestSupport {

    @Autowired
    private ActivityService activityService;

    @SuppressWarnings("unchecked")
    private List<EventsData> events(String userName, int taskMask) throws Exception {
        MockHttpServletRequest request = request("/GetEventsForMonth.do", userName);
        request.getSession().setAttribute("TaskMask", taskMask);
        request.setParameter("date", String.valueOf(System.currentTimeMillis()));
        assertEquals("/WEB-INF/jsp/calendar/events.jsp", perform(request).getForwardedUrl());
        return (List<EventsData>) request.getAttribute("eventList");
    }

    @Test
    public void showsTheUsersOpenTasksAndTheTasksClosedThisMonth() throws Exception {
        String userName = unique("kalendarz");
        String processId = processAssignedTo(userName);

        List<EventsData> open = events(userName, 1);
        assertEquals(1, open.size());
        assertEquals("openTask", open.get(0).getTaskType());
        assertEquals(processId, open.get(0).getProcIds());
        assertEquals("dane_etykiet", open.get(0).getActDefName());

        activityService.complete(processId, firstActivity(processId), userName);
        assertTrue(events(userName, 1).isEmpty());
        List<EventsData> closed = events(userName, 2);
        assertEquals(1, closed.size());
        assertEquals("closeTask", closed.get(0).getTaskType());
        assertEquals(processId, closed.get(0).getProcIds());
    }

    @Test
    public void aDayWithFiveTasksShowsOneSummaryPerActivity() throws Exception {
        String userName = unique("kalendarz");
        for (int i = 0; i < 4; i++) {
            processAssignedTo(userName);
        }
        assertEquals(4, events(userName, 0).size());

        processAssignedTo(userName);
        List<EventsData> events = events(userName, 0);
        assertEquals(1, events.size());
        assertTrue(events.get(0).getActNames().endsWith(": 5"));
        assertEquals("procname", events.get(0).getProcNames());
    }
}

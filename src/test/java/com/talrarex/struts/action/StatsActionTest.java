package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.StatsVariable;
import com.talrarex.util.TasksList;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

public class StatsActionTest extends CalendarAndStatsTestSupport {

    @Autowired
    private ActivityService activityService;

    private MockHttpServletRequest stats(String statType, String startDate, String forward) throws Exception {
        MockHttpServletRequest request = request("/Stats.do", "admin");
        request.setParameter("statType", statType);
        request.setParameter("userStatDayType", "month");
        request.setParameter("startDate", startDate);
        assertEquals(forward, perform(request).getForwardedUrl());
        return request;
    }

    @SuppressWarnings("unchecked")
    private List<StatsVariable> userRows(MockHttpServletRequest request, String list, String userName) {
        return ((List<StatsVariable>) request.getSession().getAttribute(list)).stream()
                .filter(row -> userName.equals(row.getM_sUserName())).collect(Collectors.toList());
    }

    @Test
    public void countsTheTasksEachUserClosedInThePeriod() throws Exception {
        String userName = unique("statystyki");
        String processId = processAssignedTo(userName);
        activityService.complete(processId, firstActivity(processId), userName);

        List<StatsVariable> total = userRows(stats("userStat", "", "/WEB-INF/jsp/stats/stats.jsp"), "userViewList", userName);
        assertEquals(1, total.size());
        assertEquals(1, total.get(0).getM_iCloseCnt());
        assertEquals(1, userRows(stats("userStatDay", "", "/WEB-INF/jsp/stats/stats.jsp"), "userViewList", userName).size());
        assertEquals(1, userRows(stats("userStatPerProcess", "", "/WEB-INF/jsp/stats/stats.jsp"), "procUserViewList", userName).size());
        assertTrue(userRows(stats("userStat", "2999/01/01", "/WEB-INF/jsp/stats/stats.jsp"), "userViewList", userName).isEmpty());

        MockHttpServletRequest full = stats("fullStat", "", "/WEB-INF/jsp/stats/fullStats.jsp");
        List<StatsVariable> fullRows = Arrays.stream((TasksList[]) full.getSession().getAttribute("procTaskUserList"))
                .filter(Objects::nonNull).flatMap(List::stream).flatMap(task -> task.getUserStats().stream())
                .filter(row -> userName.equals(row.getM_sUserName())).collect(Collectors.toList());
        assertEquals(1, fullRows.size());
        assertEquals(1, fullRows.get(0).getM_iCloseCnt());
    }
}

/*
 * Drives the Stats action for a user who closes tasks and reads the resulting lists from session
 * attributes. userRows keeps only that user's rows, because the database is shared with other
 * tests. The first test checks that each stat type counts the one closed task and that a start
 * date far in the future yields nothing. The second test backdates two completions to a Sunday and
 * the following Monday and checks the weekly buckets.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.StatsVariable;
import com.talrarex.util.TasksList;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

public class StatsActionTest extends CalendarAndStatsTestSupport {

    @Autowired
    private ActivityService activityService;

    @Autowired
    private DataSource dataSource;

    /**
     * Always runs as admin with monthly grouping; only the stat type and start date vary. Asserts
     * the forward and returns the request.
     */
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
        // processAssignedTo and firstActivity come from CalendarAndStatsTestSupport. Completing
        // the activity gives the user exactly one closed task.
        String processId = processAssignedTo(userName);
        activityService.complete(processId, firstActivity(processId), userName);

        List<StatsVariable> total = userRows(stats("userStat", "", "/WEB-INF/jsp/stats/stats.jsp"), "userViewList", userName);
        assertEquals(1, total.size());
        assertEquals(1, total.get(0).getM_iCloseCnt());
        assertEquals(1, userRows(stats("userStatDay", "", "/WEB-INF/jsp/stats/stats.jsp"), "userViewList", userName).size());
        assertEquals(1, userRows(stats("userStatPerProcess", "", "/WEB-INF/jsp/stats/stats.jsp"), "procUserViewList", userName).size());
        // A start date of 2999/01/01 lies after the completion, so the user must have no row at
        // all.
        assertTrue(userRows(stats("userStat", "2999/01/01", "/WEB-INF/jsp/stats/stats.jsp"), "userViewList", userName).isEmpty());

        // Clears the accepted time before the full statistics. The closed count asserted below
        // must therefore not depend on that column.
        new JdbcTemplate(dataSource).update("UPDATE activities SET accepted = NULL WHERE processid = ?", processId);
        MockHttpServletRequest full = stats("fullStat", "", "/WEB-INF/jsp/stats/fullStats.jsp");
        // "procTaskUserList" holds an array of TasksList lists that may contain null slots. These
        // are skipped, and the per-user stats of every task are flattened into one stream.
        List<StatsVariable> fullRows = Arrays.stream((TasksList[]) full.getSession().getAttribute("procTaskUserList"))
                .filter(Objects::nonNull).flatMap(List::stream).flatMap(task -> task.getUserStats().stream())
                .filter(row -> userName.equals(row.getM_sUserName())).collect(Collectors.toList());
        assertEquals(1, fullRows.size());
        assertEquals(1, fullRows.get(0).getM_iCloseCnt());
    }

    @Test
    public void aWeekBucketEndsOnTheNextMonday() throws Exception {
        String userName = unique("tygodnie");
        // 2021-01-03 is a Sunday and 2021-01-04 the following Monday. One completed task is
        // created for each day.
        for (LocalDate day : new LocalDate[] {LocalDate.of(2021, 1, 3), LocalDate.of(2021, 1, 4)}) {
            String processId = processAssignedTo(userName);
            String activityId = firstActivity(processId);
            activityService.complete(processId, activityId, userName);
            // Noon in the system default zone keeps the epoch millis on the intended calendar day
            // wherever the test runs. Both activated and accepted are moved to it.
            long noon = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            new JdbcTemplate(dataSource).update("UPDATE activities SET activated = ?, accepted = ? WHERE id = ?", noon, noon, activityId);
        }
        MockHttpServletRequest request = request("/Stats.do", "admin");
        request.setParameter("statType", "userStatDay");
        request.setParameter("userStatDayType", "week");
        request.setParameter("startDate", "2021/01/03");
        request.setParameter("endDate", "2021/01/10");
        perform(request);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Two buckets are expected: one starting on Sunday the 3rd with 1 and one starting on
        // Monday the 4th with 1. The week that opens at the start date closes on the next Monday,
        // and that Monday starts a new bucket.
        assertEquals("[2021-01-03=1, 2021-01-04=1]", userRows(request, "userViewList", userName).stream()
                .map(row -> format.format(row.getM_dDate()) + "=" + row.getM_iCloseCnt()).collect(Collectors.toList()).toString());
    }
}

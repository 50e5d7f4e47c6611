/*
 * Runs ScheduledTasksRunner against tasks inserted straight into pm_scheduled_tasks, each pointing
 * at a method of RecordingTask with positional parameters. runDueTasks must invoke only tasks
 * whose next run has passed, pass their parameters in order, and then reschedule or deactivate
 * them. The first test checks the call and the new next-run time; the second checks that a failing
 * one-off task ends inactive.
 */
package com.talrarex.util.scheduledTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.ContextTest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class ScheduledTasksRunnerTest extends ContextTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    public static class RecordingTask extends AbstractAdvancedTask {

        /**
         * Static, so the test can read what the runner's invocation recorded. It is not cleared
         * between tests, so only the "record" task may add to it.
         */
        static final List<String> calls = new ArrayList<>();

        @AdvancedTask(name = "recording task")
        public void record(@TaskParam(name = "first") String first, @TaskParam(name = "second") String second) {
            calls.add(first + "|" + second);
        }

        /**
         * Always throws, so the runner must cope with a task whose run fails.
         */
        @AdvancedTask(name = "failing task")
        public static void fail() {
            throw new IllegalStateException("failing task");
        }
    }

    @Autowired
    private ScheduledTasksRunner runner;

    @Autowired
    private DataSource dataSource;

    /**
     * Inserts a task row naming RecordingTask and the method, then inserts its parameters with
     * 1-based positions in the order given. Returns the generated task id.
     */
    private long task(String method, Timestamp nextRun, Long period, String... params) {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        long id = jdbc.queryForObject("insert into pm_scheduled_tasks (name, class_name, method_name, next_run, period)"
                + " values (?, ?, ?, ?, ?) returning id", Long.class, method, RecordingTask.class.getName(), method, nextRun, period);
        for (int i = 0; i < params.length; i++) {
            jdbc.update("insert into pm_scheduled_task_params (task_id, position, value) values (?, ?, ?)", id, i + 1, params[i]);
        }
        return id;
    }

    @Test
    public void dueTaskRunsWithItsParametersAndItsNextRunMovesPastNowByItsPeriod() {
        // Due 90 minutes ago with a one-hour period. Due + 1 h is still 30 minutes in the past and
        // due + 2 h is 30 minutes ahead, so the next run must become due + 2 h.
        Timestamp due = new Timestamp(System.currentTimeMillis() - 90 * 60000L);
        // "a;b" contains a semicolon yet must reach the method as one parameter, giving the call
        // "a;b|c".
        long dueId = task("record", due, HOUR, "a;b", "c");
        // Not yet due, so it must not run and add nothing to the calls list.
        long laterId = task("record", new Timestamp(System.currentTimeMillis() + HOUR), HOUR, "later", "run");

        runner.runDueTasks();

        assertEquals(Arrays.asList("a;b|c"), RecordingTask.calls);
        ScheduledTasksTable task = ScheduledTasksTableDAO.get(dueId);
        assertEquals(due.getTime() + 2 * HOUR, task.getNextRun().getTime());
        assertTrue(task.isActive());
        // Deletes both rows, since nothing here runs in a rolled-back transaction.
        new JdbcTemplate(dataSource).update("delete from pm_scheduled_tasks where id in (?, ?)", dueId, laterId);
    }

    @Test
    public void failingTaskWithoutPeriodIsDeactivatedAfterItsRun() {
        // No period and due a second ago. After its failing run the task must be inactive.
        long id = task("fail", new Timestamp(System.currentTimeMillis() - 1000), null);

        runner.runDueTasks();

        assertFalse(ScheduledTasksTableDAO.get(id).isActive());
    }
}

/*
 * Reads and updates scheduled tasks with plain JDBC over the Spring context's DataSource, building
 * a new JdbcTemplate for every statement. Each row is mapped by task, which also loads that task's
 * parameters with one extra query, so reading n tasks costs n + 1 queries.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.util.SpringContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class ScheduledTasksTableDAO {

    private static final String SELECT = "select id, name, class_name, method_name, next_run, period, active from pm_scheduled_tasks";

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(SpringContext.getBean(DataSource.class));
    }

    public static ScheduledTasksTable get(Long id) {
        List<ScheduledTasksTable> tasks = jdbc().query(SELECT + " where id = ?", ScheduledTasksTableDAO::task, id);
        // No matching row gives null rather than an exception.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /** The active tasks whose next run is not after the given time. */
    public static List<ScheduledTasksTable> getDue(Date time) {
        // Ties on next_run are broken by id, so tasks due at the same moment always come back in
        // the same order.
        return jdbc().query(SELECT + " where active and next_run <= ? order by next_run, id", ScheduledTasksTableDAO::task, time);
    }

    public static void updateNextRun(ScheduledTasksTable task) {
        // Only next_run and active are written; other fields changed on the object are not saved.
        jdbc().update("update pm_scheduled_tasks set next_run = ?, active = ? where id = ?", task.getNextRun(), task.isActive(),
                task.getId());
    }

    private static ScheduledTasksTable task(ResultSet rs, int row) throws SQLException {
        ScheduledTasksTable task = new ScheduledTasksTable();
        task.setId(rs.getLong("id"));
        task.setName(rs.getString("name"));
        task.setClassName(rs.getString("class_name"));
        task.setMethodName(rs.getString("method_name"));
        task.setNextRun(rs.getTimestamp("next_run"));
        // getObject keeps a NULL period as null, where getLong would give 0, and null is what
        // marks a run-once task.
        task.setPeriod((Long) rs.getObject("period"));
        task.setActive(rs.getBoolean("active"));
        task.setParams(jdbc().queryForList("select value from pm_scheduled_task_params where task_id = ? order by position",
                String.class, task.getId()));
        return task;
    }
}

/*
 * Holds one scheduled task as ScheduledTasksTableDAO reads it; params starts as an empty list, so
 * a task built in code has no arguments rather than null.
 */
package com.talrarex.database.scheduledTasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A scheduled task (pm_scheduled_tasks): the @AdvancedTask (or static) method methodName of className, called with params
 * at nextRun and then every period milliseconds (once when period is empty) while active.
 */
@Getter
@Setter
public class ScheduledTasksTable {

    private Long id;

    private String name;

    private String className;

    private String methodName;

    private List<String> params = new ArrayList<>();

    private Date nextRun;

    private Long period;

    private boolean active;
}

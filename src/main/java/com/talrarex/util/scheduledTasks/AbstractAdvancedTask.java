/*
 * Base type for task classes that ScheduledTasksRunner instantiates afresh for each run;
 * subclasses share one logger and may report progress.
 */
package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

/** A scheduled task: ScheduledTasksRunner calls its @AdvancedTask method with the task's parameters. */
public abstract class AbstractAdvancedTask {

    protected static final Logger taskLog = Logger.getLogger("scheduledTasks");

    /** The part of the run done so far (0 to 1), or null when the task does not report it. */
    public Double getProgress() {
        return null;
    }
}

/*
 * Contract for looking up the activities of one process, returned in the order they were opened;
 * the fetch names say which associations to load with them.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.List;

public interface ActivityFinder {

    /**
     * The one activity with this id in the process, or null when there is none.
     */
    Activity getActivity(String processId, String activityId, String... fetch);

    /** The activities of the process in the order they were opened. */
    List<Activity> findByProcessId(String processId, String... fetch);

    /** The activity of the process opened last, or null when it has none. */
    Activity findLastActivity(String processId);

    /**
     * The activities of the process that are running, not started or suspended.
     */
    List<Activity> findOpenedActivities(String processId);

    /** The activities of the process assigned to the user. */
    List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... fetch);
}

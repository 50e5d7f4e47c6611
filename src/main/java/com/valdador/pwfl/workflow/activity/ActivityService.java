/*
 * Activity operations behind forms and completion. An activity's variables are stored apart from
 * the process's and merged over them when read. complete moves those variables to the process and
 * advances the process along its definition. Callers name an activity by its process id together
 * with its activity id.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Map;

public interface ActivityService {

    /** The activity of the process, with the named associations loaded; null when there is none. */
    Activity getActivity(String processId, String activityId, String... fetch);

    /** The process's variables as the activity sees them: with the values the activity has set. */
    Map<String, Object> getActivityContext(String processId, String activityId);

    /** Sets variables of the activity; they reach the process when the activity is completed. */
    void setActivityContext(String processId, String activityId, Map<String, Object> context);

    /** The name of the activity definition, or null when the loaded packages have none. */
    String getActivityName(String processDefId, String activityDefId);

    /**
     * Completes the open activity as done by the user: its variables go to the process, the activities that
     * its transitions lead to are opened, and the process is completed when none of its activities is open.
     */
    void complete(String processId, String activityId, String userName);
}

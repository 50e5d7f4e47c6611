/*
 * Moves one user's open assignments of a single activity definition to other users or to group
 * members, and lists those assignments. A definition is named by its process definition id and
 * activity definition id.
 */
package com.valdador.pwfl.workflow.assignment;

import java.util.List;
import java.util.Map;

public interface AssignmentService {

    /** Gives the user's open activities of this definition to the users instead. */
    void transferToUsers(String processDefId, String activityDefId, String fromUserName, List<String> userNames);

    /** Gives the user's open activities of this definition to the members of the groups instead. */
    void transferToGroups(String processDefId, String activityDefId, String fromUserName, List<String> groupNames);

    /** The user's assignments of open activities of this definition: activityid, processid and resourceid. */
    List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName);
}

/*
 * Moves and lists assignments with native SQL over the engine tables. One shared query tail
 * selects a user's assignments of open activities for a pair of definition ids. transferToUsers
 * loads them as entities and reassigns them, and transferToGroups first expands groups into user
 * names and then calls it. getAssignments returns the same rows as maps.
 */
package com.valdador.pwfl.workflow.assignment;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.workflow.activity.ActivityOpener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("assignmentService")
@Transactional
public class AssignmentServiceImpl implements AssignmentService {

    /**
     * From and where clauses without a select, so each method puts its own column list in front.
     * An activity counts as open when its state's keyvalue starts with open followed by a dot.
     */
    private static final String OPEN_ASSIGNMENTS = "from assignmentstable a join activities ac on a.activity = ac.oid "
            + "join activitystates s on ac.state = s.oid join processes p on ac.process = p.oid "
            + "join processdefinitions pd on p.processdefinition = pd.oid where s.keyvalue like 'open.%' "
            + "and pd.processdefinitionid = :processDefId and ac.activitydefinitionid = :activityDefId and a.resourceid = :userName";

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private UserFinder userFinder;

    @Override
    @SuppressWarnings("unchecked")
    public void transferToUsers(String processDefId, String activityDefId, String fromUserName, List<String> userNames) {
        Session session = sessionFactory.getCurrentSession();
        List<Assignment> assignments = session.createNativeQuery("select a.* " + OPEN_ASSIGNMENTS, Assignment.class)
                .setParameter("processDefId", processDefId).setParameter("activityDefId", activityDefId)
                .setParameter("userName", fromUserName).list();
        for (Assignment assignment : assignments) {
            for (String userName : userNames) {
                // A target who already holds an assignment in the activity's loaded collection is
                // skipped, so repeating a transfer does not add a second one for that user.
                if (assignment.getActivity().getAssignments().stream().noneMatch(a -> a.getUserName().equals(userName))) {
                    ActivityOpener.assign(session, assignment.getActivity(), userName);
                }
            }
            // The source keeps its assignment only when it is listed among the targets.
            // Transferring from A to [B, A] adds B and keeps A; to [B] adds B and deletes A's; to
            // an empty list only deletes.
            if (!userNames.contains(fromUserName)) {
                session.delete(assignment);
            }
        }
    }

    @Override
    public void transferToGroups(String processDefId, String activityDefId, String fromUserName, List<String> groupNames) {
        List<String> userNames = new ArrayList<>();
        // All groups are resolved before anything moves, so one unknown group ends the call with
        // IllegalArgumentException and no assignment changed.
        for (String groupName : groupNames) {
            try {
                for (User user : userFinder.findByGroup(groupName)) {
                    userNames.add(user.getUserName());
                }
            } catch (GroupNotFoundException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        transferToUsers(processDefId, activityDefId, fromUserName, userNames);
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName) {
        // Each row becomes a map keyed by the column aliases activityid, processid and resourceid.
        return sessionFactory.getCurrentSession()
                .createNativeQuery("select a.activityid, a.activityprocessid as processid, a.resourceid " + OPEN_ASSIGNMENTS)
                .setParameter("processDefId", processDefId).setParameter("activityDefId", activityDefId)
                .setParameter("userName", userName).setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).list();
    }
}

/*
 * Creates engine rows for a newly reached activity directly through the caller's Hibernate
 * session, inside the caller's transaction. open saves the running activity and its activation
 * time, resolves the performer's role to users, and swaps each user for their redirection targets
 * with redirect. It then saves one assignment per distinct user through assign. Activity and
 * assignment oids both come from nextObjectId, and open flushes before it runs the tool of an
 * automatic activity.
 */
package com.valdador.pwfl.workflow.activity;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.assignment.Assignment;
import com.valdador.pwfl.workflow.process.Process;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.ToolAgent;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/** Opens activities of a process as the engine does: a running activity, its activation time and its assignments; an automatic one runs its tool. */
public class ActivityOpener {

    /**
     * Activity and assignment oids are both drawn here, so they share the sequence objectid_seq.
     * The result goes through Number because the driver picks the numeric type of the native
     * query.
     */
    public static long nextObjectId(Session session) {
        return ((Number) session.createNativeQuery("select nextval('objectid_seq')").uniqueResult()).longValue();
    }

    /** Opens the activity and assigns it to the users holding the role of its performer, or to their redirections. */
    public static Activity open(Session session, Process process, org.enhydra.shark.xpdl.elements.Activity definition) {
        long now = System.currentTimeMillis();
        Activity activity = new Activity();
        activity.setOid(nextObjectId(session));
        // Joins the fresh oid to the definition id: oid 1042 and definition approve give
        // 1042_approve. Two openings of the same definition therefore get different ids.
        activity.setActivityId(activity.getOid() + "_" + definition.getId());
        activity.setActivityDefinitionId(definition.getId());
        activity.setProcess(process);
        activity.setProcessId(process.getProcessId());
        activity.setProcessDefinitionName(process.getProcessDefinitionName());
        activity.setName(definition.getName());
        activity.setState(ActivityState.RUNNING);
        // Activated, accepted and last state time all take the same instant, which is also written
        // to pm_activatedtimes below.
        activity.setActivated(now);
        activity.setAccepted(now);
        activity.setLastStateTime(now);
        session.save(activity);
        // Keyed by the activity id built above, so this insert must come after setActivityId.
        session.createNativeQuery("insert into pm_activatedtimes (activityid, activatedtime) values (:id, :time)")
                .setParameter("id", activity.getActivityId()).setParameter("time", now).executeUpdate();
        // With no performer, or no role found for it, the activity is opened without any
        // assignments.
        if (definition.getPerformer() != null) {
            String processDefId = process.getProcessDefinition().getProcessDefinitionId();
            Role role = SpringContext.getBean(RoleService.class)
                    .getRole(process.getProcessDefinition().getPackageId(), processDefId, definition.getPerformer());
            // An ordered set, so a user reached through several role holders or redirections is
            // assigned only once.
            Set<String> userNames = new LinkedHashSet<>();
            if (role != null) {
                for (User user : SpringContext.getBean(UserFinder.class).findByRoleId(role.getId())) {
                    userNames.addAll(redirect(session, user.getUserName(), processDefId, definition.getId()));
                }
            }
            for (String userName : userNames) {
                assign(session, activity, userName);
            }
        }
        // Sends the activity and its assignments to the database before the tool is run.
        session.flush();
        if (definition.getToolId() != null) {
            ToolAgent.run(process.getProcessId(), activity.getActivityId(),
                    SharkFunctions.getWorkflowProcessByDefId(process.getProcessDefinition().getProcessDefinitionId()), definition);
        }
        return activity;
    }

    /** The users that a deactivated user's activities of this definition go to, else the user. */
    @SuppressWarnings("unchecked")
    private static Set<String> redirect(Session session, String userName, String processDefId, String activityDefId) {
        List<ActivityRedirection> redirections = DetachedCriteria.forClass(ActivityRedirection.class)
                .createAlias("sourceUser", "source").add(Restrictions.eq("source.userName", userName))
                .add(Restrictions.eq("processDefId", processDefId)).add(Restrictions.eq("activityDefId", activityDefId))
                .getExecutableCriteria(session).list();
        Set<String> userNames = new LinkedHashSet<>();
        // A user with no redirection for this definition keeps the activity. Once any redirection
        // matches, only its targets get the activity, and the user gets it only if listed.
        // Example: user A redirected to user B and to group G with members B and C yields {B, C}.
        // A redirection with no targets yields an empty set.
        if (redirections.isEmpty()) {
            userNames.add(userName);
        }
        for (ActivityRedirection redirection : redirections) {
            redirection.getTargetUsers().forEach(user -> userNames.add(user.getUserName()));
            for (UserGroup group : redirection.getTargetGroups()) {
                List<User> members = DetachedCriteria.forClass(User.class).createAlias("groups", "grp")
                        .add(Restrictions.eq("grp.objectId", group.getObjectId())).getExecutableCriteria(session).list();
                members.forEach(user -> userNames.add(user.getUserName()));
            }
        }
        return userNames;
    }

    /**
     * Saves one assignment without checking for an existing one. open removes duplicates
     * beforehand, and transferToUsers checks the activity's assignments first.
     */
    public static void assign(Session session, Activity activity, String userName) {
        Assignment assignment = new Assignment();
        assignment.setOid(nextObjectId(session));
        assignment.setActivity(activity);
        assignment.setActivityId(activity.getActivityId());
        assignment.setProcessId(activity.getProcessId());
        assignment.setUserName(userName);
        session.save(assignment);
    }
}

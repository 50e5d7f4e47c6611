/*
 * Answers the finder's queries with Hibernate criteria built on one shared base, ofProcess, which
 * limits rows to a process and orders them. Each method adds its own restriction and runs the
 * result through the inherited findByCriteria.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.assignment.Assignment;

import java.util.Arrays;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("activityFinder")
@Transactional
public class ActivityFinderImpl extends HibernateEditableDao<Activity, Long> implements ActivityFinder {

    /**
     * Base of every query here. The fetch names go to the inherited fetch helper. Ordering by
     * activation time and then by oid keeps activities opened in the same millisecond in creation
     * order, because oids come from one ascending sequence.
     */
    private static DetachedCriteria ofProcess(String processId, String... fetch) {
        return fetch(DetachedCriteria.forClass(Activity.class), fetch).add(Restrictions.eq("processId", processId))
                .addOrder(Order.asc("activated")).addOrder(Order.asc("oid"));
    }

    @Override
    public Activity getActivity(String processId, String activityId, String... fetch) {
        List<Activity> activities = findByCriteria(ofProcess(processId, fetch).add(Restrictions.eq("activityId", activityId)));
        // Activity ids embed a fresh oid, so one row at most is expected; an empty result gives
        // null.
        return activities.isEmpty() ? null : activities.get(0);
    }

    @Override
    public List<Activity> findByProcessId(String processId, String... fetch) {
        return findByCriteria(ofProcess(processId, fetch));
    }

    @Override
    public Activity findLastActivity(String processId) {
        List<Activity> activities = findByProcessId(processId);
        // Relies on the ordering of ofProcess, so the last element is the activity activated most
        // recently.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @Override
    public List<Activity> findOpenedActivities(String processId) {
        // The same three states that ActivityState.isOpen treats as open.
        return findByCriteria(ofProcess(processId).add(Restrictions.in("stateOid",
                Arrays.asList(ActivityState.RUNNING.getOid(), ActivityState.NOT_STARTED.getOid(), ActivityState.SUSPENDED.getOid()))));
    }

    @Override
    public List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... fetch) {
        // Keeps the process's activities whose id is among the activityId values of assignments
        // held by the user.
        return findByCriteria(ofProcess(processId, fetch).add(Subqueries.propertyIn("activityId",
                DetachedCriteria.forClass(Assignment.class).add(Restrictions.eq("userName", userName))
                        .setProjection(Projections.property("activityId")))));
    }
}

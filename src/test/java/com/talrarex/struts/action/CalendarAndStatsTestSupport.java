/*
 * Creates processes whose first opened activity is already assigned to a given user, for the
 * calendar and statistics tests. processAssignedTo first creates a process through ProcessService.
 * It then assigns the first opened activity that ActivityFinder returns, inside a
 * TransactionTemplate so that getCurrentSession has a transaction-bound session. firstActivity
 * repeats the lookup on each call, so its answer follows later completions.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityOpener;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Label processes whose first task is assigned to a user, as the engine assigns it. */
public abstract class CalendarAndStatsTestSupport extends ArchiveTestSupport {

    @Autowired
    protected ProcessService processService;

    @Autowired
    protected ActivityFinder activityFinder;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    protected String processAssignedTo(String userName) {
        String processId = processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety",
                new HashMap<>()));
        // get(0) needs the new process to have at least one opened activity; with none,
        // IndexOutOfBoundsException fails the test before an id is returned.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> ActivityOpener.assign(
                sessionFactory.getCurrentSession(), activityFinder.findOpenedActivities(processId).get(0), userName));
        return processId;
    }

    /**
     * Throws IndexOutOfBoundsException when the process has no opened activity left.
     */
    protected String firstActivity(String processId) {
        return activityFinder.findOpenedActivities(processId).get(0).getActivityId();
    }
}

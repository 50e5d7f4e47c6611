/*
 * Implements the activity operations on the current Hibernate session, using ActivityFinder for
 * lookups, ProcessService for process variables and the loaded engine definitions for names and
 * transitions. complete chains these steps: it checks that the activity is open and copies its
 * merged variables to the process. It then closes the activity, opens its successors through
 * ActivityOpener, and completes the process once nothing is left open.
 */
package com.valdador.pwfl.workflow.activity;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.workflow.process.ContextVariables;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("activityService")
@Transactional
public class ActivityServiceImpl implements ActivityService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private ProcessService processService;

    @Override
    public Activity getActivity(String processId, String activityId, String... fetch) {
        return activityFinder.getActivity(processId, activityId, fetch);
    }

    @Override
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        // Activity values override process values of the same name: process x=1 with activity x=2
        // reads as x=2. The map filled here is the one the process service returned.
        Map<String, Object> context = processService.getProcessContext(processId);
        context.putAll(ContextVariables.read(sessionFactory.getCurrentSession(), "activitydata", "activityid", activityId));
        return context;
    }

    @Override
    public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
        ContextVariables.write(sessionFactory.getCurrentSession(), "activitydata", "activityid", activityId, context);
    }

    @Override
    public String getActivityName(String processDefId, String activityDefId) {
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        // Gives null, without an exception, when the process definition or the activity is missing
        // from the loaded packages.
        org.enhydra.shark.xpdl.elements.Activity activity = workflowProcess == null ? null : workflowProcess.getActivity(activityDefId);
        return activity == null ? null : activity.getName();
    }

    @Override
    public void complete(String processId, String activityId, String userName) {
        Session session = sessionFactory.getCurrentSession();
        // The process and its definition are fetched because both are read below to find the
        // transitions.
        Activity activity = activityFinder.getActivity(processId, activityId, "process", "process.processDefinition");
        if (activity == null || !ActivityState.isOpen(activity.getState())) {
            throw new IllegalStateException("Zadanie " + activityId + " procesu " + processId + " nie jest otwarte");
        }
        // Runs before the state changes and uses the merged context, so the process gets its own
        // values overlaid by the activity's.
        processService.setProcessContext(processId, getActivityContext(processId, activityId));
        long now = System.currentTimeMillis();
        activity.setState(ActivityState.COMPLETED);
        activity.setResourceId(userName);
        activity.setLastStateTime(now);
        // Removes every assignment of the activity, so it leaves the users' lists of open
        // assignments.
        activity.getAssignments().forEach(session::delete);
        Process process = activity.getProcess();
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(process.getProcessDefinition().getProcessDefinitionId());
        for (org.enhydra.shark.xpdl.elements.Activity next : workflowProcess.getNextActivities(activity.getActivityDefinitionId())) {
            ActivityOpener.open(session, process, next);
        }
        // Sends the completed state and the newly opened activities to the database before the
        // query below counts open activities.
        session.flush();
        // Example: a final activity with no successors leaves nothing open, and the process is
        // completed. If a successor was opened above, it is running, so the process stays open.
        if (activityFinder.findOpenedActivities(processId).isEmpty()) {
            process.setState(Process.STATE_COMPLETED);
            process.setLastStateTime(now);
        }
    }
}

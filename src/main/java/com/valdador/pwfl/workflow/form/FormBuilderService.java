/*
 * Assembles a Form from ActivityService's activity lookup and activity context, inside a read-only
 * transaction; buildHistory follows the same path.
 */
package com.valdador.pwfl.workflow.form;

import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Builds the form of an activity from the engine's tables. */
@Service
@Transactional(readOnly = true)
public class FormBuilderService {

    @Autowired
    private ActivityService activityService;

    /** The form of the activity with the variables as the activity sees them. */
    public Form build(String processId, String activityId) {
        // The process and its definition are named for fetching because the form reads the process
        // definition id through them.
        Activity activity = activityService.getActivity(processId, activityId, "process", "process.processDefinition");
        if (activity == null) {
            // An unknown activity stops here with IllegalArgumentException instead of producing a
            // form with empty fields.
            throw new IllegalArgumentException("Brak zadania " + activityId + " procesu " + processId);
        }
        Form form = new Form();
        form.setProcessId(processId);
        form.setActivityId(activityId);
        form.setProcessDefId(activity.getProcess().getProcessDefinition().getProcessDefinitionId());
        form.setActivityDefId(activity.getActivityDefinitionId());
        form.setActivityName(activity.getName());
        // The merged variables: process values overlaid by those the activity has set.
        form.getVariables().putAll(activityService.getActivityContext(processId, activityId));
        return form;
    }

    /** The form of a finished activity, with the values it was completed with. */
    public Form buildHistory(String processId, String activityId) {
        // Calls build, so it returns the activity's context as it is currently stored.
        return build(processId, activityId);
    }
}

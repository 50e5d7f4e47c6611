/*
 * Resolves a running process and one of its activities to display names, which
 * Formatter.putProcessAndActivity shows.
 */
package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.util.ServiceFactory;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

import lombok.Getter;

/** The names of an activity of a process and of its process definition. */
@Getter
public class ActivityDef {

    private final String processName;

    private final String activityName;

    public ActivityDef(String processId, String activityId) throws BaseException {
        // The process instance id is first mapped to its definition id through the Shark admin
        // interface, because ProcessDef looks up by definition id.
        String processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
        this.processName = new ProcessDef(processDefId).getProcessName();
        this.activityName = ServiceFactory.getActivityService().getActivity(processId, activityId).getName();
    }
}

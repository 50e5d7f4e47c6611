/*
 * Resolves the process definition through SharkFunctions, takes the activity's performer and hands
 * it to RoleService.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("roleFinder")
public class RoleFinderImpl implements RoleFinder {

    @Autowired
    private RoleService roleService;

    @Override
    public Role findByActivity(String packageId, String processDefId, String activityDefId) {
        WorkflowProcess process = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        Activity activity = process == null ? null : process.getActivity(activityDefId);
        // A missing process, activity or performer each end in null, not an exception.
        if (activity == null || activity.getPerformer() == null) {
            return null;
        }
        // packageId only goes into the composed role id; the process was found by its definition
        // id alone.
        return roleService.getRole(packageId, processDefId, activity.getPerformer());
    }
}

// Stand-in for the workflow engine's XPDL model (org.enhydra.shark.xpdl): the processes of a package.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

public class WorkflowProcesses extends ArrayList<WorkflowProcess> {

    public WorkflowProcess getWorkflowProcess(String id) {
        return stream().filter(process -> process.getId().equals(id)).findFirst().orElse(null);
    }
}

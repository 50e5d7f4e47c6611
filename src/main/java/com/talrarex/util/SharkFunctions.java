/*
 * Static helpers that find a process definition through the package manager bean and release
 * engine transactions without passing errors up.
 */
package com.talrarex.util;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/** Helpers around the workflow engine. */
public class SharkFunctions {

    private static final Logger log = Logger.getLogger(SharkFunctions.class);

    /** The definition of the process in the loaded packages, or null when none holds it. */
    public static WorkflowProcess getWorkflowProcessByDefId(String processDefinitionId) {
        XpdlPackageManager manager = XpdlPackageManager.getInstance();
        String packageId = manager.getPackageIdByProcessDefinitionId(processDefinitionId);
        // The package id comes from the loaded packages, so getPackage finds it; a definition id
        // held by no package gives null before any lookup.
        return packageId == null ? null : manager.getPackage(packageId).getWorkflowProcesses().getWorkflowProcess(processDefinitionId);
    }

    /** Ends the engine transaction and gives its connection back. */
    public static void ClearSharkTransaction(SharkTransaction transaction) {
        try {
            transaction.release();
        } catch (TransactionException e) {
            // Release failures are only logged, so a caller finishing in a finally block is not
            // interrupted.
            log.error(e.getMessage(), e);
        }
    }
}

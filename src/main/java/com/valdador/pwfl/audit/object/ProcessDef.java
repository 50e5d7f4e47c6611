/*
 * Looks up a process definition by id through SharkFunctions when constructed and keeps only its
 * name; both Formatter.putProcess and ActivityDef use it.
 */
package com.valdador.pwfl.audit.object;

import com.talrarex.util.SharkFunctions;

import lombok.Getter;

/** The name of a process definition of the loaded packages. */
@Getter
public class ProcessDef {

    private final String processName;

    public ProcessDef(String processDefId) {
        this.processName = SharkFunctions.getWorkflowProcessByDefId(processDefId).getName();
    }
}

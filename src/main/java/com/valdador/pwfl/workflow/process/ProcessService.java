/*
 * Starts engine processes, reads and writes their variables, and reports the definitions,
 * participants and activities that the loaded XPDL packages describe.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

public interface ProcessService {

    /** Starts a process of the definition with its variables and opens its first activities; returns its id. */
    String createProcess(ProcessBuilderDefinition definition);

    /** The process, with the named associations loaded; null when there is none. */
    Process getProcess(String processId, String... fetch);

    /** The process's variables by name. */
    Map<String, Object> getProcessContext(String processId);

    /** Writes the variables to the process and to its definition's index table. */
    void setProcessContext(String processId, Map<String, Object> context);

    /** The registered process definitions; only those of the loaded packages when loadedOnly. */
    List<ProcessType> getAllProcessTypes(boolean loadedOnly);

    /**
     * The participants declared in the process definition, as id and name pairs.
     */
    List<WfParticipant> getParticipantsFromProcess(String processDefId);

    /** The activity definitions of the process definition by the id of the participant that performs them. */
    Map<String, List<ActivityType>> getRoleActivityMap(String processDefId);
}

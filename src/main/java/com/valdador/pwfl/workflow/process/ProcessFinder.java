/*
 * Finds process entities by text id, by definition id, or by values in the definition's index
 * table.
 */
package com.valdador.pwfl.workflow.process;

import java.util.List;
import java.util.Map;

public interface ProcessFinder {

    Process getProcess(String processId, String... fetch);

    List<Process> findByProcessDefinitionId(String processDefId);

    /** The processes of the definition whose index table row holds all the values. */
    List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, String... fetch);

    List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes);
}

/*
 * Package id, definition id and name of a process definition that processes can be started from,
 * as getAllProcessTypes lists them.
 */
package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A process definition that processes can be started from. */
@Getter
@AllArgsConstructor
public class ProcessType {

    private final String packageId;

    private final String processDefId;

    private final String name;
}

/*
 * Immutable input to createProcess.
 */
package com.valdador.pwfl.workflow.process.util;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** What a new process is made of: its definition and package, the user who starts it and its first variables. */
@Getter
@AllArgsConstructor
public class ProcessBuilderDefinition {

    private final String processDefinitionId;

    private final String userName;

    private final String password;

    /**
     * May be null; createProcess then finds the package from the definition id.
     */
    private final String packageId;

    /**
     * May be null; when given, these values override the definition's defaults and Initiator.
     */
    private final Map<String, Object> variables;
}

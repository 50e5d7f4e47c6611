// Stand-in for the project-management bridge's task actions, each with the status it leads to.
package com.valdador.plusprojectbridge.model.task;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TaskAction {

    ACTIVATE("ACTIVE");

    private final String status;
}

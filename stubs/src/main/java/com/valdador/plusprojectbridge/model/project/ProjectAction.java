// Stand-in for the project-management bridge's project actions, each with the status it leads to.
package com.valdador.plusprojectbridge.model.project;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ProjectAction {

    ACTIVATE("ACTIVE");

    private final String status;
}

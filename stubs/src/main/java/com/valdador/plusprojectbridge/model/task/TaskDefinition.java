// Stand-in for the project-management bridge's definition of a task to create.
package com.valdador.plusprojectbridge.model.task;

import lombok.Data;

@Data
public class TaskDefinition {

    private String name;

    private Long parentProjectId;

    private String creator;
}

// Stand-in for the project-management bridge's changes to an existing task: executor and description.
package com.valdador.plusprojectbridge.model.task;

import lombok.Data;

@Data
public class UpdateTaskDefinition {

    private Long id;

    private Long executorId;

    private String description;
}

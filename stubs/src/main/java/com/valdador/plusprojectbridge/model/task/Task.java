// Stand-in for the project-management bridge's task (a row of pm_mpp_task).
package com.valdador.plusprojectbridge.model.task;

import lombok.Data;

@Data
public class Task {

    private Long id;

    private String name;

    private String description;

    private Long parentProjectId;

    private Long executorId;

    private String status;
}

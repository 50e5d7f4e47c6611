// Stand-in for the project-management bridge's project (a row of pm_mpp_project).
package com.valdador.plusprojectbridge.model.project;

import lombok.Data;

@Data
public class Project {

    private Long id;

    private String name;

    private String description;

    private Long typeId;

    private Long parentId;

    private String status;
}

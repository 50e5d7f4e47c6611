// Stand-in for the project-management bridge's definition of a project to create.
package com.valdador.plusprojectbridge.model.project;

import lombok.Data;

@Data
public class ProjectDefinition {

    private String name;

    private String description;

    private Long typeId;

    private Long parentId;

    private String creator;
}

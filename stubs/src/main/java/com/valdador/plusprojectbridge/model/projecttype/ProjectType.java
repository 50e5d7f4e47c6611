// Stand-in for the project-management bridge's project type (a row of pm_mpp_projecttype).
package com.valdador.plusprojectbridge.model.projecttype;

import lombok.Data;

@Data
public class ProjectType {

    private Long id;

    private String symbol;

    private String name;
}

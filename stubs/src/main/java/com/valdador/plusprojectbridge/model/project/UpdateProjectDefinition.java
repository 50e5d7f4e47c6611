// Stand-in for the project-management bridge's changes to an existing project: description and index values.
package com.valdador.plusprojectbridge.model.project;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UpdateProjectDefinition {

    private Long id;

    private String description;

    private final List<IndexValue> indexes = new ArrayList<>();

    public void setIndex(IndexValue index) {
        indexes.add(index);
    }
}

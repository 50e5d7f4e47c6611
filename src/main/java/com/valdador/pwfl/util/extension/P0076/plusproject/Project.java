/*
 * Holds a project's id and name; Lombok @Data adds accessors, equals and hashCode.
 */
package com.valdador.pwfl.util.extension.P0076.plusproject;

import lombok.Data;

/** A project as the project-management REST API answers it. */
@Data
public class Project {

    private Long id;

    private String name;
}

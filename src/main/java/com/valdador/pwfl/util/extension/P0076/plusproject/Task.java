/*
 * Holds a task's id and name; Lombok @Data adds accessors, equals and hashCode.
 */
package com.valdador.pwfl.util.extension.P0076.plusproject;

import lombok.Data;

/** A task as the project-management REST API answers it. */
@Data
public class Task {

    private Long id;

    private String name;
}

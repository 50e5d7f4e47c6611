/*
 * Mutable bean, with Lombok-generated accessors, equality and toString, that describes one auto
 * update of a form.
 */
package com.valdador.pwfl.workflow.form;

import java.util.List;

import lombok.Data;

/**
 * A form's auto update: the task (a servlet path) is called with the values of the data source variables
 * as parameters param, param1, ...; the items of its XML answer go, in order, into the destination variables.
 */
@Data
public class AutoUpdate {

    private String taskName;

    private List<String> dataSource;

    private List<String> destination;
}

/*
 * Serializable holder of one report column's settings; every field, including position, active and
 * the aggregate flags sum, avg, min, max and count, is kept as a string with no parsing here.
 */
package com.talrarex.struts.form;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A column of a report being defined: the variable, its shown name, order and the aggregates to compute. */
@Getter
@Setter
public class ReportVariableForm implements Serializable {

    private String name;

    private String viewname;

    private String value;

    private String value2;

    private String sortType;

    private String position;

    private String active;

    private String grouped;

    private String sum;

    private String avg;

    private String min;

    private String max;

    private String count;
}

/*
 * An immutable column that DBManagement.addReportVariable stores field by field, with sum, avg,
 * min, max and count going to the *value columns. Every field is text, and a reportId that is not
 * a number makes that insert return -1.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A column of a report (pm_report_variables); for a Jasper report a parameter, its type in sortType. */
@Getter
@AllArgsConstructor
public class ReportVariableTable {

    private final String reportId;

    private final String name;

    private final String viewname;

    private final String sortType;

    private final String position;

    private final String active;

    private final String grouped;

    private final String sum;

    private final String avg;

    private final String min;

    private final String max;

    private final String count;
}

/*
 * An immutable value row that DBManagement.addReportListVariableValue inserts into
 * pm_report_list_values unchanged.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A value that a report parameter may be chosen from (pm_report_list_values): its value and its shown text. */
@Getter
@AllArgsConstructor
public class ReportListVariableValueTable {

    private final long reportVariableId;

    private final String valueId;

    private final String valueDisplay;
}

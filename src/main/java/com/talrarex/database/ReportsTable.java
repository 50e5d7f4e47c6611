/*
 * A mutable bean of one report row. DBManagement's mapper builds it through the seven-argument
 * constructor, then sets the id, type and definition path; addReport and changeReport write the
 * fields back.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A report (pm_reports): over a saved search view, or a Jasper template with its parameters. */
@Getter
@Setter
@NoArgsConstructor
public class ReportsTable {

    /**
     * These constants are the values compared against reportAccess and reportType.
     */
    public static final String REPORT_ACCESS_PRIVATE = "private";

    public static final String REPORT_TYPE_JASPER = "jasper";

    private Long id;

    private Long viewId;

    private String reportName;

    private String reportDescr;

    private String reportAccess;

    private String userName;

    private String showFormOnResult;

    private String canFilterResult;

    private String reportType;

    private String reportDefinitionPath;

    /**
     * Sets every field except id, reportType and reportDefinitionPath, which stay null until they
     * are set separately.
     */
    public ReportsTable(Long viewId, String reportName, String reportDescr, String reportAccess, String userName,
            String showFormOnResult, String canFilterResult) {
        this.viewId = viewId;
        this.reportName = reportName;
        this.reportDescr = reportDescr;
        this.reportAccess = reportAccess;
        this.userName = userName;
        this.showFormOnResult = showFormOnResult;
        this.canFilterResult = canFilterResult;
    }
}

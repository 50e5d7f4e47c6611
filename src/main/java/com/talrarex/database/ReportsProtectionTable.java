/*
 * An immutable holder of a share's id and the id of the report it shares.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A share of a report (pm_report_protections) with a user or group. */
@Getter
@AllArgsConstructor
public class ReportsProtectionTable {

    private final Long id;

    private final Long reportId;
}

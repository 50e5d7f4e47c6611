/*
 * Two outcomes; ActivityStatusExtended maps its stored type text to them by name.
 */
package com.talrarex.database.workflow.activities;

/** How the last run of an automatic activity ended. */
public enum ActivityStatusType {
    SUCCESSFUL,
    FAILED
}

/*
 * Immutable row whose Lombok constructor takes processId, activityId and type in that order.
 */
package com.talrarex.database.workflow.activities;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The status of an automatic activity's run, as a row of the activity statuses list. */
@Getter
@AllArgsConstructor
public class ActivityStatusExtended {

    private final String processId;

    private final String activityId;

    private final String type;

    public ActivityStatusType getTypeAsEnum() {
        // Throws IllegalArgumentException unless type is exactly the name of an
        // ActivityStatusType.
        return ActivityStatusType.valueOf(type);
    }
}

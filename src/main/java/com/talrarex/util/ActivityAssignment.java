/*
 * Immutable pair of activity id and process id, built by Lombok's all-arguments constructor and
 * read through generated getters.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An assignment of an open activity to a user, as a row of the assignments list. */
@Getter
@AllArgsConstructor
public class ActivityAssignment {

    private final String activityId;

    private final String processId;
}

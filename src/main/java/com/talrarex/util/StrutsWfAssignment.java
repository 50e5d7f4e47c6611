/*
 * Immutable pair of an activity key and a process key; the constructor takes the activity key
 * first.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An open activity assigned to the user, as a row of the task list. */
@Getter
@AllArgsConstructor
public class StrutsWfAssignment {

    private final String activityKey;

    private final String processKey;
}

/*
 * Immutable pair of an activity definition id and its name.
 */
package com.valdador.pwfl.workflow.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An activity definition of a process definition. */
@Getter
@AllArgsConstructor
public class ActivityType {

    private final String activityDefId;

    private final String name;
}

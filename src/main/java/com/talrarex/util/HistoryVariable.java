/*
 * Immutable history row, built by a static factory that looks the activity up through a finder
 * bean from the Spring context.
 */
package com.talrarex.util;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A row of a process's activity history. */
@Getter
@AllArgsConstructor
public class HistoryVariable {

    private final String processKey;

    private final String activityKey;

    private final boolean bCanUserExecute;

    /** The activity of the process as a history row that does not open the activity, or null when there is none. */
    public static HistoryVariable getActivityHistory(String processKey, String activityKey) {
        Activity activity = SpringContext.getBean(ActivityFinder.class).getActivity(processKey, activityKey);
        // A found activity always gives bCanUserExecute false, and a missing one gives null for
        // the caller to skip.
        return activity == null ? null : new HistoryVariable(processKey, activityKey, false);
    }
}

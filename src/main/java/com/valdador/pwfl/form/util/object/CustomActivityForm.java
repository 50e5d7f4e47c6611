/*
 * Mutable bean passed to each CustomValdadorFormValidator: the form variables as strings keyed by
 * id, plus the process, activity, action and user ids.
 */
package com.valdador.pwfl.form.util.object;

import java.util.Map;

import lombok.Data;

/** The values of an activity's form, as the validators see them. */
@Data
public class CustomActivityForm {

    private Map<String, String> variables;

    private String processId;

    private String processDefId;

    private String activityId;

    private String activityDefId;

    private String actionName;

    private String userId;
}

/*
 * Mutable bean holding the process context and the process, activity, action and user ids that
 * setters receive when an activity is accepted.
 */
package com.valdador.pwfl.form.util.object;

import java.util.Map;

import lombok.Data;

/** The process context of an accepted activity, as the setters see it. */
@Data
public class AcceptanceActivityForm {

    private Map<String, Object> processContext;

    private String processId;

    private String activityId;

    private String actionName;

    private String userId;
}

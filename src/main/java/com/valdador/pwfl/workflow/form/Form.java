/*
 * Mutable bean that FormBuilderService fills and FormService returns for an activity.
 */
package com.valdador.pwfl.workflow.form;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/** The form of an activity: which task it is and the values of its variables. */
@Data
public class Form {

    private String processId;

    private String activityId;

    private String processDefId;

    private String activityDefId;

    private String activityName;

    /**
     * Insertion-ordered, so variables keep the order of the context they are copied from.
     */
    private Map<String, Object> variables = new LinkedHashMap<>();
}

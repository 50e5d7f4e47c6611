/*
 * Thin entry point that returns FormBuilderService.build unchanged. It declares no transaction
 * itself, so the builder's read-only transaction applies.
 */
package com.valdador.pwfl.workflow.form;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The forms of activities for the API (GET /api/form). */
@Service("workflowFormService")
public class FormService {

    @Autowired
    private FormBuilderService formBuilderService;

    public Form getForm(String processId, String activityId) {
        return formBuilderService.build(processId, activityId);
    }
}

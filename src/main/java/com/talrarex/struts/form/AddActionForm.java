/*
 * Carries a document class action's fields between the page and the action code; Lombok adds the
 * accessors, and ActionVerifier reads the id, name, type and values.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/** A document class's action: its event (source), handler type, process definition and handler settings (values). */
@Getter
@Setter
public class AddActionForm extends ActionForm {

    private String actionId;

    private String actionName;

    private String actionSource;

    private String actionType;

    private String actionProcess;

    /**
     * For a script action this holds the handler class name that ActionVerifier checks.
     */
    private String values;

    private String invokeForNewVersion;
}

/*
 * Form bean for granting process rights; Lombok makes the accessors for the name and group flag,
 * and the four rights are plain booleans.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/** The rights on a process definition to grant to a user, a group ("isGroup" true) or everybody ("*"). */
@Getter
@Setter
public class ProcessProtectionForm extends ActionForm {

    private String userName;

    private String isGroup;

    private boolean viewProcess;

    private boolean createProcess;

    private boolean deleteProcess;

    private boolean statsProcess;

    /**
     * These hand-written get-prefixed readers serve the four boolean flags; they only return the
     * field.
     */
    public boolean getViewProcess() {
        return viewProcess;
    }

    public boolean getCreateProcess() {
        return createProcess;
    }

    public boolean getDeleteProcess() {
        return deleteProcess;
    }

    public boolean getStatsProcess() {
        return statsProcess;
    }
}

/*
 * Mutable bean gathering what accepting an activity produces: success flags, confirmations to ask,
 * a forward URL, field errors, messages, callback validators and table cell errors.
 */
package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** The outcome of accepting an activity's form. */
@Data
public class ActivityAcceptance {

    private boolean success;

    private Boolean auditSuccess = false;

    private List<Confirmation> confirmations = new ArrayList<>();

    private String forwardUrl;

    /**
     * Unlike the lists, errors starts null.
     */
    private Map<String, String> errors;

    private List<String> messages = new ArrayList<>();

    private List<String> callbackValidators = new ArrayList<>();

    private List<ErrorCell> errorCells = new ArrayList<>();
}

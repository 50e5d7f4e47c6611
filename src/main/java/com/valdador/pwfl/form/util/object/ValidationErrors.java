/*
 * Accumulates what validators report while an activity is accepted: global messages, per-field
 * errors, dynamic table cell errors and confirmations. Validators only add to it, and callers read
 * the collections through the getters and ask hasErrors.
 */
package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/** What the validators of an activity report: global messages, field errors, table cell errors and confirmations. */
@Getter
public class ValidationErrors {

    private final List<String> globalErrors = new ArrayList<>();

    private final Map<String, String> formFieldErrors = new LinkedHashMap<>();

    private final List<ErrorCell> errorCells = new ArrayList<>();

    private final List<Confirmation> confirmations = new ArrayList<>();

    public void addGlobalError(String message) {
        globalErrors.add(message);
    }

    public void addFormFieldError(String fieldId, String message) {
        // A second error for the same field replaces the first, while the field keeps the position
        // of its first error.
        formFieldErrors.put(fieldId, message);
    }

    public void addVariableSetFieldError(String tableId, int row, String columnId, String message) {
        errorCells.add(new ErrorCell(tableId, row, columnId, message));
    }

    public void addConfirmation(String title, String message) {
        Confirmation confirmation = new Confirmation();
        confirmation.setTitle(title);
        confirmation.setMessage(message);
        // Delegates so both overloads end in the same list; no and validator stay null here.
        addConfirmation(confirmation);
    }

    public void addConfirmation(Confirmation confirmation) {
        confirmations.add(confirmation);
    }

    /**
     * Confirmations do not count, so a run that produced only confirmations reports no errors.
     */
    public boolean hasErrors() {
        return !globalErrors.isEmpty() || !formFieldErrors.isEmpty() || !errorCells.isEmpty();
    }
}

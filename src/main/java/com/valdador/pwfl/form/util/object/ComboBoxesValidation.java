/*
 * Mutable bean recording whether a form's combo box values passed, along with field errors,
 * messages and table cell errors.
 */
package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** The outcome of checking a form's combo box values against their allowed values. */
@Data
public class ComboBoxesValidation {

    private boolean success;

    /**
     * LinkedHashMap keeps the field errors in the order they were added.
     */
    private Map<String, String> errors = new LinkedHashMap<>();

    private List<String> messages = new ArrayList<>();

    private List<ErrorCell> errorCells = new ArrayList<>();
}

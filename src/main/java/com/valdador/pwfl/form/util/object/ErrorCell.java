/*
 * Locates one error by table id, row and column id; ValidationErrors.addVariableSetFieldError
 * creates these.
 */
package com.valdador.pwfl.form.util.object;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A validation error in one cell of a dynamic table. */
@Data
@AllArgsConstructor
public class ErrorCell {

    private String tableId;

    private int row;

    private String columnId;

    private String message;
}

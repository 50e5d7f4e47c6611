/*
 * JSON answer to a combo box check, adding field errors, messages and table cell errors to success
 * and message; all three start null.
 */
package com.valdador.pwfl.form.web.result;

import com.valdador.pwfl.form.util.object.ErrorCell;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComboBoxesValidationResult extends SubmitResult {

    private Map<String, String> errors;

    private List<String> messages;

    private List<ErrorCell> errorCells;
}

/*
 * JSON answer to accepting an activity. It adds to success and message the reset password flag,
 * messages, confirmations, forward URL, field errors, callback validators and table cell errors,
 * all of which start null.
 */
package com.valdador.pwfl.form.web.result;

import com.valdador.pwfl.form.util.object.Confirmation;
import com.valdador.pwfl.form.util.object.ErrorCell;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AcceptActivityResult extends SubmitResult {

    private boolean resetPassword;

    private List<String> messages;

    private List<Confirmation> confirmations;

    private String forwardUrl;

    private Map<String, String> errors;

    private List<String> callbackValidators;

    private List<ErrorCell> errorCells;
}

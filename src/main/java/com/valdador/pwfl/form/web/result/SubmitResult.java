/*
 * Base of the JSON answers: subclasses add their own fields to the success flag and the message.
 */
package com.valdador.pwfl.form.web.result;

import lombok.Getter;
import lombok.Setter;

/** The JSON answer of a form request. */
@Getter
@Setter
public class SubmitResult {

    private boolean success;

    private String message;
}

/*
 * Answer of an API call: a success flag and an optional message. The no-argument constructor gives
 * success false with no message.
 */
package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The JSON answer of an API operation: whether it succeeded, and a message for the user. */
@Getter
@Setter
@NoArgsConstructor
public class RestResult {

    private boolean success;

    private String message;

    public RestResult(boolean success) {
        this.success = success;
    }

    public RestResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}

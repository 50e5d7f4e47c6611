/*
 * Immutable result of a controller call, serialised through its getters. The one-argument
 * constructor leaves the message null, as used for success.
 */
package com.valdador.pwfl.customform;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The JSON answer of a controller: success, and a message when it failed. */
@Getter
@AllArgsConstructor
public class ControllerResult {

    private final boolean success;

    private final String message;

    public ControllerResult(boolean success) {
        this(success, null);
    }
}

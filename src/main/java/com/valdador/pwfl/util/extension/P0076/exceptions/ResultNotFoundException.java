/*
 * Checked exception for a result that cannot be found, offering the four usual constructors that
 * pass a message and cause on to Exception.
 */
package com.valdador.pwfl.util.extension.P0076.exceptions;

public class ResultNotFoundException extends Exception {

    public ResultNotFoundException() {
        super();
    }

    public ResultNotFoundException(String message) {
        super(message);
    }

    public ResultNotFoundException(Throwable cause) {
        super(cause);
    }

    public ResultNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

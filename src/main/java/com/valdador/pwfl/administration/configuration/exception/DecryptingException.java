/*
 * Unchecked; SystemParameter.setValue catches it and treats the stored password as absent.
 */
package com.valdador.pwfl.administration.configuration.exception;

/** A stored password parameter could not be read back. */
public class DecryptingException extends RuntimeException {

    public DecryptingException(Throwable cause) {
        super(cause);
    }
}

/*
 * Checked exception thrown by SystemParameterServiceImpl.create when the key is already in use.
 */
package com.valdador.pwfl.administration.configuration.exception;

public class SystemParameterAlreadyExists extends Exception {

    public SystemParameterAlreadyExists(String parameterKey) {
        super("System parameter already exists: " + parameterKey);
    }
}

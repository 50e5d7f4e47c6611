/*
 * Checked exception thrown by SystemParameterServiceImpl.delete when no parameter has the key.
 */
package com.valdador.pwfl.administration.configuration.exception;

public class SystemParameterNotExists extends Exception {

    public SystemParameterNotExists(String parameterKey) {
        super("System parameter does not exist: " + parameterKey);
    }
}

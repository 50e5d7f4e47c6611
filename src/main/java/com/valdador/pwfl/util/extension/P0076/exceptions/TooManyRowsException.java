package com.valdador.pwfl.util.extension.P0076.exceptions;

/**
 * Checked exception for a lookup that finds more rows than it may use.
 */
public class TooManyRowsException extends Exception {
}

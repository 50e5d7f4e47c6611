/*
 * Stored by constant name in pm_systemparameters, so renaming a constant breaks existing rows.
 */
package com.valdador.pwfl.administration.configuration;

/** The kind of a system parameter's value; the value is stored as text. */
public enum ParameterType {
    STRING,
    BOOLEAN,
    LONG,
    DOUBLE,
    PASSWORD,
    COMBOBOX
}

/*
 * Manages system parameters by key: lookup, creation together with the category, value and combo
 * value changes that report whether anything changed, and deletion.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;

import java.util.List;

public interface SystemParameterService {

    /** The parameter of the key, or null when there is none. */
    SystemParameter getParameter(String parameterKey);

    /** Saves the parameter with its combo values, in its category (created when new). */
    void create(SystemParameter parameter) throws SystemParameterAlreadyExists;

    /** Stores the value in the parameter; whether the stored value changed. */
    boolean updateValue(String value, SystemParameter parameter);

    /**
     * Replaces the parameter's combo values when they differ; a value that is no longer offered
     * becomes the first one offered. Whether the combo values changed.
     */
    boolean updateComboValues(SystemParameter parameter, List<ComboValue> comboValues);

    /**
     * Removes the parameter of the key; throws SystemParameterNotExists when there is none.
     */
    void delete(String parameterKey) throws SystemParameterNotExists;
}

/*
 * One method turns the accepted form and zero or more custom parameters into a map of process
 * variables by name.
 */
package com.valdador.pwfl.form.acceptance;

import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

/** Run after the validators pass when an activity is accepted; the returned variables are saved in the process. */
public interface VariablesSetter {

    Map<String, Object> set(AcceptanceActivityForm form, CustomParameter... parameters);
}
